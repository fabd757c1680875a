/*
 * Wraps a settings version as an Int, unlike the Long that mesh messages use.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshSettingsVersion(val settingsVersion: Int)
