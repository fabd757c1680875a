package uk.co.lanbetro.core

/**
 * A bundles table row. description and content may be null; a place's position is 0,0 when
 * unset.
 */
class DatabaseBundle(
    val id: String,
    val type: String,
    val name: String,
    val description: String?,
    val content: String?,
    val latitude: Double,
    val longitude: Double
)
