// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored modules call.
package com.estimote.cloud_plugin.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import javax.inject.Inject

/** The JSON models name their snake_case keys with @SerializedName, so plain Gson fits them. */
class GsonFactory @Inject constructor() {
    fun createGson(): Gson = GsonBuilder().create()
}
