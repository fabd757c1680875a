/*
 * Holds a gallery spot's coordinates, bearing and description; location() gives the coordinates as
 * an android Location, leaving its bearing unset.
 */
package uk.co.lanbetro.core.modules.ar

import android.location.Location

data class ArPhotoGalleryPosition(val latitude: Float,
                                  val longitude: Float,
                                  val bearing: Float,
                                  val description: String) {

    fun location(): Location {
        val location = Location("fake")
        location.latitude = this.latitude.toDouble()
        location.longitude = this.longitude.toDouble()
        return location
    }

}
