/*
 * Holds a byte payload and settings version, like CloudMeshMessage but without a mesh id.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshMessageBody(
    val data: ByteArray,
    val settingsVersion: Long
)
