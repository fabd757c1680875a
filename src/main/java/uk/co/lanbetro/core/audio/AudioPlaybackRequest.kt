/*
 * Carries one audio track chosen from a page bundle to playback code, either built from the
 * bundle's content items or read back from an Android Bundle. forPlaceFirstAudio picks the first
 * audio item that has data and passes it to forPlace, which derives the file path, link, image and
 * title. toBundle and fromBundle use the same six key constants, so a request written and then
 * read back comes out equal.
 */
package uk.co.lanbetro.core.audio

import android.os.Bundle
import java.io.File
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle

data class AudioPlaybackRequest(
    val path: String,
    val title: String,
    val bundleId: String,
    val contentId: String,
    val linkUrl: String,
    val imageUrl: String?,
) {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(BUNDLE_ID, bundleId)
        bundle.putString(PATH, path)
        bundle.putString(CONTENT_ID, contentId)
        bundle.putString(IMAGE_URL, imageUrl)
        bundle.putString(LINK_URL, linkUrl)
        bundle.putString(TITLE, title)
        return bundle
    }

    companion object {
        fun isPlaceHasAudio(place: PageBundle): Boolean {
            // Uses the same audio-with-data test as forPlaceFirstAudio; a null content list gives
            // false.
            return place.contentItems?.any { it.type == ContentType.AUDIO && it.data.isNotEmpty() } == true
        }

        fun forPlaceFirstAudio(place: PageBundle): AudioPlaybackRequest? {
            val firstAudio =
                place.contentItems.firstOrNull { it.type == ContentType.AUDIO && it.data.isNotEmpty() }
                    ?: return null
            return forPlace(place, firstAudio)
        }

        /**
         * Only the item's first data entry is used, so the item must have non-empty data or
         * data[0] throws. For example, bundle content path "/b" and data[0] "a.mp3" give path
         * "/b/audio/a.mp3" and contentId "audio/a.mp3".
         */
        fun forPlace(place: PageBundle, contentItem: ContentItem): AudioPlaybackRequest {
            val audio = File(
                place.pathToBundleContent,
                "audio/" + contentItem.data[0],
            ).absolutePath
            val linkUrl = "wt://place/" + place.bundleId
            val firstImage =
                place.contentItems.firstOrNull { it.type == ContentType.IMAGE && it.data.isNotEmpty() }
            // Joined as a string with "/" rather than through File; stays null when no image item
            // has data.
            val imageUrl = firstImage?.let { "${place.pathToBundleContent}/images/" + firstImage.data[0] }
            val caption: String? = contentItem.caption
            // A null or empty caption falls back to the page title.
            val title: String = if (caption.isNullOrEmpty()) place.title else caption
            return AudioPlaybackRequest(
                audio,
                title,
                place.bundleId,
                "audio/" + contentItem.data[0],
                linkUrl,
                imageUrl
            )
        }

        /**
         * The image URL is the only optional key; if any other key is missing, the result is null.
         */
        fun fromBundle(bundle: Bundle?): AudioPlaybackRequest? {
            if (bundle == null) return null
            val bundleId = bundle.getString(BUNDLE_ID) ?: return null
            val path = bundle.getString(PATH) ?: return null
            val contentId = bundle.getString(CONTENT_ID) ?: return null
            val imageUrl = bundle.getString(IMAGE_URL)
            val linkUrl = bundle.getString(LINK_URL) ?: return null
            val title = bundle.getString(TITLE) ?: return null
            return AudioPlaybackRequest(path, title, bundleId, contentId, linkUrl, imageUrl)
        }

        const val BUNDLE_ID = "uk.co.lanbetro.core.audio.BUNDLE_ID"
        const val PATH = "uk.co.lanbetro.core.audio.PATH"
        const val CONTENT_ID = "uk.co.lanbetro.core.audio.CONTENT_ID"
        const val LINK_URL = "uk.co.lanbetro.core.audio.LINK_URL"
        const val IMAGE_URL = "uk.co.lanbetro.core.audio.IMAGE_URL"
        const val TITLE = "uk.co.lanbetro.core.audio.TITLE"
    }
}
