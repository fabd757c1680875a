// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.proximity

import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud

internal class EstimoteProximityCloud(private val restApi: ProximityCloudRestApi) : ProximityCloud
