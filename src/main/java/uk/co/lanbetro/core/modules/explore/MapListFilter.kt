/*
 * Decides, per item, which place pins, waypoint pins and tracks to include.
 */
package uk.co.lanbetro.core.modules.explore

interface MapListFilter {

	fun includePlacePin(pin: PlacePin): Boolean

	fun includeWaypointPin(pin: WaypointPin): Boolean

	fun includeTrack(track: Track): Boolean

}
