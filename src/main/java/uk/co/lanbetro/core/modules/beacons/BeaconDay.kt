/*
 * Checks a date's weekday, taken from the default calendar, against a lowercase English day name.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Calendar
import java.util.Date

class BeaconDay(val dayString: String) {

    /**
     * The comparison is exact and case-sensitive, so "Monday" or an unknown name always returns
     * false.
     */
    fun dateInDay(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        when (calendar[Calendar.DAY_OF_WEEK]) {
            Calendar.SUNDAY -> return dayString == "sunday"
            Calendar.MONDAY -> return dayString == "monday"
            Calendar.TUESDAY -> return dayString == "tuesday"
            Calendar.WEDNESDAY -> return dayString == "wednesday"
            Calendar.THURSDAY -> return dayString == "thursday"
            Calendar.FRIDAY -> return dayString == "friday"
            Calendar.SATURDAY -> return dayString == "saturday"
        }
        return false
    }

}
