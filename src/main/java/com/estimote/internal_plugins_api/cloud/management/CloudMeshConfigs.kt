/*
 * Groups CloudMeshConfig entries into one value, visible only within this module.
 */
package com.estimote.internal_plugins_api.cloud.management

internal data class CloudMeshConfigs(val cloudMeshConfigs: List<CloudMeshConfig>)
