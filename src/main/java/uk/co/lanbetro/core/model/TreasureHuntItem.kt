/*
 * Immutable record of one treasure hunt item; beacon is null when absent.
 */
package uk.co.lanbetro.core.model

class TreasureHuntItem(
    val itemId: String,
    val itemName: String,
    val imageName: String,
    val url: String,
    val beacon: String? = null
)
