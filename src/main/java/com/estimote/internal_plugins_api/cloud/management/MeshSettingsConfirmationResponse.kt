/*
 * Holds confirmation results as separate string lists of successes and errors.
 */
package com.estimote.internal_plugins_api.cloud.management

data class MeshSettingsConfirmationResponse(
    val successes: List<String>,
    val errors: List<String>
)
