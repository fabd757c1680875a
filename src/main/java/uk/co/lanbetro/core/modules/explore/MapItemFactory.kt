/*
 * Builds map pins and a track from trail and place bundles. A waypoint pin takes its identifier,
 * title and tags from the place that trail.waypointPlaceMap assigns to its index, falling back to
 * the index and the waypoint's own name; place pins and the track copy their bundles' fields.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

class MapItemFactory {

    fun createWaypointPins(trail: TrailBundle, places: List<PageBundle>): List<WaypointPin> =
        trail.definedWaypoints.mapIndexed { index, waypoint: DefinedWaypoint ->
            val id = index.toString()
            val placeBundleId: String
            val title: String?
            val iconNames: List<String>
            // For example, index 2 mapped to place id "p7" yields identifier "p7", while an
            // unmapped index 2 yields identifier "2" with no tags.
            val waypointPlaceMap = trail.waypointPlaceMap[index]
            if (waypointPlaceMap != null) {
                placeBundleId = waypointPlaceMap
                // A mapped id missing from places keeps that identifier but gets no tags, and its
                // title falls back to the waypoint name.
                val place = places.firstOrNull { it.bundleId == waypointPlaceMap }
                iconNames = place?.badgeGroups?.toList() ?: emptyList()
                title = place?.title?.trim()
            } else {
                placeBundleId = id
                iconNames = emptyList()
                title = null
            }
            WaypointPin(
                identifier = placeBundleId,
                trailId = trail.bundleId,
                coordinate = LatLng(waypoint.latitude, waypoint.longitude),
                title = title ?: waypoint.name.trim(),
                tags = iconNames,
                index = index,
            )
        }

    fun createTrack(trail: TrailBundle): Track =
        Track(
            trail.bundleId,
            "0000ff",
            trail.trailTracks.track(0).map { LatLng(it.latitude, it.longitude) },
            trail.badgeGroups.toList()
        )

    fun createPlacePins(places: List<PageBundle>): List<PlacePin> =
        places.map { place ->
            PlacePin(
                identifier = place.bundleId,
                coordinate = LatLng(place.latitude, place.longitude),
                title = place.title.trim(),
                tags = place.badgeGroups.toList()
            )
        }
}
