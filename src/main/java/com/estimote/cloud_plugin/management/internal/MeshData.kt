/*
 * One mesh entry: an index defaulting to 1, and a version serialized as settings_version.
 */
package com.estimote.cloud_plugin.management.internal

import com.google.gson.annotations.SerializedName

internal data class MeshData(val index: Int = 1,
                             @SerializedName("settings_version") val settingsVersion: Long)
