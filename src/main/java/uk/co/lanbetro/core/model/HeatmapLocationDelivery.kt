/*
 * A location sample whose millisecond time is formatted once, in init, as a UTC timestamp string.
 */
package uk.co.lanbetro.core.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HeatmapLocationDelivery(
    time: Long,
    val lng: Double,
    val lat: Double
) {
    val date: String

    init {
        var df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Setting the formatter to UTC makes the literal 'Z' correct. For example, time 0 becomes
        // 1970-01-01T00:00:00Z.
        df.timeZone = TimeZone.getTimeZone("UTC")

        date = df.format(Date(time))
    }
}
