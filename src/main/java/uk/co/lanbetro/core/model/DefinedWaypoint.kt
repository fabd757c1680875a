package uk.co.lanbetro.core.model

import org.alternativevision.gpx.beans.Waypoint

// This class describes a point on the map defined inside an Lanbetro Trail which is the
// equivalent to a GPXWaypoint but includes the Place/Feature which this represents.
class DefinedWaypoint(val name: String, val summary: String, val latitude: Double, val longitude: Double) {
    var placeBundleId: String? = null// The id of the Place that represents the DefinedWaypoint

    /**
     * placeBundleId is not carried over; the GPX waypoint gets only the name, summary as
     * description, and coordinates.
     */
    fun toGPXWaypoint(): Waypoint {
        val waypoint = Waypoint()
        waypoint.setName(name)
        waypoint.setDescription(summary)
        waypoint.setLatitude(latitude)
        waypoint.setLongitude(longitude)
        return waypoint
    }

}
