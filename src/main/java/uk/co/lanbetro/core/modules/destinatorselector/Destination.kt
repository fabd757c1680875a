/*
 * Immutable value holding a destination's title, colour, coordinates, pin, trail ids and
 * coming-soon flag.
 */
package uk.co.lanbetro.core.modules.destinatorselector

data class Destination(
    val title: String,
    val relatedPageBundle: String,
    val primaryColor: Int,
    val latitude: Double,
    val longitude: Double,
    val trailIds: List<String>,
    val primaryTrailId: String,
    val pinId: Int,
    val comingSoon: Boolean
)
