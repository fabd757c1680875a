/*
 * Holds a list of beacons and a list of notifications parsed from one JSON object, can restore it
 * from a cached file or save it there, and answers which notifications a sighted beacon triggers.
 * setupFromJSON replaces both lists; the file-based methods wrap it, and the file is written only
 * when parsing reports no notification errors. notificationsTriggeredBy first finds the matching
 * beacon IDs, then filters notifications by ID, date and distance.
 */
package uk.co.lanbetro.core.modules.beacons

import android.content.Context
import java.io.File
import java.util.Date
import org.json.JSONObject

class BeaconsConfiguration {
    var beacons: MutableList<Beacon> = ArrayList<Beacon>()
    var notifications: MutableList<BeaconNotification> = ArrayList<BeaconNotification>()

    fun setupFromSavedJSON(context: Context): Boolean {
        pathForSavedJSON(context).let {
            if (it.exists())
                // Returns false when the file is absent; read or JSON parse failures surface as
                // exceptions.
                return setupFromJSON(JSONObject(it.readText()))
        }
        return false
    }

    fun setupAndSaveFromJSON(context: Context, json: JSONObject): Boolean {
        if (setupFromJSON(json)) {
            // Saves the raw input so a later setupFromSavedJSON parses exactly the same data.
            pathForSavedJSON(context).writeText(json.toString())
            return true
        }
        return false
    }

    fun setupFromJSON(json: JSONObject): Boolean {
        // Both keys must be present and non-null, otherwise both lists are left untouched and
        // false is returned.
        if (json.has("beacons") && !json.isNull("beacons") &&
                json.has("notifications") && !json.isNull("notifications")) {
            json.getJSONArray("beacons").let { array ->
                beacons.run {
                    clear()
                    addAll((0 until array.length()).map { beaconFromJSON(array.getJSONObject(it)) })
                }
            }

            json.getJSONArray("notifications").let { array ->
                notifications.run {
                    clear()
                    addAll((0 until array.length()).map { BeaconNotification(array.getJSONObject(it)) })
                }
            }

            // Both lists have already been replaced by this point, even when a notification error
            // makes this return false; notifications with errors are dropped from the list.
            val noErrors = notifications.none { it.error }
            notifications.removeAll { it.error }
            return noErrors
        }
        return false
    }

    fun notificationsTriggeredBy(proximityUUID: String, major: Int, minor: Int, date: Date, distance: BeaconNotificationDistance) =
            beaconIdsMatching(proximityUUID, major, minor).let { ids ->
                notifications.filter { ids.contains(it.beaconID)
                        && it.dateAllowed(date)
                        && it.distanceAllowed(distance) }
            }

    fun beaconIdsMatching(proximityUUID: String, major: Int, minor: Int) =
            beacons.filter { it.isMatch(proximityUUID, major, minor) }
                    .sortedByDescending { (if (it.hasMajor()) 2 else 0) + (if (it.hasMinor()) 1 else 0) }
                    .map { it.internalID }

    fun beaconFromJSON(json: JSONObject): Beacon {
        val beaconId = json.getString("id")
        val proximityUuid = json.getString("proximityUuid")
        val beacon = Beacon(beaconId, proximityUuid)

        // A value of -1 is treated like a missing key and leaves major unset.
        if (json.has("major") && !json.isNull("major") && json.getInt("major") != -1)
            beacon.major = json.getInt("major")

        if (json.has("minor") && !json.isNull("minor") && json.getInt("minor") != -1)
            beacon.minor = json.getInt("minor")

        beacon.monitor = json.getBoolean("monitor")

        return beacon
    }

    private fun pathForSavedJSON(context: Context) = File(context.cacheDir, "beacons.json")
}
