// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.proximity.rest

/** The Retrofit interface of the proximity cloud; nothing in this app calls an endpoint. */
interface ProximityCloudRestApi
