/*
 * Sends one object as JSON to a URL that the subclass supplies. If no token is held yet, it first
 * posts the app key to authUrl. deliver stores the object, and the auth response handler saves the
 * token and calls post, so later deliveries reuse that token. All results arrive through
 * onDownloadsCompleted and are reported to the ApiListener.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.co.lanbetro.core.cms.AuthResult
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener

abstract class BaseApi(
    context: Context,
    private val appKey: String,
    private val authUrl: String,
    val listener: ApiListener,
): OnDownloadsCompleteListener {
    abstract fun deliveryUrl(): String
    private val downloader = Downloader(context, this, false)
    /**
     * Only the latest object is kept, so a second deliver made before the token arrives replaces
     * the first.
     */
    private var delivery: Any? = null
    private var token: String? = null

    fun deliver(delivery: Any?) {
        this.delivery = delivery

        if (this.token != null) {
            post()
        } else {
            authorise()
        }
    }

    private fun authorise() {
        val download = Download(
            authUrl,
            null,
            null,
            false,
            1,
            contentType = "application/json; charset=utf-8",
            body = "{\"key\":\"" + appKey + "\"}"
        )
        downloader.addDownload(download)
        downloader.startDownloads()
    }

    private fun post() {
        val token = this.token ?: return
        val delivery = this.delivery ?: return
        val params = Gson().toJson(delivery)
        val download = Download(
            deliveryUrl(),
            null,
            null,
            false,
            1,
            "application/json; charset=utf-8",
            token,
            params
        )
        logDownload(download)
        downloader.addDownload(download)
        downloader.startDownloads()
    }

    open fun logDownload(download: Download) {
        // Hook this if you want to log the Download
    }

    /**
     * Responses are matched by URL. A successful auth response stores the token and calls post,
     * and a successful delivery reports true. Any failed download reports false, including a
     * failed auth request. An auth body that fails to decode reports nothing.
     */
    override fun onDownloadsCompleted(downloads: List<Download>) {
        for (download in downloads) {
            if (download.success) {
                if (download.url == authUrl) {
                    val type = object : TypeToken<AuthResult>() {}.type
                    val result = download.decode<AuthResult>(type)
                    result?.let {
                        token = it.token
                        post()
                    }
                } else if (download.url == deliveryUrl()) {
                    listener.deliveryCompleted(true)
                }
            } else {
                listener.deliveryCompleted(false)
            }
        }
    }
}
