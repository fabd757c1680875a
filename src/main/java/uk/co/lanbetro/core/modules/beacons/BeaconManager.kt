package uk.co.lanbetro.core.modules.beacons

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon as EstimoteBeacon
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.BeaconDownloader
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.notifications.NotificationSound
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

/**
 * Class manages the monitoring and ranging of beacons.
 *
 * LanbeTro monitors regions associated with beacon identifiers. When a region is entered, a
 * background range request takes place, and notifications are triggered.
 *
 * Navigation activities can also specify their own range requests - these run temporarily and
 * provide callbacks whenever beacons are returned, allowing tracking of a specific device.
 */
object BeaconManager {
    internal const val TAG = "BeaconManager"

    private lateinit var context: Context
    var configuration = BeaconsConfiguration()

    var currentPlaceId: String? = null
    var currentPlaceRegion: BeaconRegion? = null
    private var rangingStarted: Date? = null
    var constantRanging = false
    private lateinit var estimoteManager: EstimoteBeaconManager
    private var currentRegionsBeingMonitored: List<String>? = null

    // List of beacons currently being ranged
    private val rangeRequests: MutableList<BeaconRangeRequest> = ArrayList()

    // List of regions currently being ranged
    private val currentRangedRegions: MutableList<BeaconRegion> = ArrayList()

    private lateinit var beaconDownloader: BeaconDownloader

    private const val PREFS = "beacons"
    private const val PREF_NOTIFICATION_TRIGGER_PREFIX = "trigger_notif_"
    private const val PREF_PLACE_TRIGGER_PREFIX = "trigger_place_"

    private const val NOTIFY_NOTIFICATION_ID = 2
    private const val NOTIFY_PLACE_ID = 3
    /**
     * In milliseconds.
     */
    private const val MAX_RANGING_TIME = 10000 // ranging will be force-disabled after 10 seconds
    /**
     * In milliseconds. The theme key modules.beacons.min_place_trigger_interval overrides it in
     * seconds.
     */
    private const val MIN_PLACE_TRIGGER_INTERVAL = 120000 // don't fire it again if last trigger < than 2 minutes ago

    /**
     * User has either entered or exited a place
     */
    val BROADCAST_CURRENT_PLACE_CHANGED = "BeaconManager_CURRENT_PLACE_CHANGED"

    /**
     * Beacon Manager has launched and beacons are ready for ranging
     */
    val BROADCAST_BEACONS_READY = "BeaconManager_BEACONS_READY"

    /**
     * Initialise the beacons manager
     */
    fun setup(aContext: Context) {
        Log.d(TAG, "Initialising BeaconManager")
        // setup must run before any other method. context, estimoteManager and beaconDownloader
        // are lateinit and throw if read earlier.
        context = aContext
        estimoteManager = EstimoteBeaconManager(context)

        beaconDownloader = BeaconDownloader(
            context,
            Theme.getInstance().getString("modules.updater.instance"),
            Theme.getInstance().getString("modules.updater.key"),
            Theme.getInstance().getString("modules.updater.auth_url"),
            Theme.getInstance().getString("modules.updater.beacon_url")
        )

        estimoteManager.setMonitoringListener(object : EstimoteBeaconManager.BeaconMonitoringListener {
            /**
             * Called when the phone enters the specified beacon
             */
            override fun onEnteredRegion(region: BeaconRegion?, beacons: List<EstimoteBeacon>?) {
                val registry = PreferencesBundleRegistry(context)
                registry.load()
                // While the updater module is enabled and the first update is still pending,
                // entering a region starts no ranging at all.
                if (Theme.getInstance().getList("enabled_modules", String::class.java).contains("updater") && registry.isFirstUpdateRequired()) {
                    // Don't trigger range requests until first initial an update has been applied
                    return
                }

                // A null region is ignored and no ranging starts.
                region?.let { reg ->
                    Log.d(TAG, "Entered region ${reg.proximityUUID}, ${reg.major}, ${reg.minor}")
                    val rangeRequest = BeaconRangeRequest(reg, false)
                    addRangeRequest(rangeRequest)
                }
            }

            /**
             * Called when the phone exits the specified beacon
             */
            override fun onExitedRegion(region: BeaconRegion?) {
                region?.let { reg ->
                    Log.d(TAG, "Exited region ${reg.proximityUUID}, ${reg.major}, ${reg.minor}")
                    // if a place is still set, bypass the waiting monitoring period and create a range request now
                    if (currentPlaceRegion != null) {
                        val rangeRequest = BeaconRangeRequest(reg, false)
                        addRangeRequest(rangeRequest)
                    }
                }
            }
        })

        estimoteManager.setRangingListener { region, beacons ->
            detectedBeaconsUpdated(region, beacons)
        }
    }

    /**
     * Start monitoring all registered beacons for proximity
     */
    fun startMonitoring() {
        // Disconnecting first makes each call start from a fresh connection. The work below runs
        // in the connect callback, not before this method returns.
        estimoteManager.disconnect()
        // Disconnecting ends all ranging, so the next range request must start it again.
        currentRangedRegions.clear()
        estimoteManager.connect {
            Log.d(TAG, "Connected to Estimote manager")

            // Stop monitoring of old beacons
            currentRegionsBeingMonitored?.forEach { region ->
                estimoteManager.stopMonitoring(region)
            }

            // Record the IDs of the beacons to monitor
            val regionsToMonitor = configuration.beacons.filter { region -> region.monitor }
            regionsToMonitor.forEach { estimoteManager.startMonitoring(BeaconRegion(it.internalID, java.util.UUID.fromString(it.proximityUUID), it.major, it.minor)) }
            // The IDs are kept so the next call can stop monitoring these regions.
            currentRegionsBeingMonitored = regionsToMonitor.map { region -> region.internalID }

            // Not null here: it was assigned on the line above.
            Log.d(TAG, "Now monitoring ${currentRegionsBeingMonitored!!.size} regions")
        }
    }

    /**
     * Download and cache data about beacons
     */
    fun updateAndStart() {
        Log.d(TAG, "Attempting to update beacons")
        beaconDownloader.update { successful ->
            if (successful) {
                Log.d(TAG, "Creating beacons configuration")
                val configuration = beaconDownloader.createBeaconConfiguration()
                // On a failed download or an unreadable configuration, the previous configuration
                // stays in use and no ready broadcast is sent.
                if (configuration != null) {
                    this.configuration = configuration
                    startMonitoring()
                    // Sent right after startMonitoring returns, which can be before the Estimote
                    // connect callback has run.
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent(BROADCAST_BEACONS_READY))
                } else {
                    Log.d(TAG, "Beacon monitoring not started as configuration could not be read")
                }
            } else {
                Log.d(TAG, "Beacon data could not be retrieved")
            }
        }
    }

    fun detectedBeaconsUpdated(region: BeaconRegion?, currentDetectedBeacons: List<EstimoteBeacon>?) {
        if (currentDetectedBeacons != null && currentDetectedBeacons.size != 0) {
            // Clean up any requests that have now lasted for MAX_RANGING_TIME
            val rangeRequestsToDelete = mutableListOf<BeaconRangeRequest>()
            val beaconRegionsToDelete = mutableSetOf<BeaconRegion>()

            // Expiry is checked only when a ranging callback delivers at least one beacon. A
            // request is kept until more than 10000 ms have passed: one started 10001 ms ago is
            // dropped, one started exactly 10000 ms ago stays.
            rangeRequests.forEach { rangeRequest ->
                if (!rangeRequest.constantRanging) { // Ignore any range request that will last for all time
                    val rangingPeriod = System.currentTimeMillis() - rangeRequest.started.time
                    if (rangingPeriod > MAX_RANGING_TIME) {
                        rangeRequestsToDelete.add(rangeRequest)
                        // Collected into a set, so a region shared by several expired requests is
                        // checked only once.
                        beaconRegionsToDelete.add(rangeRequest.region)
                    }
                }
            }
            rangeRequests.removeAll(rangeRequestsToDelete)
            stopRangingForRegionsIfDeleted(beaconRegionsToDelete)

            Log.d(TAG, "Ranging returned beacons")
            val now = Date()
            var firedPlace = false
            var placeId: String? = null
            var placeRegion: BeaconRegion? = null

            currentDetectedBeacons.forEach { beacon ->
                // Check if this beacon triggers any notifications
                // TODO: check if when beacons flip between near and insta, they don't continually trigger
                val proximity = when (RegionUtils.computeProximity(beacon)) {
                    Proximity.IMMEDIATE -> BeaconNotificationDistance.IMMEDIATE
                    Proximity.NEAR -> BeaconNotificationDistance.NEAR
                    Proximity.FAR -> BeaconNotificationDistance.FAR
                    else -> BeaconNotificationDistance.ENTER
                }

                // Find notifications to trigger
                val notificationsToTrigger = configuration.notificationsTriggeredBy(
                    beacon.proximityUUID.toString(),
                    beacon.major,
                    beacon.minor,
                    now,
                    proximity
                )

                Log.d(
                    TAG,
                    "Found beacon ${beacon.proximityUUID}, ${beacon.major}, ${beacon.minor} - with distance $proximity, matching ${notificationsToTrigger.count()} notifications"
                )

                // Fire off notifications
                val notifications =
                    notificationsToTrigger.filter { nt -> !notificationTriggeredRecently(nt) }
                // The fire time is recorded before triggerNotification runs. A notification whose
                // URL fails to parse, or yields no intent, still counts as fired and is not
                // retried until its window passes.
                notifications.forEach() { nt ->
                    recordNotificationFired(nt)
                    triggerNotification(nt)
                }

                if (!firedPlace) { // Only do this for the first place that has been detected

                    // Check if we're currently in a defined place
                    val placeBundle = placeTriggeredByBeacon(
                        beacon.proximityUUID.toString(),
                        beacon.major,
                        beacon.minor
                    )
                    placeBundle?.let { place ->
                        if (placeId == null) { // Only allow a place to be nominated once, the first of our detected place
                            placeId = place.bundleId
                            placeRegion = region
                            if (currentPlaceId != placeId) {
                                // The detected place is different from the current place
                                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
                            }
                        }
                        if (!placeTriggeredRecently(place)) {
                            Log.d(TAG, "Triggering notification for place ${place.title}")

                            triggerPlace(place)
                            recordPlaceFired(place)
                            // Stops place checks for the remaining beacons in this batch.
                            // Notifications are still checked for every beacon.
                            firedPlace = true // we'll only fire off one at a time
                        }
                    }
                }
            }

            // currentPlaceId is cleared whenever no beacon in this batch maps to a place.
            // currentPlaceRegion is replaced only when a place was found, so it keeps its previous
            // value otherwise.
            val placeLost = placeId == null && currentPlaceId != null
            currentPlaceId = placeId
            if (placeId != null) {
                currentPlaceRegion = placeRegion
            }
            if (placeLost) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }
            Log.d(TAG, "Setting current place to $placeId")

            // Perform callbacks on any active ranging requests
            rangeRequests.forEach { rangeRequest ->
                rangeRequest.apply {
                    // Only requests for the region this callback reports get the beacons. Requests
                    // removed above as expired get no final callback.
                    if (this.region == region) {
                        this.requestCallback?.let { callback ->
                            callback(currentDetectedBeacons, region)
                        }
                    }
                }
            }
        } else {
            // Reached for a null or empty beacon list. If both region and currentPlaceRegion are
            // null they compare equal, so the place-changed broadcast is also sent then.
            if (region == currentPlaceRegion) {
                Log.d(TAG, "No longer in $currentPlaceId")
                currentPlaceId = null
                currentPlaceRegion = null
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }
            Log.d(TAG, "Ranging returned no beacons")
        }
    }

    /**
     * Check if the place has already been triggered
     */
    private fun placeTriggeredRecently(place: PageBundle): Boolean {
        val prefs = preferences()
        val lastTriggered = Date(prefs.getLong(placePrefKey(place),0))
        val minPlaceTriggerInterval = if (Theme.getInstance().has("modules.beacons.min_place_trigger_interval")) {
            // The theme value is in seconds and is multiplied in Int, e.g. 300 becomes 300000 ms.
            // It must stay below 2147484 s or the product wraps.
            Theme.getInstance().getInt("modules.beacons.min_place_trigger_interval") * 1000
        } else { MIN_PLACE_TRIGGER_INTERVAL }
        // A place with no stored time reads as 0 (the epoch), so it never counts as recent. With
        // no theme override the window is 120000 ms: a place fired 90 s ago is recent, one fired
        // 150 s ago is not.
        val minTimeToTrigger =  System.currentTimeMillis() - lastTriggered.time < minPlaceTriggerInterval
        return minTimeToTrigger
    }

    /**
     * Check if the notification has already been fired now
     */
    private fun notificationTriggeredRecently(notification: BeaconNotification): Boolean {
        val prefs = preferences()
        val lastTriggered = Date(prefs.getLong(notificationPrefKey(notification),0))

        val today = if (Theme.getInstance().getBoolean("modules.beacons.allow_trigger_every_5_mins")) {

            // The five-minute window is counted in whole seconds. A notification fired 299 s ago
            // is blocked; one fired 300 s ago may fire.
            val fiveMinutes = 5 * 60

            val diffInSec = (Date().time - lastTriggered.time) / 1000
            diffInSec < fiveMinutes
        } else {
            // The day is compared in the device's default time zone; Locale.US only fixes the
            // digits. A notification fired at 23:58 can fire again at 00:01. A never-fired one
            // (time 0, 1970) always differs from today.
            val ft  = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val hasBeenFiredToday = ft.format(lastTriggered) == ft.format(Date())

            if (hasBeenFiredToday) {
                Log.d(TAG, "Notification ${notification.notificationID} already fired today")
            } else {
                Log.d(TAG, "Notification ${notification.notificationID} not fired today")
            }
            hasBeenFiredToday
        }

        return today
    }

    /**
     * Register the time this notification has been fired (today)
     */
    private fun recordNotificationFired(notification: BeaconNotification) {
        val prefs = preferences()
        prefs.edit().putLong(notificationPrefKey(notification), System.currentTimeMillis()).apply()
    }

    private fun recordPlaceFired(page: PageBundle) {
        val prefs = preferences()
        prefs.edit().putLong(placePrefKey(page), System.currentTimeMillis()).apply()
    }

    /**
     * Fire a notification
     */
    private fun triggerNotification(notification: BeaconNotification) {
        Log.d(TAG, "Triggered notification ${notification.notificationID}")

        // Attempt to build intent
        val url: URI
        try {
            // URI.create throws on a malformed URL. The notification is then dropped with no log
            // entry.
            url = URI.create(notification.url)
        } catch (e: Throwable) {
            return
        }

        var intent = context.buildIntentFromUrl(url, null)
        intent ?: return

        // From Android O a notification without a channel is dropped, so it goes on the place
        // alert channel.
        val notificationBuilder = NotificationCompat.Builder(context, NotificationHelper.channelFor(context, NotificationHelper.NotificationType.PLACE_ALERT, NotificationSound.DEFAULT))
            .setSmallIcon(R.drawable.ic_place_notification)
            .setContentTitle(Theme.getInstance().getString("modules.beacons.notification_title"))
            .setContentText(notification.message)
            .setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.beep}"))

        // From API 31 a PendingIntent must state its mutability. This path uses FLAG_IMMUTABLE,
        // while older versions use FLAG_UPDATE_CURRENT to refresh extras on a matching
        // PendingIntent.
        val resultPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // set intent to immutable
            TaskStackBuilder.create(context).run {
                // Adds the back stack
                addParentStack(PlaceActivity::class.java)
                // Adds the Intent to the top of the stack
                addNextIntent(intent)
                // Gets a PendingIntent containing the entire back stack
                getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE)
            }
        } else {
            TaskStackBuilder.create(context).run {
                // Adds the back stack
                addParentStack(PlaceActivity::class.java)
                // Adds the Intent to the top of the stack
                addNextIntent(intent)
                // Gets a PendingIntent containing the entire back stack
                getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }

        notificationBuilder.setContentIntent(resultPendingIntent)

        // Rather than setContentIntent(resultPendingIntent), use setFullScreenIntent if you want the activity to fire up without the user seeing a notification

        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every beacon notification reuses id 2, so a new one replaces the last. Places use id 3,
        // so one of each can be shown at once.
        mNotifyMgr.notify(NOTIFY_NOTIFICATION_ID, notificationBuilder.build())
    }

    private fun triggerPlace(place: PageBundle) {
        Log.d(TAG, "Triggered place ${place.bundleId}")
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(LocationService.BROADCAST_PLACE_ENTERED).putExtra(LocationService.EXTRA_BEACON_ID, place.beaconId))

        val url = URI.create("wt://place/" + place.bundleId)

        var intent = context.buildIntentFromUrl(url, null)
        intent ?: return
        // Extra marking that the page was opened from a beacon notification.
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON", true)

        // From Android O a notification without a channel is dropped, so it goes on the place
        // alert channel.
        val notificationBuilder = NotificationCompat.Builder(context, NotificationHelper.channelFor(context, NotificationHelper.NotificationType.PLACE_ALERT, NotificationSound.DEFAULT))
            .setSmallIcon(R.drawable.ic_place_notification)
            .setContentTitle(Theme.getInstance().getString("modules.beacons.place_title"))
            .setContentText(String.format(Theme.getInstance().getString("modules.beacons.place_message"), place.title))
            .setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.beep}"))

        val resultPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // set intent to immutable
            TaskStackBuilder.create(context).run {
                // Adds the back stack
                addParentStack(PlaceActivity::class.java)
                // Adds the Intent to the top of the stack
                addNextIntent(intent)
                // Gets a PendingIntent containing the entire back stack
                getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE)
            }
        } else {
            TaskStackBuilder.create(context).run {
                // Adds the back stack
                addParentStack(PlaceActivity::class.java)
                // Adds the Intent to the top of the stack
                addNextIntent(intent)
                // Gets a PendingIntent containing the entire back stack
                getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }

        notificationBuilder.setContentIntent(resultPendingIntent)

        // Rather than setContentIntent(resultPendingIntent), use setFullScreenIntent if you want the activity to fire up without the user seeing a notification

        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 3 means each place notification replaces the previous one.
        mNotifyMgr.notify(NOTIFY_PLACE_ID, notificationBuilder.build())

    }

    /**
     * During a location update, LanbeTro has just found a beacon - but is the user inside
     * a place?
     *
     * Be simple for the time being and only consider the first place found to be active.
     */
    private fun placeTriggeredByBeacon(proximityUUID: String, major: Int, minor: Int): PageBundle? {

        // Only the first beacon ID matching the UUID, major and minor is used. The place is the
        // first place bundle with that beaconId, or null if none has it.
        val beaconId = configuration.beaconIdsMatching(proximityUUID, major, minor).firstOrNull() ?: return null

        // Find associated place
        return LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
            .map { bundle -> bundle as PageBundle }
            .firstOrNull { bundle -> bundle.beaconId == beaconId }
    }

    /**
     * Request ranging for the given region
     */
    fun addRangeRequest(request: BeaconRangeRequest) {
        rangeRequests.add(request)
        // Requests may repeat for the same region. Ranging starts only if the region is not listed
        // in currentRangedRegions.
        if (!currentRangedRegions.contains(request.region)) {
            estimoteManager.startRanging(request.region)
            currentRangedRegions.add(request.region)
            Log.d(TAG, "Start ranging ${request.region}")
        }
    }

    /**
     * Delete a range request
     */
    fun removeRangeRequest(request: BeaconRangeRequest) {
        // Removes one matching request. Ranging for the region stops only if no other request
        // still names it.
        rangeRequests.remove(request)
        stopRangingForRegionsIfDeleted(setOf(request.region))
    }

    /**
     * Stop any ranging of regions that have no ranging requests
     */
    private fun stopRangingForRegionsIfDeleted(potentialRegionsToStopRanging: Set<BeaconRegion>) {

        // The labelled return skips to the next region as soon as one remaining request still uses
        // it.
        potentialRegionsToStopRanging.forEach loop@{ regionToVerify ->
            rangeRequests.forEach { rangeRequest ->
                if (rangeRequest.region == regionToVerify) {
                    // This region still has a request
                    return@loop
                }
            }

            // This region no longer has any requests
            estimoteManager.stopRanging(regionToVerify)
            currentRangedRegions.remove(regionToVerify)
            Log.d(TAG, "Stop ranging $regionToVerify")
        }
    }

    /**
     * Return key for notified trigger
     */
    private fun notificationPrefKey(notification: BeaconNotification): String {
        // The prefix already ends in "_", so keys come out as "trigger_notif__<id>". Stored
        // timestamps are found by this exact string, so changing the format would make every
        // notification count as never fired.
        return "$PREF_NOTIFICATION_TRIGGER_PREFIX" + "_" + notification.notificationID
    }

    private fun placePrefKey(place: PageBundle): String {
        // Same double-underscore form as the notification key, e.g. "trigger_place__<bundleId>".
        // Changing it would make each place count as never triggered.
        return "$PREF_PLACE_TRIGGER_PREFIX" + "_" + place.bundleId
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

}
