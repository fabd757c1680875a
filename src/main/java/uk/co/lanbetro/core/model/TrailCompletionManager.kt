/*
 * Records a user's progress through trails in a private SharedPreferences file: which trail is
 * active or paused, which linked places were checked into on each trail, when each trail started
 * and finished, and which trails are done. Auto check-ins enter through handleAutoCheckIn, which
 * checks the active trail, the pause flag, completion and place order, then either awards a badge
 * or calls storeTrailCheckin. storeTrailCheckin marks the trail complete and allocates rewards
 * once the check-in count matches the trail's non-empty linked places. Trail bundles are loaded
 * again on every query, so answers follow the current stored sets. Start, pause and stop are
 * passed on to TrailDistanceHelper, and changes go out as local broadcasts.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Date

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.services.TrailDistanceHelper
import uk.co.lanbetro.core.theme.Theme

/**
 * Keeps track of trail completion and trail check ins
 */
class TrailCompletionManager(aContext: Context) {

    /**
     * Name of the SharedPreferences file that holds every key below.
     */
    private val PREFS                       = "TrailCompletion"

    /**
     * Global keys: the active trail id and whether it is paused; only one trail can be active at a
     * time.
     */
    private val PREF_ACTIVE_TRAIL           = "ActiveTrail"
    private val PREF_ACTIVE_TRAIL_PAUSED    = "ActiveTrailPaused"
    /**
     * Prefix for the per-trail start time in milliseconds, joined directly to the id, so trail
     * "t1" gives "TrailStarted_t1".
     */
    private val PREF_TRAIL_STARTED          = "TrailStarted_"

    /**
     * Per-trail prefixes used with an extra "_" separator, so trail "t1" gives
     * "TrailCompleted__t1" and "TrailPlaceCheckIns__t1"; readers must build keys the same way.
     */
    private val PREF_TRAIL_COMPLETED_PREFIX     = "TrailCompleted_"
    private val PREF_TRAIL_PLACE_CHECKSIN       = "TrailPlaceCheckIns_"
    private val PREF_COMPLETED_TRAILS           = "CompletedTrails"
    /**
     * The application context is kept so the manager never holds on to an Activity.
     */
    private val context: Context                = aContext.applicationContext
    /**
     * Handles badge and daily place check-ins, which are stored apart from this class's per-trail
     * check-in sets.
     */
    private val checkInManager                  = CheckInManager(aContext)

    /**
     * Store that a place has been checked into on a trail
     */
    fun storeTrailCheckin(placeId: String, trailId: String? = activeTrail()) : StoreTrailCheckinStatus {
        // The key holds a string set of place ids, so checking into the same place twice leaves
        // the count unchanged.
        val key = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        // Android requires that the set returned by getStringSet not be modified, so a mutable
        // copy is edited and written back.
        val checkins = store().getStringSet(key, emptySet())!!.toMutableSet()
        checkins.add(placeId)
        // apply() updates the in-memory preferences at once, so the isTrailCompleted call below
        // already sees this place.
        store().edit().putStringSet(key, checkins).apply()

        // Completion only compares counts, so this branch runs on every later call while the count
        // still matches. Each such call rewrites the completion time and allocates rewards again.
        val rtn = if (isTrailCompleted(trailId)) {
            val completedKey = "${PREF_TRAIL_COMPLETED_PREFIX}_$trailId"
            store().edit().putLong(completedKey, Date().time).apply()

            val completed = store().getStringSet(PREF_COMPLETED_TRAILS, emptySet())!!.toMutableSet()
            completed.add(trailId!!)
            store().edit().putStringSet(PREF_COMPLETED_TRAILS, completed).apply()

            // Rewards are allocated only here, when a check-in finishes the trail.
            allocateReward(trailId!!)

            Log.d("Checked into $placeId and now trail $trailId is complete")

            StoreTrailCheckinStatus.TRAIL_COMPLETE
        } else {
            Log.d("Checked into $placeId on $trailId (not yet complete)")

            StoreTrailCheckinStatus.CHECKED_IN
        }

        return rtn
    }

    fun allocateReward(trailId: String) {
        // The reward bundle id comes from the theme; if no bundle loads, no reward is given.
        val rewardsBundle = LanbeTroBundleManager.getBundle(context,
                Theme.getInstance().getString("modules.rewards.bundle"),
                RewardBundle.CONTAINER, null, RewardBundle::class.java) ?: return

        // Every reward linked to this trail is made available, so a trail can unlock several
        // rewards.
        val forTrail = rewardsBundle.rewards.filter { it.linkedTrailBundleId == trailId }
        forTrail.forEach { rewardsBundle.makeRewardAvailable(it.rewardId) }
    }

    /**
     * Check whether a place has been completed for a trail
     */
    fun isPlaceCompletedForTrail(placeId: String, trailId: String? = activeTrail()) : Boolean {
        val key = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        val checkins = store().getStringSet(key, emptySet())

        // Looks only at the stored set, so it works without loading the trail bundle.
        return checkins!!.contains(placeId)
    }

    /**
     * Force complete a trail by hitting all its waypoints
     */
    fun forceCompleteTrail(trailId: String) {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                    TrailBundle::class.java) ?: return

        // Empty entries are waypoints with no place and cannot be checked into. Each call goes
        // through storeTrailCheckin, so the last one that fills the set triggers the completion
        // and reward path.
        for (placeId in trail.placeIdsWithLinkedWaypoints.filter { it != "" })
            storeTrailCheckin(placeId, trailId)

        // Notify of trail update
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))
    }

    /**
     * Get the number of trails that are completed
     */
    fun numberOfCompletedTrails() : Int {
        // Counts the ids recorded at completion. resetTrail does not remove entries, so a reset
        // trail still counts.
        val completed = store().getStringSet(PREF_COMPLETED_TRAILS, emptySet())

        return completed!!.size
    }

    /**
     * Get whether a trail has been completed
     */
    fun isTrailCompleted(trailId: String? = activeTrail()) : Boolean {
        // Returns false when the trail bundle cannot be loaded, including when no trail is active.
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return false
        val placeCheckIns = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        val checkins = store().getStringSet(placeCheckIns, emptySet())

        // Compares sizes rather than ids: waypoints ["a", "", "b"] give 2 linked places, so
        // check-ins {a, b} mean complete.
        return numberLinkedPlaces(trail) == checkins!!.size
    }

    /**
     * Get the completed trails
     */
    fun completedTrails() : List<TrailBundle> {
        val bundles = Bundles(context)
        // Filters by stored progress first, then loads the full bundle; trails whose bundle fails
        // to load are skipped.
        val trails = bundles.dbTrails().filter { isTrailCompleted(it.id) }
        val completedTrails = ArrayList<TrailBundle>()

        for (trail in trails) {
            val trailBundle = bundles.trail(trail.id) ?: continue

            completedTrails.add(trailBundle)
        }

        return completedTrails
    }

    private fun numberLinkedPlaces(trail: TrailBundle) : Int {
        // Waypoints mapped to "" have no place, so they do not count towards completion.
        val linkedPlaceIds = trail.placeIdsWithLinkedWaypoints.filter { it != "" }
        return linkedPlaceIds.size
    }

    fun isWaypointCompleted(waypointIndex: Int, trailId: String? = activeTrail()) : Boolean {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return false
        // The raw list is indexed here, empty entries included, so waypointIndex matches the
        // trail's waypoint positions.
        val linkedPlaceIds = trail.placeIdsWithLinkedWaypoints

        val placeCheckIns = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        val checkins = store().getStringSet(placeCheckIns, emptySet())

        // An index past the end counts as not completed; for a 3-item list, index 3 returns false.
        if (linkedPlaceIds.size < waypointIndex+1)
            return false

        return checkins!!.contains(linkedPlaceIds[waypointIndex])
    }

    /**
     * Returns whether a waypoint on a trail is actually connected to a place or not
     */
    fun isWaypointConnectedToPlace(waypointIndex: Int, trailId: String? = activeTrail()) : Boolean {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return false
        val linkedPlaceIds = trail.placeIdsWithLinkedWaypoints

        if (linkedPlaceIds.size < waypointIndex+1)
            return false

        // An empty string marks a waypoint with no linked place.
        return linkedPlaceIds[waypointIndex] != ""
    }

    /**
     * Get how much a trail has been completed
     */
    fun trailCompletionAmount(trailId: String? = activeTrail()) : Float {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return 0.0f

        val placeCheckIns = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        val checkins = store().getStringSet(placeCheckIns, emptySet())

        // With 2 check-ins out of 4 linked places this returns 0.5. With zero linked places the
        // Float division gives NaN or Infinity instead of throwing.
        return checkins!!.size.toFloat() / numberLinkedPlaces(trail)
    }

    /**
     * Get the number of completed places on a trail
     */
    fun trailNumberCompletedPlaces(trailId: String? = activeTrail()) : Int {
        // Counts the stored set without loading the trail bundle, so it returns 0 for an unknown
        // trail.
        val placeCheckIns = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        val checkins = store().getStringSet(placeCheckIns, emptySet())

        return checkins!!.size
    }

    /**
     * Get the IDs of completed places on a trail
     */
    fun trailCompletedPlaceIds(trailId: String? = activeTrail()) : List<String> {
        val placeCheckIns = "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId"
        // The order of the returned ids is not guaranteed, because they come from a set.
        return store().getStringSet(placeCheckIns, emptySet())?.toList() ?: emptyList()
    }


    /**
     * Get the total number of places on a trail
     */
    fun trailNumberTotalPlaces(trailId: String? = activeTrail()) : Int {
        // Returns 0 when the bundle cannot be loaded, and otherwise the number of non-empty linked
        // places.
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return 0

        return numberLinkedPlaces(trail)
    }

    /**
     * Get the date a trail was completed on
     */
    fun trailCompletedDate(trailId: String? = activeTrail()) : Date? {
        // 0 means no completion was recorded, so it maps to null.
        val millisecs = store().getLong("${PREF_TRAIL_COMPLETED_PREFIX}_$trailId", 0)

        return if (millisecs == 0L) null else Date(millisecs)
    }

    /**
     * Start a trail
     */
    fun startTrail(trailId: String) {
        // Starting any trail clears the pause flag first, including a restart of the active one.
        val editor = store().edit().apply {
            putBoolean(PREF_ACTIVE_TRAIL_PAUSED, false)

            // The return inside the inline apply block leaves startTrail itself. Restarting the
            // active trail only saves the unpause and keeps its start time and check-ins.
            if (activeTrail() == trailId) {
                this.apply()
                return
            }
        }

        Log.d("Starting trail $trailId")
        // The same editor also carries the pause flag cleared above, so both are saved together.
        editor.putString(PREF_ACTIVE_TRAIL, trailId).apply()

        // Store that we've started it if it's not already started.
        val key = trailStartedKey(trailId)

        // The start time is written only once per trail and survives stop and restart, so
        // timeSinceTrailStarted measures from the first start.
        if (store().getLong(key, 0) == 0L)
            store().edit().putLong(key, System.currentTimeMillis()).apply()

        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java)

        // Reset all place checkins
        if (trail != null)
            // Clears CheckInManager's place check-ins for this trail's waypoints, not the trail
            // check-in set kept here.
            checkInManager.resetPlaceChecksInForWaypointsOnTrail(trail)

        if (trail != null)
            TrailDistanceHelper.trailStarted(trail)
    }

    private fun trailStartedKey(trailId: String) = PREF_TRAIL_STARTED + trailId

    /**
     * Get how long a trail has been started for in secs
     */
    fun timeSinceTrailStarted(trailId: String) : Long {
        // Measures in whole seconds with integer division: a start 90,500 ms ago gives 90. A trail
        // never started gives 0.
        val key = trailStartedKey(trailId)
        val startedAt = store().getLong(key, 0)

        if (startedAt == 0L)
            return 0
        else
            return (System.currentTimeMillis() - startedAt) / 1000
    }

    /**
     * Stop the currently active trail
     */
    fun stopTrail() {
        Log.d("Stopping active trail")
        // Only the active and paused flags are cleared; check-ins, start time and completion
        // records stay.
        store().edit()
                .remove(PREF_ACTIVE_TRAIL_PAUSED)
                .remove(PREF_ACTIVE_TRAIL)
                .apply()

        TrailDistanceHelper.trailStopped()
    }

    /**
     * Pause the currently active trail
     */
    fun pauseTrail() {
        Log.d("Pausing active trail")
        store().edit().putBoolean(PREF_ACTIVE_TRAIL_PAUSED, true).apply()

        TrailDistanceHelper.trailPaused()
    }

    /**
     * Unpause the currently active trail
     */
    fun unpauseTrail() {
        Log.d("Unpausing active trail")
        // Removing the key reads back as false through isActiveTrailPaused.
        store().edit().remove(PREF_ACTIVE_TRAIL_PAUSED).apply()

        // Distance tracking resumes through trailStarted, because TrailDistanceHelper is not told
        // about an unpause in any other way.
        LanbeTroBundleManager.getBundle(context, activeTrail(), "Trails", null,
                TrailBundle::class.java)?.let { TrailDistanceHelper.trailStarted(it) }
    }

    /**
     * Reset a trails progress
     */
    fun resetTrail(bundleId: String) {
        Log.d("Resetting trail $bundleId")

        // Only the check-in set is removed, so the completion time and the CompletedTrails entry
        // stay.
        store().edit().remove("${PREF_TRAIL_PLACE_CHECKSIN}_$bundleId").apply()

        // A reset of the active trail also stops it.
        if (activeTrail() == bundleId)
            stopTrail()

        // Notify of trail update
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))
    }

    fun placeIDLinkedToActiveTrail(placeID: String): Boolean {
        val trailID = activeTrail() ?: return false
        // Assumes the active trail's bundle loads; a null result makes the cast throw.
        val trail = LanbeTroBundleManager.getBundle(context, trailID, "Trails", null,
                TrailBundle::class.java) as TrailBundle

        val linkedPlaceIDs = trail.placeIdsWithLinkedWaypoints

        return linkedPlaceIDs.contains(placeID)
    }

    fun indexOfWaypointOfPlaceOnActiveTrail(placeID: String): Int {
        val trailID = activeTrail() ?: return -1
        val trail = LanbeTroBundleManager.getBundle(context, trailID, "Trails", null,
                TrailBundle::class.java) as TrailBundle

        val linkedPlaceIDs = trail.placeIdsWithLinkedWaypoints

        // The index counts empty waypoint entries. The result is -1 both when no trail is active
        // and when the place is not on the trail.
        return linkedPlaceIDs.indexOf(placeID)
    }

    /**
     * This is called every time a place triggers whether we should auto check-in to this place on
     * the active trail
     *
     * Will send a broadcast if anything new was checked into so the UI can be updated.
     */
    fun handleAutoCheckIn(context: Context, pageBundle: PageBundle) : AutoCheckInResult {
        // The context parameter shadows the class field in this method, so bundle lookups and
        // survey calls here use the caller's context.
        val trailId = activeTrail()

        // Not on a trail
        if (trailId == null)
            return AutoCheckInResult(false, false)

        if (isActiveTrailPaused())
            return AutoCheckInResult(false, false)

        // A completed trail accepts no more auto check-ins, so rewards and completion messages are
        // not repeated from here.
        if (isTrailCompleted(trailId)) {
            Log.d("Trail $trailId already completed")

            return AutoCheckInResult(false, false)
        }

        val activeTrail = LanbeTroBundleManager.getBundle(context, activeTrail(), "Trails", null,
                TrailBundle::class.java) ?: return AutoCheckInResult(false, false)

        val trailLinkedPlaces = activeTrail.placeIdsWithLinkedWaypoints

        if (!trailLinkedPlaces.contains(pageBundle.bundleId)) {
            Log.d("Place ${pageBundle.bundleId} not in linked places")
            return AutoCheckInResult(false, false)
        }

        // Check if we need to check places in order
        if (!Theme.getInstance().getBoolean("modules.trails.checkin_ordered")
                && !activeTrail.fixedOrder || isNextPlaceToCheckIn(pageBundle, activeTrail)) {
            // In badge mode the place earns a badge and the method returns at once; the trail
            // check-in set, analytics and broadcast are skipped.
            if (Theme.getInstance().has("modules.trails.checkin_type")
                    && Theme.getInstance().getString("modules.trails.checkin_type") == "badge") {
                val userCheckedIn = checkInToPlaceForTrail(pageBundle)

                return if (userCheckedIn) {
                    // If the user checked in, display a notification about this
                    AutoCheckInResult(true, true)
                } else {
                    AutoCheckInResult(false, false)
                }
            }

            // Checked again because the order test above can pass without any change to the stored
            // state.
            if (isTrailCompleted(trailId)) {
                Log.d("Trail $trailId is already completed")

                return AutoCheckInResult(false, false)
            }

            // Already checked into this place
            if (isPlaceCompletedForTrail(pageBundle.bundleId, trailId)) {
                Log.d("Already checked into this place for this trail")

                return AutoCheckInResult(false, false)
            }

            // Get the waypoint index for this place
            if (activeTrail.getWaypointIndexForLinkedPlace(pageBundle) == -1) {
                Log.d("Could not get waypoint index for place")

                return AutoCheckInResult(false, false)
            }

            // When audio auto-plays, the notification is created without sound, hence the negated
            // flag passed below.
            val autoPlayAudio = Theme.getInstance().getBoolean("modules.trails.checkin_autoplay_audio")

            // Log that we checked into this place
            AnalyticsManager.event(AnalyticsEvent("TrailCheckIn",
                    activeTrail.bundleId, mapOf(Pair("place_id", pageBundle.bundleId))))

            // The status decides which message is shown: progress on a normal check-in, or the
            // completion message once the last place is stored.
            val status = storeTrailCheckin(pageBundle.bundleId, trailId)

            var showNotification = false

            when(status) {
                StoreTrailCheckinStatus.CHECKED_IN -> {
                    // Info on progress of completing trail
                    val trailCompletedUpdate = Localiser.stringForIdentifier("TrailCompletionUpdate")
                    val message = if (trailCompletedUpdate != null) {
                        // A "%d" string is filled with the place's position and the total waypoint
                        // count, empty entries included: place b in ["a", "", "b"] gives 3 and 3.
                        if (trailCompletedUpdate.contains("%d")) {
                            String.format(trailCompletedUpdate!!, trailLinkedPlaces.toList().indexOf(pageBundle.bundleId) + 1, trailLinkedPlaces.size)
                        } else formatTrailMessage(trailCompletedUpdate, pageBundle, activeTrail, trailLinkedPlaces.toList()) ?: "You have found another waypoint on the trail"
                    } else {
                        "You have found another waypoint on the trail"
                    }
                    showNotification = trailCheckInNotification(message, R.drawable.ic_trail_checkin, trailId, false, !autoPlayAudio, pageBundle)
                }
                StoreTrailCheckinStatus.TRAIL_COMPLETE -> {  // Check if complete
                    // Log that the trail was completed
                    AnalyticsManager.event(AnalyticsEvent("TrailCompleted", activeTrail.bundleId))

                    // Completion message
                    val trailCompletionCompleted = Localiser.stringForIdentifier("TrailCompletionCompleted")

                    val completionMessage = formatTrailMessage(trailCompletionCompleted ?: "You have completed the trail", pageBundle,
                            activeTrail, trailLinkedPlaces.toList())
                    showNotification = trailCheckInNotification(completionMessage, R.drawable.ic_trail_complete, trailId, true,  !autoPlayAudio, pageBundle)

                    // Completing a trail makes its survey available and schedules a survey
                    // request.
                    SurveyBundleManager(context).updateSurveyAvailability(context,
                            "trail", trailId, true)

                    SurveyBundleManager.scheduleSurveyRequest(context, trailId)
                }
            }

            // If enabled, auto-play the audio for this place
            if (autoPlayAudio) {
                playMainAudio(pageBundle)
            }


            // Notify of trail update
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))

            // First value: a check-in was stored. Second value: a notification was shown.
            return AutoCheckInResult(true, showNotification)
        } else {
            Log.d("Place ${pageBundle.bundleId} is not next place to check into on active trail", pageBundle.bundleId)
        }

        return AutoCheckInResult(false, false)
    }

    private fun playMainAudio(place: PageBundle) {
        // Only the first audio content item plays; a place without audio plays nothing.
        val content = place.contentItems.firstOrNull { it.type == ContentType.AUDIO } ?: return

        val args = AudioPlaybackRequest.forPlace(place, content).toBundle()

        // Unless the theme allows queueing, the request asks the player to clear its queue first.
        if (!Theme.getInstance().getBoolean("modules.trails.audio_autoplay_queue"))
            args.putBoolean("uk.co.lanbetro.core.audio.CLEAR_QUEUE_ARG", true)

        args.putBoolean("uk.co.lanbetro.core.audio.AUTO_PLAY", true)

        // The request goes out as a local broadcast with the same argument bundle the playback
        // request built.
        val intent = Intent("uk.co.lanbetro.core.audio.PLAY_REQUEST")
        intent.putExtras(args)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun isNextPlaceToCheckIn(place: PageBundle, trail: TrailBundle) : Boolean {
        val trailLinkedPlaces = trail.placeIdsWithLinkedWaypoints

        // Walks waypoints in order: the place is next if it is reached before any unvisited linked
        // place. For ["a", "", "b"] with only a checked in, b returns true; with a unvisited, b
        // returns false.
        for (picked in trailLinkedPlaces) {
            if (place.bundleId == picked)
                return true

            if (picked != "" && !isPlaceCompletedForTrail(picked, trail.bundleId))
                return false
        }

        // Also reached when the place is not on the trail.
        return false
    }

    private fun formatTrailMessage(message: String, place: PageBundle, trail: TrailBundle,
                                   trailLinkedPlaces: List<String>) : String {
        var tmpMessage = message

        tmpMessage = tmpMessage.replace("%place%", place.title)
        tmpMessage = tmpMessage.replace("%trail%", trail.title)
        // Position and count include empty waypoint entries: "Place %placeindex% of %placecount%"
        // for b in ["a", "", "b"] becomes "Place 3 of 3". A place not in the list gives index 0.
        tmpMessage = tmpMessage.replace("%placeindex%", String.format("%d", trailLinkedPlaces.indexOf(place.bundleId) + 1))
        tmpMessage = tmpMessage.replace("%placecount%", String.format("%d", trailLinkedPlaces.size))

        return tmpMessage
    }

    private fun checkInToPlaceForTrail(place: PageBundle) : Boolean {
        // Only a place without a badge yet counts as a new check-in; a repeat visit returns false.
        if (!checkInManager.userHasBadgeForPlace(place)) {
            checkInManager.awardUserBadgeForPlace(place)

            val badgesBundle = LanbeTroBundleManager.getSingletonBundle(context,
                    "BadgeGroups", BadgesBundle::class.java) as BadgesBundle

            if (!place.badgeGroups.isNullOrEmpty()) {
                // The award notification uses only the place's first badge group.
                val badgeGroup = badgesBundle.getBadgeGroupWithId(place.badgeGroups[0])

                NotificationHelper.showBadgeAwardedNotification(context, place, badgeGroup)
            }

            checkInManager.checkInToday(place)

            for (badgeId in place.badgeGroups.orEmpty()) {
                // A group id that does not resolve ends the loop, so later groups of this place
                // are not checked.
                val group = badgesBundle.getBadgeGroupWithId(badgeId) ?: break

                // If we have all this group's badges, show completed group dialog.
                if (checkInManager.userHasAllBadgesInBadgeGroup(group) && !checkInManager.userHasBadgeForBadgeGroup(group)) {
                    checkInManager.awardUserBadgeForBadgeGroup(group)
                    NotificationHelper.showBadgeGroupAwardedNotification(context, place, group)
                }
            }

            var completedCount = 0

            // Have we completed all badges?
            for (group in badgesBundle.badgeGroups) {
                if (checkInManager.userHasAllBadgesInBadgeGroup(group)) {
                    completedCount++
                }
            }

            // Counts groups whose badges are all held. With no badge groups at all, 0 equals 0 and
            // the all-groups notification is shown.
            if (completedCount == badgesBundle.badgeGroups.size) {
                NotificationHelper.showAllBadgeGroupsAwardedNotification(context)
            }

            return true
        }

        return false
    }

    private fun trailCheckInNotification(message: String, drawableResource: Int, trailId: String,
                        completed: Boolean, playSound: Boolean, place: PageBundle) : Boolean {
        var tmpMessage = message
        Log.d("Trail check-in successful, creating notification: $tmpMessage")

        // Checking on notification that displays
        if (Theme.getInstance().has("modules.trails.auto_checkin_notification") &&
                Theme.getInstance().getString("modules.trails.auto_checkin_notification") == "place" && !completed) {
            return NotificationHelper.showPlaceVisitedNotification(context, place)
        } else {
            // Assumes the trail bundle loads; a null result makes the cast throw.
            val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                    TrailBundle::class.java) as TrailBundle
            return NotificationHelper.showTrailCheckInNotification(context, trail, tmpMessage, completed, drawableResource, playSound)
        }
    }

    /**
     * Get the ID of the current active trail
     */
    fun activeTrail() : String? = store().getString(PREF_ACTIVE_TRAIL, null)

    /**
     * Get whether the current active trail is paused
     */
    fun isActiveTrailPaused() : Boolean = store().getBoolean(PREF_ACTIVE_TRAIL_PAUSED, false)

    /**
     * Get the store
     */
    private fun store() : SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Action of the local broadcast sent after forced completion, reset and each stored auto
     * check-in.
     */
    companion object {
        val TRAIL_UPDATED_BROADCAST = "TRAIL_UPDATED_BROADCAST"
    }
}
