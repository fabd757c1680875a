/*
 * Collects device locations inside a configured circular area, saves them as JSON in shared
 * preferences, and sends the saved batch to a heatmap endpoint through HeatmapApi. The constructor
 * builds the API client and reads the centre and radius from the theme. It then restores the saved
 * cache and tries to deliver it straight away. Each accepted locationUpdate adds a sample to the
 * cache, saves it and resends the whole cache. The delivery callback empties and re-saves the
 * cache only on success, so a failed batch is kept and retried with the next accepted update or
 * the next construction.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.theme.Theme

class HeatmapManager(context: Context) {
    private val context = context.applicationContext
    /**
     * Loaded once here; the id that is actually sent is read from it at each delivery.
     */
    private var deviceId: HeatMapDeviceId = HeatMapDeviceId.load(context)

    private var centreLocation: Location? = null
    private var centreLocationRadius: Int? = null

    /**
     * Holds undelivered samples in the order they were added, and is written to the locations
     * preference after every change so it survives restarts.
     */
    private var locationCache: MutableList<HeatmapLocation> = mutableListOf()

    private val api: HeatmapApi
    /**
     * Time in milliseconds of the last sample that passed the throttle; null means the next update
     * is accepted.
     */
    private var lastLocationTime: Long? = null

    companion object {
        private const val prefs = "HeatMapPrefs"
        private const val enabledPref = "enabled"
        private const val locationsPref = "locations"

        /**
         * Minimum gap between accepted samples in milliseconds, since it is compared against
         * Date().time differences: 300000 ms is five minutes.
         */
        private const val minTimeDiff = 300000L

        fun setEnabled(context: Context, value: Boolean) {
            // Does nothing when the app config turns the module off, so a user choice is stored
            // only where the feature exists.
            if (!Theme.getInstance().getBoolean("modules.heatmap.enabled")) {
                Log.i("HeatmapAPI: Heatmap not enabled in app.json")
                return
            }
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(enabledPref, value)
                .apply()
        }

        fun isEnabled(context: Context) : Boolean {
            // A stored user choice wins; when none is stored, the app config default applies.
            if (context.getSharedPreferences(prefs, Context.MODE_PRIVATE).contains(enabledPref)) {
                return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(enabledPref, false)
            } else {
                return Theme.getInstance().getBoolean("modules.heatmap.enabled")
            }
        }

        private const val tag = "HeatmapManager"
    }

    init {
        val theme = Theme.getInstance()

        val authUrl = theme.getString("modules.updater.auth_url")

        val apiKey = theme.getString("modules.updater.key")
        val deliverUrl = theme.getString("modules.updater.heatmap_url")

        // Built before loadCachedLocations runs, because that call may deliver through api at
        // once.
        api = HeatmapApi(
            context = context,
            appKey = apiKey,
            authUrl = authUrl,
            heatmapUrl = deliverUrl,
            listener = object : ApiListener {
                override fun deliveryCompleted(success: Boolean) {
                    if (success) {
                        Log.d("HeatmapAPI: Delivery attempt successful")
                        // Clear the cache on HeatMap delivery success
                        locationCache.clear()
                        // Saves the emptied cache so the delivered samples are not reloaded and
                        // resent on the next start.
                        saveCachedLocation()
                    } else {
                        Log.d("HeatmapAPI: Delivery attempt failed")
                    }
                }
            }
        )

        // All three keys must exist; otherwise centreLocation stays null and locationUpdate drops
        // every sample.
        if (theme.has("modules.heatmap.centre_latitude") && theme.has("modules.heatmap.centre_longitude") && theme.has("modules.heatmap.radius")) {
            val latitude = theme.getDouble("modules.heatmap.centre_latitude")
            val longitude = theme.getDouble("modules.heatmap.centre_longitude")
            val radius = theme.getInt("modules.heatmap.radius")

            centreLocation = Location("fake")
            centreLocation?.latitude = latitude
            centreLocation?.longitude = longitude
            centreLocationRadius = radius
        }

        loadCachedLocations()
    }

    /**
     * Takes longitude first, then latitude. Example: updates at 0, 200000 and 300000 ms keep only
     * the ones at 0 and 300000, and of those only the ones inside the radius are cached.
     */
    fun locationUpdate(longitude: Double, latitude: Double) {
        if (!isEnabled(context)) return

        val centreLocation = centreLocation ?: return
        val radius = centreLocationRadius ?: return

        // Simple implementation: only allow a location update every time period
        val timeNow = Date().time
        if (this.lastLocationTime == null || timeNow - this.lastLocationTime!! >= minTimeDiff) {
            val location = Location("fake")
            location.latitude = latitude
            location.longitude = longitude
            // Set before the distance test, so a sample outside the area also starts a new waiting
            // period.
            this.lastLocationTime = timeNow

            val distance = location.distanceTo(centreLocation)
            // distanceTo returns metres, so radius is compared as metres; a point exactly on the
            // edge is left out.
            if (distance < radius) {
                // Device ID is added at delivery time, we just want the date and the
                // geo coordinates
                Log.i(tag, "Adding location to heatmap cache")
                this.locationCache.add(HeatmapLocation(
                    date = timeNow,
                    lng = longitude,
                    lat = latitude
                ))
                saveCachedLocation()
                // Sends the whole cache, including earlier samples whose delivery failed.
                tryDeliverLocations()
            }
        }
    }

    private fun tryDeliverLocations() {
        if (this.locationCache.isEmpty()) {
            return
        }
        Log.d("HeatmapAPI: Attempting to deliver ${this.locationCache.size} locations")

        val deviceId = this.deviceId.getDeviceId(context)
        // Copies each cached sample into the delivery form in the same order, with date passed as
        // time.
        val locations: MutableList<HeatmapLocationDelivery> = MutableList(this.locationCache.size) { i ->
            val location = this.locationCache[i]
            HeatmapLocationDelivery(
                time = location.date,
                lng = location.lng,
                lat = location.lat
            )
        }
        val delivery = HeatmapDelivery(
            deviceId = deviceId,
            locations = locations
        )

        api.deliver(delivery)
    }

    private fun loadCachedLocations() {
        val preferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val locationsString = preferences.getString(locationsPref, null)
        if (locationsString != null) {
            val gson = Gson()

            val locationsType = object : TypeToken<List<HeatmapLocation>>() {}.type
            try {
                // If parsing fails, the cache keeps its empty starting list.
                this.locationCache = gson.fromJson<List<HeatmapLocation>>(locationsString, locationsType)
                    .toMutableList()
            } catch (ignored: Exception) {
                // Already set to initial value
            }
        }

        // Restores the throttle from the newest saved sample, so a restart within minTimeDiff of
        // it adds no early sample, then retries sending the saved samples.
        if (locationCache.size > 0) {
            val lastLocation = locationCache.lastOrNull()
            this.lastLocationTime = lastLocation?.date

            tryDeliverLocations()
        }
    }

    private fun saveCachedLocation() {
        val gson = Gson()
        val locationsString = gson.toJson(this.locationCache)

        context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
            .edit()
            .putString(locationsPref, locationsString)
            .apply()
    }
}
