/*
 * Steers a trail map through TrailMapBehaviourListener callbacks in response to trail check-ins
 * and location broadcasts. At construction it loads the trail's linked waypoint places as
 * PageBundles. onResume registers the local broadcast receivers selected by updateOnCheckIn and
 * updateOnLocation, and onPause unregisters the same ones, so the two calls must be paired. A
 * location update acts only when the nearest waypoint in trigger range changes. A check-in
 * switches auto rotation and centering depending on the active trail's progress.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.services.LocationService

/*
Class to control actions on the google play map when using it for a trail
 */
class TrailMapBehaviour(
    context: Context,
    private val trail: TrailBundle,
    private val updateOnCheckIn: Boolean,
    private val updateOnLocation: Boolean,
    private val listener: TrailMapBehaviourListener? = null
) {

    private val rotationHelper = MapRotationHelper(null, context, null)
    private val waypointPlaces: List<PageBundle>
    private val trailCompletionManager: TrailCompletionManager

    /**
     * Compared by bundleId, so repeated fixes near the same waypoint do not recentre the map
     * again; a fix near no waypoint leaves it unchanged.
     */
    private var lastClosestPlace: PageBundle? = null

    private val trailCheckInReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            trailCheckIn()
        }
    }

    private val locationUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                locationUpdated(it)
            }
        }
    }


    init {
        // mapNotNull drops place IDs whose bundle fails to load, so waypointPlaces can be shorter
        // than the ID list.
        waypointPlaces = trail.placeIdsWithLinkedWaypoints.mapNotNull { bundleId ->
            LanbeTroBundleManager.getBundle(
                context,
                bundleId,
                "PageBundles",
                "place",
                PageBundle::class.java
            )
        }

        trailCompletionManager = TrailCompletionManager(context)
    }

    fun onResume(context: Context) {
        if (updateOnCheckIn) {
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                    trailCheckInReceiver,
                    IntentFilter(TrailCompletionManager.TRAIL_UPDATED_BROADCAST)
                )
        }

        if (updateOnLocation) {
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                    locationUpdatedReceiver,
                    IntentFilter(LocationService.LOCATION_UPDATE_EVENT)
                )
        }
    }

    /**
     * Unregisters only the receivers that onResume registered under the same flags.
     */
    fun onPause(context: Context) {
        if (updateOnCheckIn) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(trailCheckInReceiver)
        }

        if (updateOnLocation) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationUpdatedReceiver)
        }
    }

    fun trailStarted() {
        rotationHelper.setCenteringEnabled(false)
        rotationHelper.setRotationEnabled(false)
    }

    /**
     * Picks the nearest waypoint whose trigger radius contains the point; for example, a point
     * inside the radii of places 40 m and 15 m away selects the 15 m place.
     */
    fun locationUpdated(latitude: Double, longitude: Double) {
        // The provider string is not used further; the Location only serves for the radius and
        // distance checks.
        val latLng = Location("fake")
        latLng.latitude = latitude
        latLng.longitude = longitude

        var closestPlace: PageBundle? = null
        var distance = Double.MAX_VALUE

        for (place in waypointPlaces) {
            if (place.isLocationWithinTriggerRadius(latLng)) {
                val posDistance = place.getDistanceFrom(latLng)

                if (posDistance < distance) {
                    closestPlace = place
                    distance = posDistance
                }
            }
        }

        closestPlace ?: return

        if (closestPlace.bundleId == lastClosestPlace?.bundleId) return

        lastClosestPlace = closestPlace

        // Settings are restored first, so the auto-centering check below reads the current state.
        rotationHelper.restoreSettings()
        if (rotationHelper.isAutoCenteringEnabled) {
            listener?.setZoomLevelToTrailWaypointDefault()
        } else {
            listener?.centreMapOnCoordinate(latitude, longitude)
        }
    }

    fun locationUpdated(intent: Intent) {
        val latitude = intent.getDoubleExtra(LocationService.LOCATION_UPDATE_LATITUDE_EXTRA, 0.0)
        val longitude = intent.getDoubleExtra(LocationService.LOCATION_UPDATE_LONGITUDE_EXTRA, 0.0)

        // Both extras default to 0.0, so a pair of zeros is treated as an intent carrying no
        // position.
        if (latitude == 0.0 && longitude == 0.0) return

        locationUpdated(latitude, longitude)
    }

    fun trailCheckIn() {
        // Check-ins for any trail other than the active one are ignored.
        if (trailCompletionManager.activeTrail() != trail.bundleId) return

        if (trailCompletionManager.isTrailCompleted(trail.bundleId)) {
            listener?.setAutoRotation(false)
            listener?.setAutoCentering(false)
        } else if (trailCompletionManager.trailNumberCompletedPlaces(trail.bundleId) == 1) {
            trailCompletionManager.trailCompletedPlaceIds(trail.bundleId).firstOrNull()?.let {
                waypointPlaces.firstOrNull { page -> page.bundleId == it }?.let {
                    listener?.centreMapOnCoordinate(it.latitude, it.longitude)
                    listener?.setAutoRotation(true)
                    listener?.setAutoCentering(true)
                }
            }
        }
    }
}
