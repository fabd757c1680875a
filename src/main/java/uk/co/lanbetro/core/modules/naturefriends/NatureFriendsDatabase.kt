/*
 * Tracks which of the places that Bundles returns for "_friend" the user has come within range of,
 * keeping found IDs in shared preferences and raising a notification for each hit. On construction
 * it loads the friend list and the stored found IDs. updateFriendsAtLocation then tests each
 * friend's distance against its trigger radius and hands hits to markAsFound. markAsFound stores
 * and broadcasts only first-time finds, but notifies on any hit outside the 15-minute window kept
 * in the companion map. reset clears both the stored IDs and the trigger times.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.Bundles
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.notifications.NotificationSound
import uk.co.lanbetro.core.theme.Theme

class NatureFriendsDatabase(context: Context) {

    private val prefs = "natureFriends"
    private val foundFriendsPref = "foundFriendsPref"

    private val context: Context = context.applicationContext

    private val bundles = Bundles(context)
    private val theme = Theme.getInstance()

    /**
     * Always replaced with a new list rather than mutated, so readers never see a half-updated
     * collection.
     */
    private var foundFriendIds: List<String> = ArrayList()
    var friends: List<PageBundle> = ArrayList()

    init {
        loadFriends()
        loadFoundFriends()
    }

    fun loadFoundFriends() {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // A missing key yields the empty default, so a fresh install starts with no found friends.
        val s = sharedPreferences.getStringSet(foundFriendsPref, HashSet())
        s?.let { set ->
            foundFriendIds = set.toList()
        }
    }

    fun isFriendFound(bundleId: String): Boolean {
        return foundFriendIds.contains(bundleId)
    }

    fun updateFriendsAtLocation(location: Location): Boolean {
        var foundAny = false
        for (friend in friends) {
            // Friends notified within minTriggerInterval are skipped entirely; markAsFound repeats
            // the check.
            if (!isTriggeredRecently(friend)) {
                val distance = friend.getDistance(location)
                // The comparison is inclusive: a distance equal to the radius counts as found.
                if (distance <= friend.triggerRadius) {
                    markAsFound(friend)
                    foundAny = true
                }
            }
        }
        // True for any in-range friend, even one already found earlier, so callers cannot use it
        // to detect only new finds.
        return foundAny
    }

    /** Clears all found friends and their trigger times, then broadcasts
     * [BROADCAST_NATURE_FRIEND_FOUND]. */
    fun reset() {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        sharedPreferences.edit().remove(foundFriendsPref).apply()
        foundFriendIds = ArrayList()
        friendTriggerTimes.clear()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_NATURE_FRIEND_FOUND))
    }

    private fun markAsFound(friend: PageBundle) {

        // Set.add returns false for an ID already present, so persistence and the broadcast happen
        // only on the first find.
        val ids: MutableSet<String> = foundFriendIds.toMutableSet()
        if (ids.add(friend.bundleId)) {
            foundFriendIds = ids.toList()

            val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putStringSet(foundFriendsPref, ids)
            editor.apply()

            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_NATURE_FRIEND_FOUND))
        }

        // A friend found earlier still notifies again each time it is hit after the interval has
        // passed.
        if (!isTriggeredRecently(friend)) {
            val notifTitleTemplate = theme.getString("modules.friends.found_notif_title")
            val notifBodyTemplate = theme.getString("modules.friends.found_notif_body")
            val notifActionTemplate = theme.getString("modules.friends.found_notif_action_url")

            val notifTitle = expand(notifTitleTemplate, friend)
            val notifBody = expand(notifBodyTemplate, friend)
            val notifActionUrl = expand(notifActionTemplate, friend)

            NotificationHelper.showNotification(context, NotificationHelper.NotificationType.PLACE_ALERT, notifTitle, notifBody, R.drawable.ic_place_notification, notifActionUrl, null, MainActivity::class.java, sound = NotificationSound.DEFAULT)
            // Recorded after the notification so isTriggeredRecently suppresses repeats for the
            // next 15 minutes.
            friendTriggerTimes[friend.bundleId] = Date()

            Log.d("Marking friend as found and raising notification: " + friend.title)
        }
    }

    /**
     * Fills the {{name}} and {{id}} placeholders of the theme templates with the bundle's title
     * and ID.
     */
    private fun expand(text: String, bundle: PageBundle): String {
        return text.replace("{{name}}", bundle.title)
            .replace("{{id}}", bundle.bundleId)
    }

    private fun isTriggeredRecently(bundle: PageBundle): Boolean {
        val dateTriggered = friendTriggerTimes[bundle.bundleId]
        // Example: triggered 10 minutes ago gives 600000 < 900000, so true; after 15 minutes or
        // more it is false.
        return dateTriggered != null && (Date().time - dateTriggered.time < minTriggerInterval)
    }

    private fun loadFriends() {
        friends = bundles.places(listOf("_friend"))
    }

    /**
     * 15 × 60 × 1000 = 900000 ms, that is 15 minutes.
     */
    private var minTriggerInterval = 15 * 60 * 1000L

    companion object {

        /**
         * Held in the companion, so every instance shares one throttle map; it is not persisted
         * and empties when the process ends.
         */
        private val friendTriggerTimes = HashMap<String, Date>()

        const val BROADCAST_NATURE_FRIEND_FOUND = "BROADCAST_NATURE_FRIEND_FOUND"
    }
}
