/*
 * Tells whether a page bundle has any audio content item, either from a loaded bundle or by
 * looking the bundle up by id.
 */
package uk.co.lanbetro.core.model

import android.content.Context

object PlaceHelper {
    fun isPlaceContainsAudio(place: PageBundle): Boolean {
        // A null content list counts as having no audio.
        val contentItems = place.contentItems ?: return false
        for (contentItem in contentItems) {
            if (contentItem.type == ContentType.AUDIO) {
                return true
            }
        }

        return false
    }

    fun isPlaceContainsAudio(context: Context, placeId: String): Boolean {
        // Looks the id up as a "place" bundle in the "PageBundles" container.
        val place = LanbeTroBundleManager.getBundle(
            context, placeId, "PageBundles", "place",
            PageBundle::class.java)
        // getBundle yields null when the bundle is missing, and then the answer is false.
        if (null != place) {
            return isPlaceContainsAudio(place)
        }

        return false
    }
}
