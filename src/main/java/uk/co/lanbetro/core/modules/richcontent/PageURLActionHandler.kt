/*
 * Handles in-page "wt" action links, currently only toggling a favourite, and pushes the resulting
 * favourite label and icon to the page through JavaScript. Favourite state comes from the bundle
 * database, so both public methods return false when there is no page or no database instance.
 * toggleFavourite flips membership and then refreshes the button through updateFavouriteStatus.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject

import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle

object PageURLActionHandler {

    fun updateFavouriteStatus(
        webView: WebView,
        pageBundle: PageBundle?
    ): Boolean {
        if (pageBundle == null) return false
        val db = BundleDatabase.getInstance() ?: return false
        // Membership is found by scanning all favourites for this bundle id.
        val added = db.queryAllFavourites().any {
            it.id == pageBundle.bundleId
        }
        // The label and icon show the action a tap will perform. If localisation is missing, the
        // plain words "Remove" or "Add" are used.
        val (statusText, iconPath) = if (added) {
            (Localiser.stringForIdentifier(
                "FavouriteRemove"
            ) ?: "Remove") to "file:///android_asset/webview_extras/images/favourite_remove.png"
        } else {
            (Localiser.stringForIdentifier(
                "FavouriteAdd"
            ) ?: "Add") to "file:///android_asset/webview_extras/images/favourite_add.png"
        }
        // JSONObject.quote turns both values into quoted string literals, so quotes in localised
        // text keep the JavaScript call well formed.
        webView.evaluateJavascript(
            "updateFavouriteStatus(${JSONObject.quote(statusText)}, ${JSONObject.quote(iconPath)})",
            null
        )
        return true
    }

    fun handle(
        webView: WebView,
        url: String,
        pageBundle: PageBundle?
    ): Boolean {
        // Returning false tells the caller the URL was not handled here.
        if (pageBundle == null) return false
        val uri = Uri.parse(url)
        if (uri.scheme != "wt") return false

        return when (uri.host) {
            "action-toggle-favourite" -> toggleFavourite(webView, pageBundle)

            else -> false
        }
    }

    private fun toggleFavourite(
        webView: WebView,
        pageBundle: PageBundle
    ): Boolean {
        val db = BundleDatabase.getInstance() ?: return false
        val added = db.queryAllFavourites().any {
            it.id == pageBundle.bundleId
        }
        if (added) {
            db.removeFavourite(pageBundle.bundleId)
        } else {
            db.addFavourite(pageBundle.bundleId)
        }
        updateFavouriteStatus(webView, pageBundle)
        return true
    }

}
