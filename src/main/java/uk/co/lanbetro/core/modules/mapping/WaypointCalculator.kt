/*
 * Estimates the distance along a trail's track from the user to one waypoint, then formats it with
 * Distance in the default unit system. The user and the waypoint are each snapped to their nearest
 * track point. The straight-line lengths of the track segments between those two points are then
 * summed, whichever of the two comes first along the track.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import kotlin.math.max
import kotlin.math.min
import uk.co.lanbetro.core.model.TrailBundle

class WaypointCalculator {

    /**
     * Returns null when there is no user location, the track has no points or index is outside
     * wayPoints.
     */
    fun distanceAsString(context: Context, trail: TrailBundle, userLocation: Location?, index: Int): String? {
        userLocation ?: return null

        return calculateDistance(trail, userLocation, index)?.let { 
            Distance(it).toStringUsingDefaultUnitSystem(context)
        }
    }


    private fun calculateDistance(trail: TrailBundle, userLocation: Location, index: Int): Double? {
        val trackPoints = trail.trailTracks.allTrackPoints()

        if (trackPoints.isEmpty()) return null

        val wayPoint = trail.wayPoints.getOrNull(index) ?: return null
        val wayPointLocation = Location("FAKE")
        wayPointLocation.latitude = wayPoint.latitude
        wayPointLocation.longitude = wayPoint.longitude

        var distance = 0.0
        var prevLocation: Location? = null

        // Track points become Location objects so distanceTo can measure metres between them.
        val allTrackPoints = trackPoints.map { trackPointBundle ->
            val trackLocation = Location("FAKE")
            trackLocation.latitude = trackPointBundle.latitude
            trackLocation.longitude = trackPointBundle.longitude
            trackLocation
        }

        // The whole list is sorted to take its nearest element, and because sortedWith is stable,
        // ties keep the earlier track point.
        val userLocationPoint = allTrackPoints.sortedWith(kotlin.Comparator { t1, t2 ->
            val distance1 = userLocation.distanceTo(t1)
            val distance2 = userLocation.distanceTo(t2)

            distance1.compareTo(distance2)
        }).firstOrNull() ?: return null

        val waypointPoint = allTrackPoints.sortedWith(kotlin.Comparator { t1, t2 ->
            val distance1 = wayPointLocation.distanceTo(t1)
            val distance2 = wayPointLocation.distanceTo(t2)

            distance1.compareTo(distance2)
        }).firstOrNull() ?: return null


        val userLocationPointIndex = allTrackPoints.indexOf(userLocationPoint)
        val waypointPointIndex = allTrackPoints.indexOf(waypointPoint)

        if (userLocationPointIndex == -1 || waypointPointIndex == -1) return null

        // The +1 brings the farther of the two track points into the range. For
        // example, user at 2 and waypoint at 5 gives 2 until 6, summing segments 2-3, 3-4 and 4-5.
        val lowerIndex = min(userLocationPointIndex, waypointPointIndex)
        val upperIndex = max(userLocationPointIndex, waypointPointIndex) + 1

        // The first point in the range only seeds prevLocation; if both indices match, the range
        // holds one point and the result is 0.0.
        for (i in (lowerIndex until upperIndex)) {
            val trackPointLocation = allTrackPoints[i]

            prevLocation?.let {prev ->
                distance += prev.distanceTo(trackPointLocation)
            }
            prevLocation = trackPointLocation
        }

        return distance
    }
}
