// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored factories call.
package com.estimote.cloud_plugin

/** cloudEndpoint is the base URL of the REST APIs, ending in "/". */
data class CloudManagerConfiguration(val cloudEndpoint: String)
