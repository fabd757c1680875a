package uk.co.lanbetro.core.cms

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * JsonObjectRequest that sends the token as a bearer Authorization header when there is one.
 */
class AuthorizedJsonObjectRequest(
    private val token: String?,
    method: Int,
    url: String,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap(super.getHeaders())
        token?.let {
            headers["Authorization"] = "Bearer $it"
        }
        return headers
    }
}
