/*
 * Binds a mesh id to a raw byte payload and its settings version.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshMessage(
    val meshId: Long,
    val data: ByteArray,
    val settingsVersion: Long
)
