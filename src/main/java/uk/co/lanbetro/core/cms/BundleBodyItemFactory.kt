/*
 * Turns pieces of CMS content into BundleBodyItem values. Each companion function maps one kind of
 * input (text, a URL, a media list or a list of links) to a BodyItemType, a text payload, a list
 * of DownloadableAsset entries to fetch, and an optional caption and alt text, in that argument
 * order. Functions that carry assets get a filename from the URL through
 * BundleBodyItem.filenameFromUrlString and pair it with the URL and a ContentType. The functions
 * keep no state, so they can be called in any order. Some of them return null when the media list
 * does not fit.
 */
package uk.co.lanbetro.core.cms

class BundleBodyItemFactory {
    companion object {
        fun htmlItem(text: String): BundleBodyItem {
            var htmlString = text
            // Text that already starts with "<" is kept as it is; other text is wrapped in a
            // paragraph only if it holds neither "<p>" nor "<h". So "Hello" becomes
            // "<p>Hello</p>", while "Intro <h2>Title</h2>" is left unwrapped.
            if (!htmlString.startsWith("<")) {
                if (!htmlString.contains("<p>") && !htmlString.contains("<h")) {
                    htmlString = "<p>$htmlString</p>"
                }
            }
            return BundleBodyItem(BodyItemType.HTML, htmlString, emptyList(), null, null)
        }

        fun pdfItem(title: String, urlString: String): BundleBodyItem? {
            // Handle pdf
            val filename = BundleBodyItem.filenameFromUrlString(urlString)
            val documentAsset = DownloadableAsset(filename, urlString, DownloadableAsset.ContentType.Document)
            // The title is the text payload, and "PDF" goes in the argument slot that the other
            // functions use for the caption.
            return BundleBodyItem(BodyItemType.DOCUMENT, title, listOf(documentAsset), "PDF", null)
        }

        fun imageItem(urlString: String, altText: String?, caption: String?): BundleBodyItem {
            // Handle images
            val filename = BundleBodyItem.filenameFromUrlString(urlString)
            // One asset is built before the branch, so both the SVG item and the IMAGE item carry
            // it.
            val imageAsset = DownloadableAsset(filename, urlString, DownloadableAsset.ContentType.TopGalleryImage)

            // Only a ".svg" or ".SVG" suffix takes the include path, which embeds the file by its
            // relative path as HTML. Every other URL becomes an IMAGE item.
            return if (urlString.endsWith(".svg") || urlString.endsWith(".SVG"))
                BundleBodyItem(
                    BodyItemType.HTML,
                    "%%include:${imageAsset.relativePath}%%",
                    listOf(imageAsset),
                    null,
                    null
                )
            else
                BundleBodyItem(BodyItemType.IMAGE, "", listOf(imageAsset), caption, altText)
        }

        fun photoFilterItem(filterId: String, media: List<MediaItem>): BundleBodyItem? {
            if (media.isEmpty()) return null

            // We have images - handle them
            val assets = media.map { item ->
                val filename = BundleBodyItem.filenameFromUrlString(item.mediaId)
                val imageAsset =
                    DownloadableAsset(filename, item.mediaId, DownloadableAsset.ContentType.TopGalleryImage)
                imageAsset.caption = item.caption
                imageAsset.altText = item.altText
                imageAsset
            }
            // filterId is the text payload. Each asset keeps its own caption and alt text, and the
            // first asset's caption also becomes the caption of the whole item.
            return BundleBodyItem(BodyItemType.FILTER, filterId, assets, assets.firstOrNull()?.caption, null)
        }

        fun imageGalleryItem(media: List<MediaItem>): BundleBodyItem? {
            if (media.isEmpty()) return null

            // We have images - handle them - check for an svg
            if (media.any { item -> item.mediaId.endsWith(".svg") || item.mediaId.endsWith(".SVG") })
                return svgGalleryItem(media)

            val assets = media.map { item ->
                val filename = BundleBodyItem.filenameFromUrlString(item.mediaId)
                val imageAsset =
                    DownloadableAsset(filename, item.mediaId, DownloadableAsset.ContentType.TopGalleryImage)
                imageAsset.caption = item.caption
                imageAsset.altText = item.altText
                imageAsset
            }
            return BundleBodyItem(BodyItemType.GALLERY, "", assets, null, null)
        }

        /**
         * SVG assets use ContentType.Image and copy no caption or alt text. Their relative paths
         * are joined by commas into one marker, so assets with paths a and b give
         * "%%svggallery:a,b%%".
         */
        private fun svgGalleryItem(media: List<MediaItem>): BundleBodyItem? {
            val assets = media.map a@{ item ->
                val filename = BundleBodyItem.filenameFromUrlString(item.mediaId)
                return@a DownloadableAsset(filename, item.mediaId, DownloadableAsset.ContentType.Image)
            }

            return BundleBodyItem(
                BodyItemType.HTML,
                "%%svggallery:${assets.joinToString(",") { it.relativePath }}%%",
                assets,
                null,
                null
            )
        }

        fun imageCompareItem(media: List<MediaItem>, caption: String?): BundleBodyItem? {
            // Any list that does not hold exactly two media items gives null, because a FADER
            // compares a pair. faderItem builds the same type from two URLs and also sets alt
            // text.
            if (media.count() != 2) return null
            val assets = media.map { item ->
                val filename = BundleBodyItem.filenameFromUrlString(item.mediaId)
                DownloadableAsset(filename, item.mediaId, DownloadableAsset.ContentType.Image)
            }

            return BundleBodyItem(BodyItemType.FADER, "", assets, caption, null)
        }

        /**
         * Audio and video items each carry one asset and an empty text payload, and they pass the
         * caption through unchanged.
         */
        fun audioItem(urlString: String, caption: String?): BundleBodyItem {
            // Handle audio player
            val filename = BundleBodyItem.filenameFromUrlString(urlString)
            val audioAsset = DownloadableAsset(filename, urlString, DownloadableAsset.ContentType.Audio)
            return BundleBodyItem(BodyItemType.AUDIO, "", listOf(audioAsset), caption, null)
        }

        fun videoItem(urlString: String, caption: String?): BundleBodyItem {
            // Handle video
            val filename = BundleBodyItem.filenameFromUrlString(urlString)
            val videoAsset = DownloadableAsset(filename, urlString, DownloadableAsset.ContentType.Video)
            return BundleBodyItem(BodyItemType.VIDEO, "", listOf(videoAsset), caption, null)
        }

        /**
         * The video ID is the text payload, and no asset is downloaded.
         */
        fun youtubeItem(videoId: String, caption: String?): BundleBodyItem? {
            // Handle embedded YouTube video
            return BundleBodyItem(BodyItemType.YOUTUBE, videoId, emptyList(), caption, null)
        }

        /**
         * contents is the text payload, and collapseHeader is stored in the extra map under the
         * key "hideHeader".
         */
        fun textCollapseItem(revealHeader: String, collapseHeader: String, contents: String): BundleBodyItem? {
            // Handle text collapse
            return BundleBodyItem(
                BodyItemType.COLLAPSE,
                contents,
                emptyList(),
                null,
                null,
                mutableMapOf("revealHeader" to revealHeader, "hideHeader" to collapseHeader)
            )
        }

        fun buttonItem(links: List<LinkItem>): BundleBodyItem {
            // Handle button list
            val htmlString = mutableListOf<String>()
            htmlString.add("<div class='button-list'>")
            for (link in links) {
                val url = link.customLink
                    ?: (if (link.typeId != null) "wt://${link.type}/${link.typeId}" else "wt://${link.type}")
                val buttonHtml =
                    "<button><a href='$url${if (link.reuseview) "?forcereuseview" else ""}'>${link.text}</a></button>"
                htmlString.add(buttonHtml)
            }
            // With no links, the result is just the opening and closing div joined by a newline.
            htmlString.add("</div>")
            return BundleBodyItem(BodyItemType.HTML, htmlString.joinToString("\n"), emptyList(), null, null)
        }

        fun faderItem(image1UrlString: String, image2UrlString: String, caption: String?, altText: String?): BundleBodyItem? {
            // Handle image fader
            val filename1 = BundleBodyItem.filenameFromUrlString(image1UrlString)
            val imageAsset1 = DownloadableAsset(filename1, image1UrlString, DownloadableAsset.ContentType.Image)
            val filename2 = BundleBodyItem.filenameFromUrlString(image2UrlString)
            val imageAsset2 = DownloadableAsset(filename2, image2UrlString, DownloadableAsset.ContentType.Image)
            return BundleBodyItem(BodyItemType.FADER, "", listOf(imageAsset1, imageAsset2), caption, altText)
        }
    }
}
