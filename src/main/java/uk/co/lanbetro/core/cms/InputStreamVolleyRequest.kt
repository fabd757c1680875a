package uk.co.lanbetro.core.cms

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Delivers the raw bytes of the response body, e.g. a downloaded media file.
 */
class InputStreamVolleyRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<ByteArray?>,
    errorListener: Response.ErrorListener
) : Request<ByteArray>(method, url, errorListener) {

    init {
        // Files go straight to storage, so Volley's cache would only hold a second copy.
        setShouldCache(false)
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
        return Response.success(response?.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray?) {
        listener.onResponse(response)
    }
}
