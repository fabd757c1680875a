/*
 * Places an AR node relative to the user from two map points. The initial great-circle bearing to
 * the node becomes an angle relative to the user's bearing. A rotation times a forward translation
 * by the distance then yields the node's x and z, with y set to elevation. Call updateUserLocation
 * whenever the user moves or turns, then call translateNode to read the new position.
 */
package uk.co.lanbetro.core.modules.ar

import android.location.Location

import com.curiouscreature.kotlin.math.Float3
import com.curiouscreature.kotlin.math.Float4
import com.curiouscreature.kotlin.math.Mat4
import com.curiouscreature.kotlin.math.inverse
import com.curiouscreature.kotlin.math.rotation
import com.google.android.gms.maps.model.LatLng

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class NodeCalculator(
    private var userLocation: LatLng,
    private var userBearing: Float,
    private val nodeLocation: LatLng,
    private val elevation: Float,
) {

    /**
     * Metres from Location.distanceBetween; set at construction and refreshed only by
     * updateUserLocation.
     */
    var distance: Float = distanceBetween(userLocation, nodeLocation)

    fun updateUserLocation(location: LatLng, bearing: Float) {
        userLocation = location
        userBearing = bearing
        distance = distanceBetween(location, nodeLocation)
    }

    fun translateNode(): Float3 {
        return positionFromTransform(transformMatrix(Mat4.identity()))
    }

    fun rotateNode(angleInDegrees: Float, transform: Mat4): Mat4 {
        return transform * rotation(Float3(0.0f, 1.0f, 0.0f), angleInDegrees)
    }

    // HELPERS

    private fun positionFromTransform(transform: Mat4): Float3 {
        return Float3(transform[3, 0],elevation,transform[3, 2])
    }

    private fun transformMatrix(matrix: Mat4): Mat4 {
        // Minus the user bearing
        var angle2 = (bearingBetweenLocations(userLocation, nodeLocation) * (180f / Math.PI.toFloat()) + 360) % 360.0f
        // Example: a node at 30 with the user facing 350 gives (30 - 350 + 360) % 360 = 40
        // degrees.
        val altered = (angle2 - userBearing + 360) % 360.0f
        val rotationMatrix = rotateAroundY(Mat4.identity(), altered * (Math.PI / 180).toFloat())
        // The node starts straight ahead on -Z at distance, then the rotation swings it round.
        val translation = Float4(0.0f, 0.0f, -distance, 0.0f)
        return matrix * (rotationMatrix * getTranslationMatrix(Mat4.identity(), translation))
    }

    private fun getTranslationMatrix(matrix: Mat4, translation: Float4): Mat4 {
        val result = Mat4(matrix)
        result[3] = translation
        return result
    }

    private fun rotateAroundY(matrix: Mat4, rads: Float): Mat4 {
        val result = Mat4(matrix)
        result[0,0] = Math.cos(rads.toDouble()).toFloat()
        result[0,2] = -Math.sin(rads.toDouble()).toFloat()
        result[2,0] = Math.sin(rads.toDouble()).toFloat()
        result[2,2] = Math.cos(rads.toDouble()).toFloat()
        // Returning the inverse makes the matrix turn by minus rads.
        return inverse(result)
    }

    // CALCULATIONS

    private fun bearingBetweenLocations(originLocation: LatLng, destLocation: LatLng): Float {
        val lat1 = originLocation.latitude.toFloat() * (Math.PI / 180).toFloat()
        val long1 = originLocation.longitude.toFloat() * (Math.PI / 180).toFloat()
        val lat2 = destLocation.latitude.toFloat() * (Math.PI / 180).toFloat()
        val long2 = destLocation.longitude.toFloat() * (Math.PI / 180).toFloat()

        val dLon = long2 - long1

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)

        // Radians from -π to π with 0 meaning north; on the equator, a point due east gives π/2.
        var brng = atan2(y, x)

        return brng
    }

    private fun distanceBetween(p1: LatLng, p2: LatLng): Float {
        val results = FloatArray(3)
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results)
        // results[0] is the distance; the other slots receive bearings and are not read.
        return results[0]
    }

}
