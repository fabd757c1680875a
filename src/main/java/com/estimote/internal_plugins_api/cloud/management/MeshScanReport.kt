/*
 * Carries scan report lines with a settings version and collection time, and Gson maps those two
 * fields to snake_case keys.
 */
package com.estimote.internal_plugins_api.cloud.management

import com.google.gson.annotations.SerializedName

internal data class MeshScanReport(
    @SerializedName("settings_version")
    val settingsVersion: Int,
    @SerializedName("collected_at")
    val collectedAt: Long,
    val report: List<String>
)
