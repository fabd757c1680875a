/*
 * Parses two yyyy-MM-dd strings and checks whether a date falls between them, counting the whole
 * start and end days.
 */
package uk.co.lanbetro.core.modules.beacons

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BeaconDateRange (startDateString: String, endDateString: String) {

    val startDate: Date = dateFromString(startDateString)
    val endDate: Date = dateFromString(endDateString)

    /**
     * A time later on the end day is after endDate's midnight, but it still passes through the
     * same-day check.
     */
    fun dateInRange(date: Date): Boolean {
        return (startDate.before(date) || datesInSameDay(date, startDate)) &&
                (endDate.after(date) || datesInSameDay(date, endDate))
    }

    private fun dateFromString(dateString: String): Date {
        // A string that doesn't match the pattern makes parse throw, so construction fails.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString)
    }

    private fun datesInSameDay(date1: Date, date2: Date): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(date1) == sdf.format(date2)
    }

}
