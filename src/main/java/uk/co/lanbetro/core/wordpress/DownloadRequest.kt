/*
 * Adapts a Download to a Volley request whose result is the raw response bytes plus a
 * last-modified date. The method, URL, body, content type and bearer token all come from the
 * Download, except that headOnly forces HEAD. Parsed results go to onSuccess, and failures go to
 * the error listener handed to Volley.
 */
package uk.co.lanbetro.core.wordpress

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class DownloadRequest(
    private val download: Download,
    headOnly: Boolean,
    private val onSuccess: Response.Listener<RequestResponse<ByteArray?>>,
    onError: Response.ErrorListener
) : Request<RequestResponse<ByteArray?>>(
    if (headOnly) Request.Method.HEAD else download.method,
    download.url,
    onError
) {
    init {
        // Caching is off and server errors are retried, with a 10-second initial timeout and up to
        // two retries.
        setShouldCache(false)
        setShouldRetryServerErrors(true)
        retryPolicy = DefaultRetryPolicy(10000, 2, 1.0f)
    }

    override fun getBody(): ByteArray? {
        // The body is encoded as UTF-8; a null body sends none.
        return download.body?.encodeToByteArray()
    }

    override fun getBodyContentType(): String {
        // Without a content type on the Download, Volley's default is used.
        return download.contentType ?: super.getBodyContentType()
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()

        download.authToken?.let {
            // Authorization is the only header ever set, and only when a token exists.
            headers["Authorization"] = "Bearer $it"
        }

        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<RequestResponse<ByteArray?>> {

        val returnValue = response?.let {
            Response.success(
                RequestResponse(it.data, RequestResponse.lastModifiedFrom(it)),
                HttpHeaderParser.parseCacheHeaders(it)
            )
        }

        // A null response still counts as success with null data and date, so callers must check
        // both fields.
        return returnValue ?: Response.success(RequestResponse(null, null), null)

    }

    override fun deliverResponse(response: RequestResponse<ByteArray?>?) {
        onSuccess.onResponse(response)
    }
}
