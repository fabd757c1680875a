/*
 * Builds a beacon notification rule from JSON: its trigger rules, beacon id, message, url and
 * distance. An object that lacks trigger rules is flagged through error. dateAllowed asks the
 * trigger rules, and distanceAllowed compares the rule's distance with an observed one.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class BeaconNotification {

    lateinit var notificationID: String
    var triggerRules: MutableList<BeaconTriggerRule> = mutableListOf()
    lateinit var beaconID: String
    lateinit var message: String
    lateinit var url: String
    lateinit var distance: BeaconNotificationDistance
    var error: Boolean = false

    constructor()

    constructor(json: JSONObject) : this() {
        // When setup returns false, error is true and the lateinit fields stay unset, so callers
        // should check error before reading them.
        error = !setupFromJSON(json)
    }

    fun setupFromJSON(json: JSONObject): Boolean {
        // It returns before setting any field, so a missing or null triggerRules leaves the object
        // empty.
        if (! json.has("triggerRules") || json.isNull("triggerRules")) {
            return false
        }
        var triggerRules: JSONArray;
        // A single object is wrapped in an array, so the loop handles both shapes.
        if (json.get("triggerRules") is JSONArray) {
            triggerRules = json.getJSONArray("triggerRules");
        } else {
            triggerRules = JSONArray()
            triggerRules.put(json.getJSONObject("triggerRules"))
        }
        for (i in 0 until triggerRules.length()) {
            val beaconTriggerRule = BeaconTriggerRule(triggerRules.getJSONObject(i))
            this.triggerRules.add(beaconTriggerRule)
        }
        // With org.json, a missing key makes getString throw instead of returning false.
        this.notificationID = json.getString("id")
        this.beaconID = json.getString("beaconId")
        this.message = json.getString("message")
        this.url = json.getString("url")
        this.distance = distanceFromString(json.getString("distance"))
        return true
    }

    fun dateAllowed(date: Date): Boolean {
        // With no trigger rules this returns false.
        return this.triggerRules.any { it.dateAllowed(date) }
    }

    /**
     * ENTER accepts every observed distance except EXIT, EXIT accepts only EXIT, and IMMEDIATE,
     * NEAR and FAR need an exact match.
     */
    fun distanceAllowed(otherDistance: BeaconNotificationDistance): Boolean {
        if (this.distance == BeaconNotificationDistance.EXIT && otherDistance == BeaconNotificationDistance.EXIT) {
            return true
        } else if(this.distance == BeaconNotificationDistance.ENTER && otherDistance != BeaconNotificationDistance.EXIT) {
            return true
        }
        return this.distance == otherDistance
    }

    /**
     * An unrecognised string falls back to ENTER.
     */
    private fun distanceFromString(string: String): BeaconNotificationDistance {
        return when (string) {
            "far" -> BeaconNotificationDistance.FAR
            "exit" -> BeaconNotificationDistance.EXIT
            "near" -> BeaconNotificationDistance.NEAR
            "enter" -> BeaconNotificationDistance.ENTER
            "immediate" -> BeaconNotificationDistance.IMMEDIATE
            else -> BeaconNotificationDistance.ENTER
        }
    }

}
