package uk.co.lanbetro.core.wordpress

import com.android.volley.NetworkResponse
import java.text.ParseException
import java.util.Date

/**
 * X-Last-Modified takes priority; an unparseable header falls through to Last-Modified, and null
 * results when neither parses.
 */
class RequestResponse<T>(val data: T, val lastUpdated: Date?) {
    companion object {
        fun lastModifiedFrom(response: NetworkResponse?): Date? {
            return response?.headers?.get("X-Last-Modified")
                ?.let { dateFromString(it) }
                ?: response?.headers?.get("Last-Modified")
                    ?.let { dateFromString(it) }
        }

        /**
         * Tries both formatters in turn and returns null instead of throwing when neither matches.
         * The formatters are shared and not thread-safe, so Volley's threads parse one at a time.
         */
        private fun dateFromString(dateString: String): Date? = synchronized(Downloader) {
            try {
                Downloader.dateFormatter.parse(dateString)
            } catch (e: ParseException) {
                try {
                    Downloader.alternativeDateFormatter.parse(dateString)
                } catch (e: ParseException) {
                    null
                }
            }
        }
    }
}
