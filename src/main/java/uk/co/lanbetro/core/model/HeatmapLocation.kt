/*
 * Holds one recorded location: a Long date plus longitude and latitude.
 */
package uk.co.lanbetro.core.model

class HeatmapLocation(
    val date: Long,
    val lng: Double,
    val lat: Double,
)
