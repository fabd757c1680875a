/*
 * Pairs a numeric mesh id with the string ids of its devices.
 */
package com.estimote.internal_plugins_api.cloud.management

internal data class CloudMeshConfig(val meshId: Long, val deviceIds: List<String>)
