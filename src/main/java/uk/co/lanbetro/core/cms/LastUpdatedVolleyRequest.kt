package uk.co.lanbetro.core.cms

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.util.Date
import org.json.JSONObject
import uk.co.lanbetro.core.wordpress.RequestResponse

/**
 * Asks the server when its data last changed, read from the X-Last-Modified or Last-Modified
 * header. A HEAD request without params; with params they are POSTed as the JSON body. A
 * response with neither header is delivered as a ParseError.
 */
class LastUpdatedVolleyRequest(
    url: String,
    private val token: String?,
    private val params: JSONObject?,
    private val listener: Response.Listener<Date>,
    errorListener: Response.ErrorListener
) : Request<Date>(if (params == null) Method.HEAD else Method.POST, url, errorListener) {

    init {
        setShouldCache(false)
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        token?.let {
            headers["Authorization"] = "Bearer $it"
        }
        return headers
    }

    override fun getBodyContentType(): String {
        return "application/json; charset=utf-8"
    }

    override fun getBody(): ByteArray? {
        return params?.toString()?.toByteArray(Charsets.UTF_8)
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<Date> {
        val date = RequestResponse.lastModifiedFrom(response) ?: return Response.error(ParseError(response))
        return Response.success(date, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: Date?) {
        listener.onResponse(response)
    }
}
