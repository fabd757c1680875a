/*
 * Holds one trail waypoint as an id and its description text.
 */
package uk.co.lanbetro.core.cms

data class TrailWaypoint(
    val id: String,
    val description: String
)
