// Stand-in for the unserved Estimote internal plugins API: only the members the vendored code calls.
package com.estimote.internal_plugins_api.cloud

/** The app id and app token issued by the Estimote cloud. */
data class CloudCredentials(val appId: String, val appToken: String)
