/*
 * Callbacks TrailMapBehaviour uses to make the map screen zoom, recentre and toggle auto rotation
 * and centering.
 */
package uk.co.lanbetro.core.modules.mapping

interface TrailMapBehaviourListener {
    fun setZoomLevelToTrailWaypointDefault()
    fun centreMapOnCoordinate(latitude: Double, longitude: Double)
    fun setAutoRotation(enabled: Boolean)
    fun setAutoCentering(enabled: Boolean)
}
