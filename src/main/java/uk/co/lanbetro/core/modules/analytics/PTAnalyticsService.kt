package uk.co.lanbetro.core.modules.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.os.Build
import android.text.format.DateUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import trikita.log.Log
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.ApiListener
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

/**
 *
 * A service to manage and log analytics events.
 *
 */
class PTAnalyticsService(context: Context) : AnalyticsService {
    private val context: Context
    private val db: PTAnalyticsDatabase
    private val gson: Gson
    private val api: PTAnalyticsApi?
    private val userId: String
    private val trailCompletionManager: TrailCompletionManager
    private val recentEvents: MutableList<Map<String, String>>
    private val dateFormat: SimpleDateFormat
    private val whitelistedEventNames = listOf(
        "PageQuestion",
        "PageViewed",
        "PlaceViewed",
        "PlaceVisited",
        "Survey",
        "TrailCheckIn",
        "TrailCompleted",
        "TrailOverviewViewed",
        "TrailViewed"
    )
    private var location: Location? = null
    private var sendingEvents = false

    override fun event(event: AnalyticsEvent) {
        // Analytics disabled in the theme leaves api null, so every event is dropped here.
        if (api == null) {
            return
        }
        if (!whitelistedEventNames.contains(event.name)) {
            debug("Ignoring event " + event.name)
            return
        }
        val attributes: MutableMap<String, String> = LinkedHashMap()
        attributes[KEY_EVENT_NAME] = event.name
        attributes[KEY_DATE] = dateFormat.format(Date())
        // With an active trail, distance is measured to that trail's locations only.
        val trailId: String? = trailCompletionManager.activeTrail()
        // A distance is only recorded once a location broadcast has arrived.
        if (location != null) {
            attributes[KEY_DISTANCE] = distanceCategory(
                location,
                trailId
            ).name
        }
        if (event.bundleId != null) {
            attributes[KEY_BUNDLE_ID] = event.bundleId!!
            if (event.bundleId!!.startsWith("place-")) {
                // Both prefixes are six characters, so one substring serves both, e.g. "place-42"
                // gives "42".
                attributes[KEY_PLACE_ID] = event.bundleId!!.substring(6)
            } else if (event.bundleId!!.startsWith("trail-")) {
                attributes[KEY_TRAIL_ID] = event.bundleId!!.substring(6)
            }
        }
        if (event.customAttributes != null) {
            val customAttributes: Map<String, String> = event.customAttributes!!
            attributes.putAll(cleanBundleIds(customAttributes))
        }
        // Pruning must come before the similarity check, or yesterday's events would still
        // suppress today's.
        removeOldCachedEvents()

        // survey events are never grouped with similar earlier events
        if (event.name != "Survey" && isSimilarEventCached(attributes)) {
            debug("Similar event today, so ignoring")
        } else {
            // Events reaching here always carry a date, so they are always cached.
            cacheEvent(attributes)
            addEventToDatabase(attributes)
        }
    }

    /**
     * Drops the first six characters (the `place-` / `trail-` prefix) from place and trail id values.
     */
    private fun cleanBundleIds(map: Map<String, String>): Map<String, String> {
        val transformedMap: MutableMap<String, String> = LinkedHashMap()
        for ((key, value1) in map) {
            var value = value1
            when (key) {
                "place_id" -> value = value.drop(6)
                "trail_id" -> value = value.drop(6)
            }
            transformedMap[key] = value
        }
        return transformedMap
    }

    /**
     * Adds the event to the recent events cache if it has a date
     *
     * @param event A map object representing all parameters of the event to send
     */
    private fun cacheEvent(event: Map<String, String>) {
        if (event.containsKey(KEY_DATE)) {
            recentEvents.add(event)
        }
    }

    /**
     * Removes older events that are not of today from the cache
     */
    private fun removeOldCachedEvents() {
        // removeIf needs API 24. Below that, the cache is never pruned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recentEvents.removeIf { event: Map<String, String> ->
                val datesString = event[KEY_DATE] ?: return@removeIf false
                // Entries whose date cannot be parsed are kept.
                val date: Date = dateFormat.parse(datesString) ?: return@removeIf false
                return@removeIf !DateUtils.isToday(date.time)
            }
        }
    }

    /**
     * Check the event to be added isn't similar to one recently added
     *
     * @param event The event key => value map to check
     * @return True if a cached event has the same name, real name, bundle id and place id
     */
    private fun isSimilarEventCached(event: Map<String, String>): Boolean {
        // Keys absent from both maps compare equal (null == null), so events without those custom
        // attributes are matched on name and bundle id alone.
        return recentEvents.any { e: Map<String, String> ->
            e[KEY_EVENT_NAME] == event[KEY_EVENT_NAME] &&
                    e["REAL_EVENT_NAME"] == event["REAL_EVENT_NAME"] &&
                    e[KEY_BUNDLE_ID] == event[KEY_BUNDLE_ID] &&
                    e[KEY_PLACE_ID] == event[KEY_PLACE_ID]
        }
    }

    /**
     * Queues up an analytics event.
     * @param data A map of key-value pairs for the analytics parameters.
     */
    private fun addEventToDatabase(data: Map<String, String>) {
        db.addEvent(data)
        debug("Added event to database: $data")
        uploadWaitingEvents()
    }

    /**
     * Queues up all events that need to be sent.
     */
    private fun uploadWaitingEvents() {
        // Only one delivery is in flight at a time. Events added meanwhile stay in the database,
        // and the listener does not start another upload, so they go out with the next event or
        // the next service start.
        if (sendingEvents) {
            debug("Delaying sending events, as event send already in progress")
            return
        }

        // reset by the delivery listener once the asynchronous delivery completes
        sendingEvents = true
        val unsentEvents = db.unsentEvents()
        if (unsentEvents.isEmpty()) {
            sendingEvents = false
            debug("No events to send")
            return
        }
        val type = object : TypeToken<Map<String, String>>() {}.type
        val events: MutableList<Map<String, String>> = ArrayList()
        for (unsentEvent in unsentEvents) {
            try {
                // Rows whose JSON fails to parse are left out of this batch without stopping the
                // others.
                events.add(gson.fromJson(unsentEvent.json, type))
            } catch (e: Exception) {
                // ignore
            }
        }
        val delivery = PTAnalyticsDelivery(
            userId,
            appVersion,
            deviceOs,
            deviceModel,
            deviceVersion,
            deviceCategory,
            deviceLanguage,
            events
        )
        api?.deliver(delivery)
    }

    private val appVersion: String
        /**
         * Gets the current version name for the app, i.e. "1.1.1"
         */
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            ).versionName
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
    private val deviceModel: String
        /**
         * Gets the current device model of the device, i.e. "Pixel 3"
         */
        get() = Build.MODEL
    private val deviceVersion: String
        /**
         * Gets the current device version of the device, i.e. "10.0.1"
         */
        get() = Build.VERSION.RELEASE
    private val deviceCategory: DeviceCategory
        /**
         * Gets the general category of the device, i.e. phone, tablet
         */
        get() = if (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            DeviceCategory.TABLET
        } else {
            DeviceCategory.PHONE
        }
    private val deviceLanguage: String
        /**
         * Gets the current language of the device
         */
        get() = Localiser.currentLanguage
    private val deviceOs: String
        /**
         * Gets the current operating system of the device, i.e. "android"
         */
        get() = "android"

    companion object {
        const val PREFS = "prefs"
        const val KEY_EVENT_NAME = "event_name"
        const val KEY_DATE = "date"
        const val KEY_BUNDLE_ID = "id" // if event relates to a trail/place
        const val KEY_TRAIL_ID = "trail_id"
        const val KEY_DISTANCE = "distance"
        const val KEY_PLACE_ID = "place_id"

        /**
         * The duration in milliseconds a user id will last maximum for.
         */
        private const val MAX_USER_ID_AGE = 24 * 60 * 60 * 1000

        /**
         * Gets the status of the analytics based on the theme values.
         */
        val isEnabled: Boolean
            get() = !Theme.getInstance().getBoolean("analytics.pt_disabled")

        /**
         * Gets the current user id from the shared preferences.
         * @param context the Android context.
         * @return the user id.
         */
        fun getUserId(context: Context): String {
            val sharedPreferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val maxAge = sharedPreferences.getLong("updated", 0L)
            var userId: String
            val currentDate = Calendar.getInstance().time.time
            // A new id is made when none was ever stored or the stored one is older than
            // MAX_USER_ID_AGE, e.g. updated 25 hours ago gives 90,000,000 > 86,400,000, so the id
            // rotates. The new id and its timestamp are written together.
            if (persistUserId && (maxAge == 0L || currentDate - maxAge > MAX_USER_ID_AGE)) {
                userId = UUID.randomUUID().toString()
                sharedPreferences.edit()
                    .putLong("updated", currentDate)
                    .putString("user_id", userId)
                    .apply()
            } else {
                // This branch also runs when persistUserId is false. With no stored id, the random
                // fallback here is not saved, so it differs on every call.
                userId = sharedPreferences.getString("user_id", null)
                    ?: UUID.randomUUID().toString()
            }
            return userId
        }

        /**
         * Logs out a debug message.
         * @param message the message to log.
         */
        fun debug(message: String, exception: Exception? = null) {
            if (consoleDebug) {
                Log.d(PTAnalyticsService::class.java.simpleName, message, exception)
            }
        }

        fun updateLocations(bundles: List<LanbeTroBundle>) {
            if (!isEnabled)
                return
            // Changes go into a copy that replaces the map at the end, so readers never see a
            // half-built map.
            val map = locationBundleMap.toMutableMap()
            for (bundle in bundles) {
                if (bundle is PageBundle && bundle.isPlace) {
                    addLocation(map, bundle.bundleId, locationForPlace(bundle))
                }
            }
            for (bundle in bundles) {
                if (bundle is TrailBundle) {
                    for (placeId in bundle.getPlaceIdsWithLinkedWaypoints()) {
                        // A trail's locations are the first stored location of each linked place,
                        // looked up in the map being built, including places added in this call.
                        map[placeId]?.firstOrNull()?.let {
                            addLocation(map, bundle.bundleId, it)
                        }
                    }
                }
            }
            locationBundleMap = map
        }

        private fun locationForPlace(place: PageBundle): Location {
            // The provider name is only a label; only the coordinates are used.
            val location = Location("fake")
            location.latitude = place.latitude
            location.longitude = place.longitude
            return location
        }

        private fun addLocation(
            map: MutableMap<String, List<Location>>,
            trailId: String,
            location: Location
        ) {
            // The stored list is copied before adding, so lists already in the map are never
            // mutated.
            val locations = map[trailId]?.toMutableList() ?: mutableListOf()
            locations.add(location)
            map[trailId] = locations
        }

        /**
         * Categorises the distance between a [Location] and the nearest known location
         * of the given trail.
         *
         * @param location The user location
         * @param trailId The trail or null for all bundles
         * @return The category corresponding to the distance
         */
        fun distanceCategory(location: Location?, trailId: String?): AnalyticsDistance {
            val distance = if (location == null) {
                Double.MAX_VALUE
            } else {
                distanceFrom(location, trailId)
            }
            // For example, 4,300 m is 4.3 km and gives LESS_THAN_5KM. A null location or no known
            // locations gives Double.MAX_VALUE and so OTHER.
            val km = distance / 1000
            return if (km < 1) {
                AnalyticsDistance.LESS_THAN_1KM
            } else if (km < 5) {
                AnalyticsDistance.LESS_THAN_5KM
            } else if (km < 10) {
                AnalyticsDistance.LESS_THAN_10KM
            } else if (km < 20) {
                AnalyticsDistance.LESS_THAN_20KM
            } else if (km < 50) {
                AnalyticsDistance.LESS_THAN_50KM
            } else if (km < 100) {
                AnalyticsDistance.LESS_THAN_100KM
            } else if (km < 250) {
                AnalyticsDistance.LESS_THAN_250KM
            } else if (km < 500) {
                AnalyticsDistance.LESS_THAN_500KM
            } else if (km < 1_000) {
                AnalyticsDistance.LESS_THAN_1000KM
            } else {
                AnalyticsDistance.OTHER
            }
        }

        private fun distanceFrom(location: Location?, trailId: String?): Double {
            val locations: List<Location> =
                if (trailId == null)
                    locationBundleMap.values.flatten()
                else
                    locationBundleMap[trailId] ?: locationBundleMap.values.flatten()
            return if (locations.isNotEmpty() && location != null) {
                locations.minOf { it.distanceTo(location) }.toDouble()
            } else {
                Double.MAX_VALUE
            }
        }

        /**
         * Whether to store a regenerated user id in the shared preferences.
         *
         */
        private var persistUserId: Boolean = true

        /**
         * Whether to show the debug messages in the console.
         */
        private var consoleDebug: Boolean = true

        private var locationBundleMap: Map<String, List<Location>> =
            LinkedHashMap()
    }

    init {
        // Keeping the application context stops this long-lived service from retaining an
        // Activity.
        this.context = context.applicationContext
        debug("Initialising PTAnalyticsService")
        db = PTAnalyticsDatabase(context)
        gson = Gson()
        userId = getUserId(context)
        trailCompletionManager = TrailCompletionManager(context)
        recentEvents = mutableListOf()
        // Local time, second precision, no zone. removeOldCachedEvents parses dates back with this
        // same format, so the two must stay in step. Locale.US keeps the digits ASCII.
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val theme: Theme = Theme.getInstance()
        if (isEnabled) {
            val authUrl: String = theme.getString("modules.updater.auth_url")
            val key: String = theme.getString("modules.updater.key")
            val analyticsUrl: String = if (theme.has("modules.updater.analytics_url"))
                theme.getString("modules.updater.analytics_url")
            else
                "https://collector.example/events"
            api = PTAnalyticsApi(context, key, authUrl, analyticsUrl, object : ApiListener {
                // The flag is cleared on failure too. Nothing is deleted then, so the same rows
                // can be offered again on the next upload.
                override fun deliveryCompleted(success: Boolean) {
                    sendingEvents = false
                    if (success) {
                        db.deleteSentEvents()
                    }
                }
            })
            // Sends anything left in the database from earlier runs.
            uploadWaitingEvents()
            val localBroadcastManager = LocalBroadcastManager.getInstance(
                context
            )
            val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent == null) {
                        return
                    }
                    val latitude = intent.getDoubleExtra(LocationService.LOCATION_UPDATE_LATITUDE_EXTRA, 0.0)
                    val longitude = intent.getDoubleExtra(LocationService.LOCATION_UPDATE_LONGITUDE_EXTRA, 0.0)
                    // getDoubleExtra defaults to 0.0, so an exact 0,0 pair is treated as no fix
                    // and the previous location is kept.
                    if (latitude != 0.0 || longitude != 0.0) {
                        val location = Location("fake")
                        location.latitude = latitude
                        location.longitude = longitude
                        this@PTAnalyticsService.location = location
                    }
                }
            }
            localBroadcastManager
                .registerReceiver(
                    broadcastReceiver,
                    IntentFilter(LocationService.LOCATION_UPDATE_EVENT)
                )
        } else {
            api = null
        }
    }
}
