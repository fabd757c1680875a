package uk.co.lanbetro.core.modules.beacons

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * An empty list of any kind places no restriction; a date must pass every non-empty list.
 */
class BeaconTriggerRule {
    private val mutableDays = ArrayList<BeaconDay>()
    /**
     * Read-only view of the backing list, so it reflects later additions.
     */
    val days: List<BeaconDay>
    get() = mutableDays

    private val mutableTimes = ArrayList<BeaconTimeRange>()
    val times: List<BeaconTimeRange>
    get() = mutableTimes

    private val mutableExcludedDates = ArrayList<BeaconDateRange>()
    val excludedDates: List<BeaconDateRange>
    get() = mutableExcludedDates

    private val mutableDates = ArrayList<BeaconDateRange>()
    val dates: List<BeaconDateRange>
    get() = mutableDates

    constructor()

    constructor(json: JSONObject) {
        setupFromJSON(json)
    }

    fun setupFromJSON(json: JSONObject) {
        // A missing or null key leaves that list as it is. Entries are appended, so a second call
        // adds to the earlier ones.
        if (json.has("days") && !json.isNull("days"))
            json.getJSONArray("days").let { array ->
                mutableDays.addAll((0 until array.length()).map { BeaconDay(array.getString(it)) })
            }

        if (json.has("times") && !json.isNull("times"))
            // Each entry is a two-element array of start and end strings.
            json.getJSONArray("times").let { array ->
                mutableTimes.addAll((0 until array.length()).map { BeaconTimeRange(array.getJSONArray(it).getString(0), array.getJSONArray(it).getString(1)) })
            }

        if (json.has("excludedDates") && !json.isNull("excludedDates"))
            json.getJSONArray("excludedDates").let { array ->
                mutableExcludedDates.addAll(array.dateRangesFromArray())
            }

        if (json.has("dates") && !json.isNull("dates"))
            json.getJSONArray("dates").let { array ->
                mutableDates.addAll(array.dateRangesFromArray())
            }
    }

    fun dateAllowed(date: Date): Boolean {
        // No day allows everything; day must be a match if specified
        if (days.isNotEmpty() && !days.any { it.dateInDay(date) }) return false

        // Any excluded dates is a fail
        if (excludedDates.any { it.dateInRange(date) }) return false

        // No date must mean 'allowed'; As long as none of them have been excluded it's okay to pass at this point
        if (dates.isNotEmpty() && !dates.any { it.dateInRange(date) }) return false

        // No times allows everything; date/time must exist within times if times exists to filter it further
        if (times.isNotEmpty() && !times.any { it.dateInRange(date) }) return false

        // It's passed every check
        return true
    }

    /**
     * Each element is a [start, end] string pair; any other shape throws a JSONException.
     */
    private fun JSONArray.dateRangesFromArray(): List<BeaconDateRange> =
            (0 until length()).map { BeaconDateRange(getJSONArray(it).getString(0), getJSONArray(it).getString(1)) }
}
