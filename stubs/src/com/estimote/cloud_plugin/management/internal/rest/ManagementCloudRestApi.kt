// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.management.internal.rest

/** The Retrofit interface of the management cloud; nothing in this app calls an endpoint. */
interface ManagementCloudRestApi
