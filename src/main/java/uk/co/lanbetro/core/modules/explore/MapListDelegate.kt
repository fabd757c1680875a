/*
 * Callbacks told which waypoint or place pin was chosen and which action to take.
 */
package uk.co.lanbetro.core.modules.explore

interface MapListDelegate {

    fun waypointPinSelected(
        waypointPin: WaypointPin,
        action: MapListAction,
    )

    fun placePinSelected(
        placePin: PlacePin,
        action: MapListAction,
    )
}
