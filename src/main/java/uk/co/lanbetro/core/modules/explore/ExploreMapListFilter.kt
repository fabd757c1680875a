/*
 * Includes every place pin, waypoint pin and track, so nothing is ever excluded.
 */
package uk.co.lanbetro.core.modules.explore

class ExploreMapListFilter : MapListFilter {

    override fun includePlacePin(pin: PlacePin) = true

    override fun includeWaypointPin(pin: WaypointPin) = true

    override fun includeTrack(track: Track) = true
}
