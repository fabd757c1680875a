/*
 * Declares what the explore map needs from its content provider: visible pins and tracks, marker
 * images, lookup from pins to page and trail bundles, the current place for a location, and the
 * coordinates to frame.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

interface MapListDataSource {

    fun visibleWaypointPins(): List<WaypointPin>

    fun visiblePlacePins(): List<PlacePin>

    fun visibleTracks(): List<Track>

    fun imageForWaypointPin(context: Context, waypoint: WaypointPin): BitmapDescriptor?

    fun imageForPlacePin(context: Context, place: PlacePin): BitmapDescriptor?

    fun placeBundle(pin: Pin): PageBundle?

    fun primaryTrail(): TrailBundle?

    fun trailBundle(pin: WaypointPin): TrailBundle?

    fun currentPlace(location: LatLng): PageBundle?

    fun visibleCoordinates(justWaypoints: Boolean): List<LatLng>?
}
