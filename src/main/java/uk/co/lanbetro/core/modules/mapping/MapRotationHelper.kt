/*
 * Keeps a Google map centred on the device and turned to its heading, using location fixes from
 * LocationHelper and bearing callbacks from BearingHelper. Both callbacks build a camera position
 * into nextCameraUpdate, where a newer one replaces any pending one. A main-thread Runnable
 * applies it every 250 ms once 750 ms have passed since startUpdating, and stopUpdating ends that
 * loop. Centering and following the heading happen only while the latest accurate fix lies within
 * the configured distance of a point set through usePlacesToTrack. Otherwise rotation returns to
 * bearing 0 and, with centering on, the listener is told. Both switches persist in shared
 * preferences, with defaults and limits read from the theme.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.theme.Theme

class MapRotationHelper(
    private val map: GoogleMap?,
    context: Context,
    private val listener: MapRotationListener?,
) :
    LocationHelper.LocationHelperDelegate, BearingHelper.Listener {

    /**
     * Keeps the application context so the helper does not hold on to an activity; it is used for
     * preferences and the bearing helper.
     */
    private val context = context.applicationContext
    private val locationHelper = LocationHelper(context, this)
    private val bearingHelper = BearingHelper()

    private var centeringEnabled = false
    private var rotationEnabled = false

    private var started = false
    private var startedTime: Long? = null
    private var lastLocation: Location? = null
    /**
     * Latest pending camera move. Each scheduleMapUpdate overwrites it, so only the last one
     * before a tick is animated, and the tick clears it after use.
     */
    private var nextCameraUpdate: CameraUpdate? = null

    /**
     * Points from usePlacesToTrack; when empty, every location counts as near enough.
     */
    private var locationsToTrack: List<LatLng> = listOf()
    /**
     * Distance limit in metres from the theme; null, zero or negative turns the distance check
     * off.
     */
    private var locationMinDistance: Float? = null
    /**
     * Largest accepted accuracy radius in metres; the 15 here is replaced by the theme value
     * during init.
     */
    private var locationMinAccuracy = 15.0f
    /**
     * Cached result of locationNearEnough for the last fix that passed the accuracy filter; starts
     * false.
     */
    private var nearEnoughToKnownLocation = false

    private val theme = Theme.getInstance()
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val mapUpdateCallback: Runnable

    init {
        // Runs after the property initialisers above have set context and theme, so flags and
        // limits are ready before any callback arrives.
        restoreSettings()
        mapUpdateCallback = Runnable {
            if (this.started) {
                this.startedTime?.let {
                    val now = System.currentTimeMillis()
                    // Moves are held back until START_DELAY has passed: started at t=0, the ticks
                    // at 250, 500 and 750 ms skip, and the tick at 1000 ms is the first that can
                    // animate.
                    if ((now - it) > START_DELAY) {
                        this.nextCameraUpdate?.let { it1 ->
                            val cameraUpdate = it1
                            // Cleared before animating so the same move is not replayed on the
                            // next tick.
                            this.nextCameraUpdate = null
                            this.map?.animateCamera(cameraUpdate)
                        }
                    }
                }
                // Reposts itself only while started; stopUpdating also removes any pending post.
                this.scheduleMapUpdateCall()
            }
        }
    }

    val isAutoRotationEnabled: Boolean
        get() = rotationEnabled
    val isAutoCenteringEnabled: Boolean
        get() = centeringEnabled

    /**
     * Replaces the tracked points with the places' coordinates, skipping places without
     * latLonPoint, followed by the trail's way points; null inputs count as empty. The new list
     * takes effect from the next accepted fix.
     */
    fun usePlacesToTrack(places: List<PageBundle>?, route: TrailBundle?) {
        val placesPoints = (places ?: listOf()).mapNotNull {
            it.latLonPoint
        }
        val trailPoints = (route?.wayPoints ?: listOf()).map { wayPoint ->
            LatLng(wayPoint.latitude, wayPoint.longitude)
        }

        locationsToTrack = placesPoints.plus(trailPoints)
    }

    private fun saveSettings() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(ROTATION_ENABLED_PREF, rotationEnabled)
            .putBoolean(CENTERING_ENABLED_PREF, centeringEnabled)
            .apply()
    }

    /**
     * Returns false if already started or if location access is not authorised. started is set
     * before the authorisation check, so after an unauthorised call, later calls also return false
     * until stopUpdating runs.
     */
    fun startUpdating(): Boolean {
        if (started) {
            return false
        }
        started = true
        startedTime = System.currentTimeMillis()

        if (!locationHelper.isAuthorised) {
            return false
        }

        // The bearing helper starts only with rotation on, and the tick loop only with either mode
        // on; the setters restart the helper so that a changed flag takes effect.
        if (rotationEnabled) {
            bearingHelper.start(context, this)
        }
        locationHelper.connect()
        if (rotationEnabled || centeringEnabled) {
            handler.postDelayed(mapUpdateCallback, MAP_UPDATE_FREQ)
        }

        return true
    }

    /**
     * Does nothing when not started. The pending camera move and lastLocation are kept.
     */
    fun stopUpdating() {
        if (!started) {
            return
        }

        handler.removeCallbacks(mapUpdateCallback)
        locationHelper.disconnect()
        bearingHelper.stop()

        startedTime = null
        started = false
    }

    /**
     * Saves the flag, then restarts if running, because startUpdating decides whether the bearing
     * helper and the tick loop run.
     */
    fun setRotationEnabled(value: Boolean) {
        rotationEnabled = value
        saveSettings()
        if (started) {
            stopUpdating()
            startUpdating()
        }
    }

    fun setCenteringEnabled(value: Boolean) {
        centeringEnabled = value
        // Dropping the last fix makes bearingUpdated return early and stops scheduleMapUpdate from
        // falling back to it until a new fix arrives.
        if (!value) {
            lastLocation = null
        }
        saveSettings()
        if (started) {
            stopUpdating()
            startUpdating()
        }
    }

    /**
     * True when no distance limit is set; otherwise the result cached from the last accurate fix,
     * which is false before any such fix.
     */
    fun isLocationNearEnoughToKnownLocation(): Boolean {
        val minDistance = locationMinDistance
        if (minDistance == null || minDistance == 0.0f) {
            return true
        }

        return nearEnoughToKnownLocation
    }

    /**
     * True when the limit is missing or not positive, when nothing is tracked, or when any tracked
     * point lies within the limit. Example: with a 500 m limit and points 820 m and 320 m away,
     * the second point returns true.
     */
    private fun locationNearEnough(location: LatLng): Boolean {
        val locationDistance = locationMinDistance ?: return true
        if (locationDistance <= 0.0) {
            return true
        }
        if (locationsToTrack.isEmpty()) {
            return true
        }

        locationsToTrack.forEach { it1 ->
            val distance = FloatArray(1)
            // distanceBetween writes the distance in metres into the first slot of the array.
            Location.distanceBetween(
                it1.latitude,
                it1.longitude,
                location.latitude,
                location.longitude,
                distance
            )
            if (distance.first() <= locationDistance) {
                return true
            }
        }

        return false
    }

    /******************************* Prefs ************************************************/
    fun restoreSettings() {
        // Saved preferences win, and the theme values only serve as defaults for flags never
        // saved. The distance and accuracy limits come from the theme on every call.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val defaultAutoRotate = theme.getBoolean("modules.map.auto_rotation_default_on")
        rotationEnabled = prefs.getBoolean(ROTATION_ENABLED_PREF, defaultAutoRotate)

        val defaultAutoCenter = theme.getBoolean("modules.map.auto_centering_default_on")
        centeringEnabled = prefs.getBoolean(CENTERING_ENABLED_PREF, defaultAutoCenter)

        locationMinDistance = theme.getFloat("modules.map.auto_rotation_centering_min_distance")
        locationMinAccuracy = theme.getFloat("modules.map.auto_rotation_centering_min_accuracy")
    }

    /******************************* Location ************************************************/
    override fun locationUpdated(location: Location?): Boolean {
        if (location == null) {
            return true
        }

        // Stored before the accuracy filter, so bearing updates can still use a fix too coarse for
        // centering.
        lastLocation = location

        // Fixes without accuracy, or with a radius above the limit, skip centering: a 20 m radius
        // against a 15 m limit leaves nearEnoughToKnownLocation unchanged.
        if (!location.hasAccuracy() || location.accuracy > locationMinAccuracy) {
            return true
        }

        // auto center
        val latLonLocation = LatLng(location.latitude, location.longitude)
        // Recomputed only for accepted fixes; bearingUpdated reads this value too.
        nearEnoughToKnownLocation = locationNearEnough(latLonLocation)

        if (centeringEnabled) {
            if (nearEnoughToKnownLocation) {
                scheduleMapUpdate(null, latLonLocation)
            } else {
                // Called on each accepted fix while centering is on and the user is outside the
                // limit.
                this.listener?.rotationDisabledAsUserTooFarAway()
            }
        }

        return true
    }

    /******************************* Rotation ************************************************/
    override fun bearingUpdated() {
        // A fix is needed because bearingHelper.bearing takes the location; without one, nothing
        // is scheduled.
        val location = lastLocation ?: return
        if (!rotationEnabled) {
            return
        }
        if (nearEnoughToKnownLocation) {
            val bearing = bearingHelper.bearing(location) ?: return
            scheduleMapUpdate(bearing.toFloat(), null)
        } else if (map?.cameraPosition?.bearing != 0.0f) {
            scheduleMapUpdate(0.0f, null)
        }
    }

    private fun scheduleMapUpdate(bearing: Float?, latLng: LatLng?) {
        // Without a map, or with nothing to change, nothing is scheduled.
        val map = this.map ?: return
        if (bearing == null && latLng == null) {
            return
        }
        // Starts from the current camera so zoom, tilt and any unchanged bearing or target are
        // kept.
        val builder = CameraPosition.builder(map.cameraPosition)
        bearing?.let {
            builder.bearing(it)
        }

        // A bearing-only update still recentres on the last fix while centering is on, so it does
        // not replace a pending centering move with one that has no target.
        val locationForCentering =
            latLng ?: if (centeringEnabled) lastLocation?.let { location ->
                LatLng(location.latitude,
                    location.longitude)
            } else null
        locationForCentering?.let {
            // Checked again because the lastLocation fallback may be a fix that never passed the
            // distance test.
            if (locationNearEnough(it)) {
                builder.target(it)
            }
        }

        val cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
        nextCameraUpdate = cameraUpdate
    }

    private fun scheduleMapUpdateCall() {
        handler.postDelayed(mapUpdateCallback, MAP_UPDATE_FREQ)
    }

    /******************************* Permissions delegate ************************************************/
    override fun onLocationHelperConnected() {
        // nop
    }

    override fun userDeniedAccessToLocation() {
        // nop
    }

    companion object {
        private const val PREFS = "MapRotationHelper"
        private const val ROTATION_ENABLED_PREF = "MapRotationHelper.rotationEnabled"
        private const val CENTERING_ENABLED_PREF = "MapRotationHelper.centeringEnabled"
        /**
         * Tick interval in milliseconds for applying pending camera moves.
         */
        private const val MAP_UPDATE_FREQ = 250L
        private const val START_DELAY = 750L // don't update map directly after startup
    }
}
