// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.management.internal

import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud

internal class EstimoteManagementCloud(private val restApi: ManagementCloudRestApi) : ManagementCloud
