/*
 * Posts a notification when a location reading lies farther than a theme-set distance from every
 * point of the active trail's track. Such notifications come at most once per theme-set interval.
 * Theme values read at init decide whether the feature works at all. load, trailStarted,
 * trailPaused and trailStopped change the shared trail state that locationUpdated checks. A
 * separate dialog, shown once per trail, introduces the alerts.
 */
package uk.co.lanbetro.core.services

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.model.LatLng

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

object TrailDistanceHelper {
    private var activeTrail: TrailBundle? = null
    private var isTrailPaused = false
    /**
     * In metres, compared against Location.distanceTo results.
     */
    private var maxDistance: Int? = null
    /**
     * In seconds; multiplied by 1000 before it is compared with millisecond timestamps.
     */
    private var notificationsTimeInterval: Int? = null

    private var enabled = false

    /**
     * Millisecond time of the last too-far notification, or null when none has been sent for the
     * current trail.
     */
    private var lastNotified: Long? = null

    private const val SHOWN_PREF = "TrailDistanceHelper.SHOWN_PREF"
    private const val SHOWN_REMINDERS_DISABLED_PREF =
        "TrailDistanceHelper.SHOWN_REMINDERS_DISABLED_PREF"
    private const val REQUIRED_ACCURACY = 30

    init {
        val theme = Theme.getInstance()

        if (theme.has("modules.trails.notify_on_distance_from_trail_metres")) {
            maxDistance = theme.getInt("modules.trails.notify_on_distance_from_trail_metres")
        }

        if (theme.has("modules.trails.notify_on_distance_from_trail_timeinterval")) {
            notificationsTimeInterval =
                theme.getInt("modules.trails.notify_on_distance_from_trail_timeinterval")
        }

        // Both theme values are required. If either is missing, load and trailStarted never set
        // activeTrail, so no dialog or notification follows.
        if (maxDistance != null && notificationsTimeInterval != null) {
            this.enabled = true
        }
    }

    fun load(context: Context) {
        if (!this.enabled) return

        val completionManager = TrailCompletionManager(context)

        // A paused trail is not loaded, and activeTrail keeps whatever value it had.
        if (!completionManager.isActiveTrailPaused()) {
            completionManager.activeTrail()?.also { activeTrailId ->
                activeTrail = LanbeTroBundleManager.getBundle(
                    context,
                    activeTrailId,
                    "Trails",
                    null,
                    TrailBundle::class.java
                )
            }
        }


    }

    fun showInitialAlertIfNeeded(context: Context) {

        val trailBundle = activeTrail ?: return
        val theme = Theme.getInstance()

        if (!theme.getBoolean("modules.trails.notify_on_distance_from_trail_initial_alert")) {
            return
        }

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        if (!sharedPrefs.getBoolean(context.getString(R.string.pref_check_alert_at_places), true)) {
            return
        }

        val shown = sharedPrefs.getString(SHOWN_PREF, null)

        if (shown == trailBundle.bundleId) {
            return
        }

        if (sharedPrefs.getBoolean(SHOWN_REMINDERS_DISABLED_PREF, false)) {
            return
        }

        // Stored before the dialog shows, so a dismissed dialog still counts. Starting a different
        // trail overwrites this id, so returning to the first trail shows the dialog again.
        sharedPrefs.edit().putString(SHOWN_PREF, trailBundle.bundleId).apply()

        AlertDialog.Builder(context)
            .setMessage(Localiser.stringForIdentifier("TrailDistanceAlertMessage"))
            .setPositiveButton(Localiser.stringForIdentifier("BaseOK"), null)
            .setNegativeButton(
                Localiser.stringForIdentifier("TrailDistanceAlertRemindersOff"),
                { _, _ ->
                    sharedPrefs.edit().putBoolean(SHOWN_REMINDERS_DISABLED_PREF, true).apply()
                }
            )
            .show()
    }

    fun locationUpdated(
        context: Context,
        location: LatLng,
        accuracy: Float
    ) {
        if (!this.enabled) return

        if (this.isTrailPaused) return

        // Readings less precise than 30 are dropped; for example 25.0 passes and 30.5 returns.
        if (accuracy > REQUIRED_ACCURACY) return

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!sharedPrefs.getBoolean(context.getString(R.string.pref_check_alert_at_places), true)) {
            return
        }
        val activeTrailBundle = activeTrail ?: return
        val maxDistance = this.maxDistance ?: return
        val notificationsTimeInterval = this.notificationsTimeInterval ?: return

        if (activeTrailBundle.hasBadge("_trail_disable_veer")) return

        if (!activeTrailBundle.veerAlarm) return

        // With an interval of 60, a call 45000 ms after the last notification returns, while one
        // 60000 ms or more later carries on.
        this.lastNotified?.also { lastNotified ->
            if (System.currentTimeMillis() - lastNotified < (notificationsTimeInterval * 1000)) {
                return
            }
        }

        // don't show alert if the trail is already completed
        val completionManager = TrailCompletionManager(context)
        if (completionManager.isTrailCompleted()) {
            // Also clears activeTrail, so later updates stop at the activeTrail check until a
            // trail starts again.
            trailStopped()
            return
        }

        // the trail hasn't started yet, don't show the trail is too far away message.
        if (completionManager.trailNumberCompletedPlaces() == 0) {
            return
        }

        val trackPoints = activeTrailBundle.trailTracks.allTrackPoints()

        if (trackPoints.isEmpty()) {
            return
        }

        // check if close to any of the trail points
        val userLocation = location.toLocation()

        // Any single point within range ends the check. With 50, a point 40 m away returns, and a
        // notification goes out only when every point is over 50 m away.
        for (trackPoint in trackPoints) {
            val trackLocation = LatLng(trackPoint.latitude, trackPoint.longitude).toLocation()

            if ((userLocation.distanceTo(trackLocation) <= maxDistance)) return
        }

        // we didn't find a near trail point, trail is too far away.
        lastNotified = System.currentTimeMillis()

        NotificationHelper.showTrailTooFarAwayNotification(context, activeTrailBundle)
    }

    private fun LatLng.toLocation(): Location {
        val location = Location("location")
        location.latitude = this.latitude
        location.longitude = this.longitude

        return location
    }

    /**
     * Only trailStarted clears this flag again; activeTrail stays set meanwhile.
     */
    fun trailPaused() {
        isTrailPaused = true
    }

    fun trailStarted(trail: TrailBundle) {
        if (!this.enabled) {
            return
        }

        this.activeTrail = trail
        isTrailPaused = false
        // Resets the throttle, so the first too-far reading on a new trail notifies straight away.
        lastNotified = null
    }

    fun trailStopped() {
        this.activeTrail = null
        lastNotified = null
    }
}
