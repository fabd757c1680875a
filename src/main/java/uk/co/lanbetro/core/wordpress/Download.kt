/*
 * Describes one HTTP download and carries its outcome. Downloader reads the request fields and
 * sets success, updated, error and lastUpdated. Callers then read the saved file as text or decode
 * it as JSON with Gson.
 */
package uk.co.lanbetro.core.wordpress

import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.Date

class Download(
    val url: String,
    destinationValue: File?,
    var lastUpdated: Date?,
    val testHeadFirst: Boolean,
    val method: Int = Request.Method.GET,
    val contentType: String? = null,
    val authToken: String? = null,
    val body: String? = null
) {
    /**
     * Without a destination, a temp file is created when the object is built; File.createTempFile
     * can throw IOException here.
     */
    val destination = destinationValue ?: File.createTempFile("tmp", null)
    var success = false
    var error: Exception? = null
    var updated = false

    /**
     * Any read failure returns null. By default the file is deleted after a successful read, so a
     * second call returns null.
     */
    fun contents(delete: Boolean = true): String? {
        return try {
            val text = destination.readText(Charset.defaultCharset())
            if (delete) {
                deleteFile()
            }
            text
        } catch (ex: Exception) {
            null
        }
    }

    fun deleteFile() {
        destination.delete()
    }

    /**
     * The file is deleted by default before parsing, so malformed JSON returns null and leaves
     * nothing to retry.
     */
    fun <T> decode(typeToken: Type, delete: Boolean = true): T? {
        val body = contents(delete) ?: return null

        val gson = Gson()
        return try {
            gson.fromJson(body, typeToken)
        } catch (ex: JsonSyntaxException) {
            null
        }
    }

}
