/*
 * Models one item in a bundle body and renders it as an HTML snippet. The companion factories
 * build items from page JSON, from an image URL or from raw HTML. fromJson maps the "type" string
 * to a BodyItemType and runs text through Localiser. Media types wrap each URL in a
 * DownloadableAsset whose local filename comes from filenameFromUrlString. toHtml then writes
 * markup that points at each asset's relativePath under images/, audio/, video/ or documents/.
 * Theme singleton settings choose the audio player markup and whether filenames are SHA-1 based.
 */
package uk.co.lanbetro.core.cms

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONObject

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * Describes an item of data within the body of a bundle. An item could describe photo filter,
 * an image, an audio file, a 2-image fader or text.
 */
class BundleBodyItem(
    val type: BodyItemType,
    val data: String,
    val assets: List<DownloadableAsset>,
    val caption: String?,
    val altText: String?,
    val info: MutableMap<String, String> = mutableMapOf(),
    var gpsLock: Boolean = false
) {
    /**
     * Builds the capt and alt attributes for one gallery image, escaping apostrophes. For example,
     * a caption of "Bob's hat" with no altText gives "capt='Bob&apos;s hat' alt='Bob&#39;s hat'".
     */
    fun additionalAttributes(asset: DownloadableAsset): String {
        val captionText = if (asset.caption == null) {
            ""
        } else {
            val captionSanitised = asset.caption.replace("'", "&apos;")
            "capt='$captionSanitised'"
        }

        // When the asset has no altText, its caption is also used as the alt text.
        val altText = asset.altText ?: asset.caption
        val altTextText = if (altText == null) {
            ""
        } else {
            val altTextSanitised = altText.replace("'", "&#39;")
            "alt='$altTextSanitised'"
        }

        // The join always inserts a space, so an asset with neither text yields " ", and an asset
        // with only one text gets a leading or trailing space.
        val additionalAttributes = listOf(captionText, altTextText).joinToString(" ")
        return additionalAttributes
    }

    /** Converts this item to an html snippet
     */
    fun toHtml(bundleId: String?): String? {
        // Items without assets yield null here, except FILTER. That covers HTML, YOUTUBE, COLLAPSE and
        // unsupported items built by fromJson. IMAGE also reaches the else branch and yields null.
        if (assets.isEmpty() && type != BodyItemType.FILTER) {
            return null
        }

        val html = when (type) {
            BodyItemType.GALLERY -> {
                // Each gallery asset becomes a list item whose link and img both point at the same
                // file under images/, and the pieces are joined with newlines.
                val imgs = mutableListOf<String>("<div class='gallery-slider'><ul>")
                for (asset in assets) {
                    val additionalAttributes = additionalAttributes(asset)
                    imgs.add("<li><a href='images/${asset.relativePath}'><img $additionalAttributes src='images/${asset.relativePath}'></a></li>")
                }
                imgs.add("</ul></div>")
                imgs.joinToString("\n")
            }
            BodyItemType.AUDIO -> {
                val captionText = caption ?: ""
                // The theme flag selects the custom player markup. Version 2 markup is used only
                // when the version key exists and equals 2, and the key is checked with has before
                // getInt reads it. Any other version falls through to the nxaudio markup.
                if (Theme.getInstance().getBoolean("modules.page.nxaudioplayer")) {
                    if (Theme.getInstance().has("modules.nxaudioplayer.version") && Theme.getInstance().getInt("modules.nxaudioplayer.version") == 2 ) {
                        """<div class="audioplayer-v2" data-file='audio/%s' data-bundle='%s'>
  <div class="audioplayer-v2-button">
  </div>
  <div class="audioplayer-v2-right">
    <div class="audioplayer-v2-spacer">&nbsp;</div>
    <input type="range" min="1" max="100" value="50" class="audioplayer-v2-seekbar" />
    <div class="audioplayer-v2-spacer">&nbsp;</div>
    <div class="audioplayer-v2-time">
      <span class="audioplayer-v2-elapsed">0:00</span>
      <span class="audioplayer-v2-duration"></span>
    </div>
  </div>
</div>
<div class="audioplayer-v2-caption">%s</div>""".format(assets[0].relativePath, bundleId, captionText)
                    } else {
                        // The %s placeholders take the first asset's path, the bundle id and the
                        // caption. A null bundleId is formatted as the text "null".
                        String.format(
                            "<div class='nxaudio' file='audio/%s' bundle='%s'><div class='nxa-play-pause'></div><div class='nxa-track-title-container'><div class='nxa-track-title'>%s</div><div class='nxa-time-remaining'></div></div><div class='nxa-fullscreen'></div></div>",
                            assets[0].relativePath,
                            bundleId,
                            captionText
                        )
                    }
                } else {
                    // Without the theme flag, a plain audio element with controls is emitted, and
                    // the caption text follows it as is.
                    String.format(
                        "<div class='app-audio'><audio src='audio/%s' controls></audio>%s</div>",
                        assets[0].relativePath,
                        captionText
                    )
                }
            }
            BodyItemType.VIDEO -> {
                // Only the first asset's caption feeds the alt attribute, with apostrophes
                // escaped. The item's own caption and altText are not used for video.
                val altTxt = if (assets[0].caption == null) "" else "alt='%s'".format(assets[0].caption?.replace("'", "&apos;"))
                String.format(
                    "<div class='app-video'><video src='video/%s' %s controls></video></div>",
                    assets[0].relativePath,
                    altTxt
                )
            }
            // No string in typeFromString maps to DOCUMENT, so this branch runs only for items
            // built with the constructor. The link text is the caption, and data is shown after a
            // dash.
            BodyItemType.DOCUMENT -> {
                String.format(
                    "<div class='app-document'><a href='documents/%s'>%s</a> - %s</div>",
                    assets[0].relativePath,
                    caption ?: "",
                    data
                )
            }
            BodyItemType.FADER -> {
                // FADER needs two assets, before then after, as fromJson supplies them. With only
                // one asset, assets[1] throws IndexOutOfBoundsException.
                val preAsset = assets[0]
                val postAsset = assets[1]
                val captionText = if (caption != null) {
                    String.format(
                        "<div class='fader-caption'>%s</div>",
                        caption
                    )
                } else {
                    ""
                }

                // Only the before image gets an alt attribute. The caption div is appended after
                // the images only when a caption exists.
                String.format(
                    "<div class='two-image-fader'><div class='fader-images'><img src='images/%s' alt='%s'><img src='images/%s'></div>%s</div>",
                    preAsset.relativePath,
                    altText?.replace("'", "&#39;") ?: "",
                    postAsset.relativePath,
                    captionText
                )
            }
            BodyItemType.FILTER -> {
                String.format(
                    "<button class='photo-filter-button'><a href='wt://souvenir/%s/%s'>%s</a></button>",
                    bundleId ?: "",
                    this.data,
                    caption ?: "(null)"
                )
            }
            else -> null
        }
        return html
    }

    companion object {
        /**
         * Uses the TopGalleryImage content type and keeps the URL in data. Width and height go
         * into info only when both are given. disableCaption drops the caption but keeps altText.
         */
        fun fromImage(urlString: String, altText: String?, width: Int? = null, height: Int? = null, disableCaption: Boolean = false): BundleBodyItem {
            val img = DownloadableAsset(filenameFromUrlString(urlString), urlString, DownloadableAsset.ContentType.TopGalleryImage)
            val info = mutableMapOf<String, String>()
            if (width != null && height != null) {
                info["width"] = width.toString()
                info["height"] = height.toString()
            }

            return BundleBodyItem(
                type = BodyItemType.IMAGE,
                data = urlString,
                assets = listOf(img),
                caption = if (disableCaption) null else altText,
                altText = altText,
                info = info,
                gpsLock = false
            )
        }

        /**
         * An HTML item has no assets, so toHtml returns null for it, and its markup stays in data
         * for other code to use.
         */
        fun fromHTML(html: String): BundleBodyItem {
            return BundleBodyItem(
                type = BodyItemType.HTML,
                data = html,
                assets = emptyList(),
                caption = null,
                altText = null,
                info = mutableMapOf(),
                gpsLock = false
            )
        }

        fun fromJson(itemBodyData: JSONObject): BundleBodyItem {
            // getString throws JSONException when "data" or "type" is absent. Data is translated
            // before the type is known, but HTML, COLLAPSE, YOUTUBE and the else branch use the
            // untranslated data.
            val data = itemBodyData.getString("data")
            val translatedData = Localiser.translate(data)
            val type = typeFromString(itemBodyData.getString("type"))
            return when (type) {
                BodyItemType.IMAGE -> {
                    // Media types keep the translated URL only inside the asset and leave data
                    // empty.
                    val asset = DownloadableAsset(filenameFromUrlString(translatedData), translatedData, DownloadableAsset.ContentType.Image)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = captionFromJSON(itemBodyData),
                        altText = altTextFromJSON(itemBodyData),
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.AUDIO -> {
                    val asset = DownloadableAsset(filenameFromUrlString(translatedData), translatedData, DownloadableAsset.ContentType.Audio)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = captionFromJSON(itemBodyData),
                        altText = altTextFromJSON(itemBodyData),
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.VIDEO -> {
                    val asset = DownloadableAsset(filenameFromUrlString(translatedData), translatedData, DownloadableAsset.ContentType.Video)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = captionFromJSON(itemBodyData),
                        altText = altTextFromJSON(itemBodyData),
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.FADER -> {
                    // For a fader, the translated data must itself be a JSON object with "before"
                    // and "after" URLs, such as {"before":"a.jpg","after":"a_fade.jpg"}; otherwise
                    // a JSONException is thrown.
                    val dataJSON = JSONObject(translatedData)
                    val preImageUrl = dataJSON.getString("before")
                    val preImage = DownloadableAsset(
                        filenameFromUrlString(preImageUrl),
                        preImageUrl,
                        DownloadableAsset.ContentType.Image
                    )
                    val fadeImageUrl = dataJSON.getString("after")
                    val fadeImage = DownloadableAsset(
                        filenameFromUrlString(fadeImageUrl),
                        fadeImageUrl,
                        DownloadableAsset.ContentType.Image
                    )
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(preImage, fadeImage),
                        caption = captionFromJSON(itemBodyData),
                        altText = altTextFromJSON(itemBodyData),
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.YOUTUBE -> {
                    // The video id is the text after the last "=", so "watch?v=abc123" gives
                    // "abc123". A string without "=" is kept whole.
                    val videoId = data.substringAfterLast("=")
                    BundleBodyItem(
                        type = type,
                        data = videoId,
                        assets = emptyList(),
                        caption = captionFromJSON(itemBodyData),
                        altText = null,
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.HTML -> {
                    BundleBodyItem(
                        type = type,
                        data = data,
                        assets = emptyList(),
                        caption = null,
                        altText = null,
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
                BodyItemType.COLLAPSE -> {
                    val bodyItem = BundleBodyItem(
                        type = type,
                        data = data,
                        assets = emptyList(),
                        caption = null,
                        altText = null,
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                    // A COLLAPSE item requires revealHeader and hideHeader keys, and their
                    // translated values are stored in info.
                    bodyItem.info["revealHeader"] = Localiser.translate(itemBodyData.getString("revealHeader"))
                    bodyItem.info["hideHeader"] = Localiser.translate(itemBodyData.getString("hideHeader"))
                    bodyItem
                }
                else -> {
                    // This branch covers FILTER and UNSUPPORTED, and only FILTER keeps a caption.
                    BundleBodyItem(
                        type = type,
                        data = data,
                        assets = emptyList(),
                        caption = if (type == BodyItemType.FILTER) captionFromJSON(itemBodyData) else null,
                        altText = null,
                        info = mutableMapOf(),
                        gpsLock = false
                    )
                }
            }
        }

        /**
         * "videos" is plural here. Any other string, including "video", maps to UNSUPPORTED rather
         * than throwing, and no string maps to GALLERY or DOCUMENT.
         */
        private fun typeFromString(s: String): BodyItemType {
            return when (s) {
                "image" -> BodyItemType.IMAGE
                "photo-filter" -> BodyItemType.FILTER
                "audio" -> BodyItemType.AUDIO
                "videos" -> BodyItemType.VIDEO
                "fader" -> BodyItemType.FADER
                "youtube" -> BodyItemType.YOUTUBE
                "html" -> BodyItemType.HTML
                "collapse" -> BodyItemType.COLLAPSE
                else -> BodyItemType.UNSUPPORTED
            }
        }

        private fun captionFromJSON(itemBodyData: JSONObject): String? {
            // "text" takes precedence over "caption", and a JSON null counts as absent.
            val caption = if (itemBodyData.has("text") && !itemBodyData.isNull("text")) {
                itemBodyData.getString("text")
            } else if (itemBodyData.has("caption") && !itemBodyData.isNull("caption")) {
                itemBodyData.getString("caption")
            } else {
                null
            }

            // An empty string becomes null, but whitespace-only text passes this check and is
            // trimmed to "" before translation.
            return if (caption.isNullOrEmpty())  {
                null
            } else {
                Localiser.translate(caption.trim())
            }
        }

        private fun altTextFromJSON(itemBodyData: JSONObject): String? {
            val altText = if (itemBodyData.has("altText") && !itemBodyData.isNull("altText")) {
                itemBodyData.getString("altText")
            } else {
                null
            }

            // A missing or empty altText falls back to the caption, so an item with only a caption
            // gets the same text for both fields.
            return if (altText.isNullOrEmpty()) {
                captionFromJSON(itemBodyData)
            } else {
                Localiser.translate(altText.trim())
            }
        }

        fun filenameFromUrlString(urlString: String): String {

            // A blank URL gives an empty filename, whichever naming mode is active.
            if (urlString.isBlank()) {
                return ""
            }

            val filename: String
            // In SHA-1 mode the name is the hash of the whole URL plus its extension. A "_fade"
            // suffix before the extension is kept, so "x/a_fade.jpg" becomes "<hash>_fade.jpg". A
            // URL with no extension gives "<hash>." with a trailing dot.
            if (Theme.getInstance().getBoolean("modules.updater.sha1_filenames")) {
                val file = File(urlString)
                val fileExtension = file.extension
                val hasFadeSuffix = urlString.endsWith("_fade.$fileExtension")

                val sha1 = sha1(urlString)
                filename = if (sha1 != null) {
                    if (hasFadeSuffix) {
                        "${sha1}_fade.$fileExtension"
                    } else {
                        "$sha1.$fileExtension"
                    }
                } else {
                    // If SHA-1 is unavailable, the same character-replacement naming as the
                    // non-hash mode is used.
                    urlString.replace(":", "___").replace("/", "_")
                }
            } else {
                // Colons become three underscores and slashes one underscore, so "a:b/c.png"
                // becomes "a___b_c.png".
                filename = urlString.replace(":", "___").replace("/", "_")
            }
            return filename
        }


        /**
         * Hashes the UTF-8 bytes of the input. Returns null only when the platform has no SHA-1
         * provider.
         */
        fun sha1(input: String): String? {
            return try {
                val md = MessageDigest.getInstance("SHA-1")
                val bytes = md.digest(input.toByteArray())
                // The signum of 1 keeps the number positive. toString(16) drops leading zero
                // digits, and the loop adds zeros back until the string has at least 32
                // characters.
                var bigInt = BigInteger(1, bytes)
                var sha1 = bigInt.toString(16)
                while (sha1.length < 32) {
                    sha1 = "0" + sha1
                }
                sha1

            } catch (e: NoSuchAlgorithmException) {
                null
            }
        }
    }
}
