/*
 * Asks to confirm one settings version for an identifier, with Gson writing the version under
 * settings_version.
 */
package com.estimote.internal_plugins_api.cloud.management

import com.google.gson.annotations.SerializedName

internal data class MeshSettingsConfirmationRequest(
    val identifier: String,
    @SerializedName("settings_version")
    val settingsVersion: Int
)
