/*
 * Holds a latitude and longitude pair as two non-null Doubles.
 */
package uk.co.lanbetro.core.cms

data class BundleLocation (
    val lat: Double,
    val lng: Double
)
