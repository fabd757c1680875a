package uk.co.lanbetro.core.model

import android.content.Context
import android.location.Location
import uk.co.lanbetro.core.theme.Theme

/**
 * Wraps one trail bundle together with completion state and theme settings for check-in decisions.
 */
class TrailHelper {
    private val theme = Theme.getInstance()
    private val trailCompletionManager: TrailCompletionManager
    val trail: TrailBundle?

    constructor(context: Context) {
        // The manager must exist before the trail is resolved, because it supplies the active
        // trail id.
        trailCompletionManager = TrailCompletionManager(context)

        // Load the active trail
        trail = trailCompletionManager.activeTrail()?.run {
            // This is null when no trail is active or the bundle cannot be loaded.
            LanbeTroBundleManager.getBundle(
                context,
                this,
                "Trails",
                null,
                TrailBundle::class.java)
        }
    }

    constructor(context: Context, trailId: String) {
        trail = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java)
        trailCompletionManager = TrailCompletionManager(context)
    }

    constructor(context: Context, trail: TrailBundle) {
        this.trail = trail
        trailCompletionManager = TrailCompletionManager(context)
    }

    /**
     * A paused trail counts as not active.
     */
    val isAnyTrailActive: Boolean
        /**
         * Determine if any trail is currently active
         * @return True if any trail is active
         */
        get() = trailCompletionManager.activeTrail() != null && !trailCompletionManager.isActiveTrailPaused()

    val isTrailActive: Boolean
        /**
         * Determine if the current trail is active
         * @return True if the trail is active
         */
        get() = trailCompletionManager.activeTrail() == trail?.bundleId

    /**
     * Determine if the current trail has a fixed order
     * @return True if the trail has a fixed order
     */
    val isTrailFixedOrder: Boolean
        get() {
            // The theme flag forces fixed order on every trail.
            return trail?.fixedOrder == true || theme.getBoolean("modules.trails.checkin_ordered")
        }

    /**
     * Determine if the given place is on the current trail
     * @param place The place to check
     * @return True if the place is on the trail
     */
    fun isPlaceOnThisTrail(place: PageBundle): Boolean {
        return trail?.placeIdsWithLinkedWaypoints?.contains(place.bundleId) ?: false
    }

    /**
     * Determine if the place should be the next to be checked in
     * @param place The place to check
     * @return True if it is the next place to be checked in
     */
    fun isNextPlaceToCheckIn(place: PageBundle): Boolean {
        val trail = trail ?: return false

        // A completed place is never next. On a trail without fixed order, any place that is not
        // completed qualifies.
        return (!trailCompletionManager.isPlaceCompletedForTrail(
            place.bundleId,
            trail.bundleId)) && (
                !isTrailFixedOrder ||
                trailCompletionManager.isNextPlaceToCheckIn(place, trail))
    }

    /**
     * Determine if a place should play a sound if the user walked up to it
     * @param place The place
     * @return True if the place should play a sound
     */
    fun willPlacePlaySound(place: PageBundle): Boolean {
        // With no trail, the waypoint check passes; otherwise -1 means the place is not linked to
        // this trail.
        return theme.getBoolean("modules.trails.checkin_autoplay_audio") &&
                (trail == null || trail.getWaypointIndexForLinkedPlace(place) != -1) &&
                isNextPlaceToCheckIn(place) &&
                place.contentItems?.any {
                    it.type == ContentType.AUDIO
                } == true
    }

    /**
     * Check in at (or near) a place on the trail that uses manual check-in
     * @param context A valid context
     * @param placeOpt The place (or null)
     * @param trailOpt The trail (or null)
     * @param locationOpt The location to check
     * @return True if they were checked in
     */
    fun performManualPlaceCheckInIfAble(
        context: Context,
        placeOpt: PageBundle?,
        trailOpt: TrailBundle?,
        locationOpt: Location?): Boolean {
        val place = placeOpt ?: return false
        val trail = trailOpt ?: return false
        val location = locationOpt ?: return false

        // Ensure the client has enabled the feature
        if (!theme.has("modules.trails.manual_checkin_distance")) {
            return false
        }

        // The theme distance is the fallback for each tag lookup. The place's "_manualcheckin" tag
        // is tried before the trail's, and a null from both means no check-in.
        val checkinDistance = theme.getInt("modules.trails.manual_checkin_distance")

        // Check if the given place or trail has an override
        val distance = TagHelper.tagIntValue(place, "_manualcheckin", checkinDistance)
            ?: TagHelper.tagIntValue(trail, "_manualcheckin", checkinDistance)
            ?: return false

        // The comparison is strict, so a location exactly at the limit still checks in.
        if (place.getDistance(location) > distance) {
            // Not close enough to check in
            return false
        }

        return trailCompletionManager.handleAutoCheckIn(context, place).checkedIn
    }

    fun getTrailCompletionManager(): TrailCompletionManager {
        return trailCompletionManager
    }
}
