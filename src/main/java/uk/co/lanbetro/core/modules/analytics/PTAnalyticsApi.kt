/*
 * This specialises BaseApi for analytics. The delivery URL is overridden to the separate analytics
 * URL. logDownload debug-logs the body of each download passed to it, and prints a dash when the
 * body is null.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.Context

import trikita.log.Log

import uk.co.lanbetro.core.model.ApiListener
import uk.co.lanbetro.core.model.BaseApi
import uk.co.lanbetro.core.wordpress.Download

class PTAnalyticsApi(context: Context, appKey: String, authUrl: String, private val analyticsUrl: String, listener: ApiListener) :
        BaseApi(context, appKey, authUrl, listener) {

    override fun logDownload(download: Download) {
        Log.d("Analytics event delivery ${download.body ?: "-"}")
    }

    override fun deliveryUrl(): String {
        return analyticsUrl
    }
}
