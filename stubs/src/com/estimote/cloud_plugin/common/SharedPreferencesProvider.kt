// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored modules call.
package com.estimote.cloud_plugin.common

import android.content.Context

class SharedPreferencesProvider(private val context: Context)
