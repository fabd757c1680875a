/*
 * Checks whether a date's local clock time, as minutes since midnight, lies in an inclusive window
 * given by two "H:MM" strings.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Calendar
import java.util.Date

class BeaconTimeRange(val startTimeString: String, val endTimeString: String) {

    fun dateInRange(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val startTime = startTimeString.split(":")[0].toInt() * 60 + startTimeString.split(":")[1].toInt()
        val endTime = endTimeString.split(":")[0].toInt() * 60 + endTimeString.split(":")[1].toInt()
        // For example, "09:00".."17:30" gives 540..1050; a start later than the end gives an empty
        // range.
        return time in startTime..endTime
    }
}
