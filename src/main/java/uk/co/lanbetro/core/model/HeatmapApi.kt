/*
 * Makes BaseApi deliver to the heatmap URL supplied when the object is constructed.
 */
package uk.co.lanbetro.core.model

import android.content.Context

class HeatmapApi(context: Context, appKey: String, authUrl: String, private val heatmapUrl: String, listener: ApiListener): BaseApi(context, appKey, authUrl, listener) {
    override fun deliveryUrl(): String {
        return heatmapUrl
    }
}
