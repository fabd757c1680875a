/*
 * Pairs a title identifier for Localiser with the action run on selection.
 */
package uk.co.lanbetro.core.modules.mapping

class AlertItem(
    val titleId: String,
    val action: () -> Unit,
)
