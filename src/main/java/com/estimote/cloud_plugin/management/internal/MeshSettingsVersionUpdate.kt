/*
 * Pairs an identifier string with the mesh settings it applies to.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshSettingsVersionUpdate(val identifier: String, val settings: MeshSettings)
