/*
 * Holds one offline map's name and corner coordinates and tells whether a point lies inside its
 * bounds.
 */
package uk.co.lanbetro.core.model

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class OfflineMap(
    val mapName: String,
    private val northEast: List<Double>,
    private val southWest: List<Double>
) {
    /**
     * Null until updateBounds runs; while it is null, boundsContains returns false.
     */
    var bounds: LatLngBounds? = null

    fun updateBounds() {
        bounds = calculateBounds()
    }

    fun boundsContains(coordinate: LatLng): Boolean {
        return bounds?.contains(coordinate) == true
    }

    private fun calculateBounds(): LatLngBounds {
        // Each corner list is read as latitude then longitude and needs at least two entries.
        val northEastCoordinate = LatLng(northEast[0], northEast[1])
        val southWestCoordinate = LatLng(southWest[0], southWest[1])

        val builder = LatLngBounds.builder()
        builder.include(northEastCoordinate)
        builder.include(southWestCoordinate)

        return builder.build()
    }
}
