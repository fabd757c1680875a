package uk.co.lanbetro.core.wordpress

import android.content.Context
import android.location.Location
import android.text.TextUtils
import java.net.URLEncoder

class WordPressHTML(context: Context) {

    companion object {

        fun htmlForFavouritesButton() =
            """
        <button class='wp-favourite'>
          <a href='wt://action-toggle-favourite'>
            <img src='file:///android_asset/webview_extras/images/favourite_add.png' class='wp-favourite-image' />
            <span class='wp-favourite-title'>Add To Favourites</span>
          </a>
        </button>
            """
    }

    /**
     * Emits one wp-contacts div in a fixed order: plain rows for date, time, age limit and cost,
     * then linked rows for address, phone, mobile and email, then labelled web and social links.
     * With no usable metadata the result is only the opening and closing div.
     */
    fun htmlForContacts(entry: WordPressEntry): String {
        val lines = mutableListOf<String>().apply {
            add("<div class='wp-contacts'>")
            // Each pair is a value then an icon name; the icon is never null, so a null value
            // skips the row, and a blank value is dropped below.
            listOf(
                listOf(entry.metadata.date, "wp_date"),
                listOf(entry.metadata.time, "wp_time"),
                listOf(entry.metadata.ageLimit, "wp_age_limit"),
                listOf(entry.metadata.cost, "wp_cost")
            ).forEach {
                val text = it[0] ?: return@forEach
                val image = it[1] ?: return@forEach
                if (text.isNotBlank()) {
                    add(htmlForContactLine(image, text))
                }
            }
            // These checks use isNotEmpty rather than isNotBlank, so a whitespace-only value still
            // produces a row.
            entry.metadata.address?.takeIf { it.isNotEmpty() }?.let { address ->
                add(htmlForContactLine("wp_address", address.trim(), mapUrlString(address)))
            }
            entry.metadata.phoneNumber?.takeIf { it.isNotEmpty() }?.let { phoneNumber ->
                add(htmlForContactLine("wp_phone", phoneNumber, phoneUrlString(phoneNumber)))
            }
            entry.metadata.mobileNumber?.takeIf { it.isNotEmpty() }?.let { mobileNumber ->
                add(htmlForContactLine("wp_phone", mobileNumber, phoneUrlString(mobileNumber)))
            }
            entry.metadata.email?.takeIf { it.isNotEmpty() }?.let { email ->
                add(htmlForContactLine("wp_email", email, mailUrlString(email)))
            }
            // Triples of link, icon and fixed label; the link becomes the href while only the
            // label is shown.
            listOf(
                listOf(entry.metadata.website, "wp_website", "Visit website"),
                listOf(entry.metadata.facebook, "wp_facebook", "Find on Facebook"),
                listOf(entry.metadata.instagram, "wp_instagram", "Find on Instagram"),
                listOf(entry.metadata.twitter, "wp_twitter", "Find on Twitter"),
                listOf(entry.metadata.tripAdvisor, "wp_tripadvisor", "Find on Tripadvisor"),
                listOf(entry.metadata.youtube, "wp_youtube", "View on YouTube")
            ).forEach {
                val link = it[0] ?: return@forEach
                val image = it[1] ?: return@forEach
                val text = it[2] ?: return@forEach
                if (link.isNotEmpty()) {
                    // Any newlines in the label would become ", " before trimming.
                    add(htmlForContactLine(image, text.split("\n").joinToString(", ").trim(), link))
                }
            }
            add("</div>")
        }
        return lines.joinToString("\n")
    }

    /**
     * Returns an empty string when the link is null or empty; otherwise the link is escaped into
     * the single-quoted href.
     */
    fun htmlForBookNowButton(entry: WordPressEntry): String {
        val bookNowLink = entry.metadata.bookNowLink ?: return ""
        if (bookNowLink.isNotEmpty()) {
            return """
                <button class='wp-book'>
                  <a href='${TextUtils.htmlEncode(bookNowLink)}'>
                    <img src='file:///android_asset/webview_extras/images/book.png' class='wp-book-image' />
                    <span class='wp-book-title'>Book Now</span>
                  </a>
                </button>
            """.trimIndent()
        }
        return ""
    }

    /**
     * The heading is emitted even when no related entry qualifies, so the output is never empty.
     */
    fun htmlForRelatedPlaces(entry: WordPressEntry, otherEntries: List<WordPressEntry>): String {
        val lines = mutableListOf<String>().apply {
            add("<p class='wp-related-heading'>You might also like...</p>")

            val closest = mutableListOf<WordPressEntry>()
            val closestSlugs = mutableListOf<String>()

            if (entry.latitude == null || entry.longitude == null) {
                // Without a location, take the first six distinct other entries
                for (otherEntry in otherEntries) {
                    if (closestSlugs.size == 6) {
                        break
                    }
                    if (otherEntry.slug == entry.slug || closestSlugs.contains(otherEntry.slug)) {
                        continue
                    }
                    closest.add(otherEntry)
                    closestSlugs.add(otherEntry.slug)
                }
            } else {
                val distances = mutableListOf<Pair<Float, WordPressEntry>>()
                for (otherEntry in otherEntries) {
                    // In this branch entries are not deduplicated by slug, and entries without
                    // coordinates are left out entirely.
                    if (otherEntry.slug == entry.slug) {
                        continue
                    }
                    if (otherEntry.latitude == null || otherEntry.longitude == null) {
                        continue
                    }
                    // distanceBetween writes the distance in metres to results[0]; the other slots
                    // receive bearings, which are not read.
                    val results = FloatArray(3)
                    Location.distanceBetween(entry.latitude, entry.longitude, otherEntry.latitude, otherEntry.longitude, results)
                    distances.add(Pair(results[0], otherEntry))
                }
                if (distances.size > 1) {
                    distances.sortBy { it.first }
                }
                // After the ascending sort, take(6) keeps the nearest six; distances 900, 120 and
                // 3000 m come out as 120, 900, 3000.
                distances.take(6).forEach { closest.add(it.second) }
            }

            closest.forEach { closeEntry ->
                // The type follows the bundle creator: metadata coordinates win over the entry's.
                val contentType = if ((closeEntry.metadata.latitude ?: closeEntry.latitude) == null || (closeEntry.metadata.longitude ?: closeEntry.longitude) == null) "page" else "place"
                val image = "../../$contentType-${closeEntry.slug}-${closeEntry.entryId}__wp__/badge@2x.jpg"
                add("""
                <div class='wp-related-place wp-card'>
                    <div class='wp-related-place-image'>
                      <img src="$image" />
                    </div>
                    <div class='wp-related-place-content'>
                        <div class='wp-related-place-title'>
                            <a href='wt://$contentType/$contentType-${closeEntry.slug}-${closeEntry.entryId}__wp__' class='wp-main-link'>
                                ${closeEntry.title}
                            </a>
                        </div>
                        <div class='wp-related-place-address'>
                            ${TextUtils.htmlEncode(closeEntry.metadata.address ?: "")}
                        </div>
                    </div>
                </div>
                """.trimIndent())
            }
        }
        return lines.joinToString("\n")
    }

    /**
     * Linked variant; both href and trimmed text are HTML-escaped, so quotes become entities
     * inside the single-quoted attribute.
     */
    private fun htmlForContactLine(icon: String, text: String, link: String): String {
        // Links without a scheme are treated as web addresses
        return """
            <div class='wp-contact'>
                <div class='wp-contact-icon'>
                    <img src='file:///android_asset/webview_extras/images/$icon.png' />
                </div>
                <div class='wp-contact-text'>
                    <a href='${TextUtils.htmlEncode(if (link.contains(":")) link else "https://$link")}'>${TextUtils.htmlEncode(text.trim())}</a>
                </div>
            </div>
        """.trimIndent()
    }

    /**
     * Unlinked variant for plain facts such as date or cost.
     */
    private fun htmlForContactLine(icon: String, text: String): String {
        return """
            <div class='wp-contact'>
                <div class='wp-contact-icon'>
                    <img src='file:///android_asset/webview_extras/images/$icon.png' />
                </div>
                <div class='wp-contact-text'>
                    ${TextUtils.htmlEncode(text.trim())}
                </div>
            </div>
        """.trimIndent()
    }

    /**
     * URLEncoder form-encodes, so 1 High St becomes q=1+High+St.
     */
    private fun mapUrlString(address: String): String {
        return "https://maps.google.com/?q=${URLEncoder.encode(address, "utf-8")}"
    }

    private fun phoneUrlString(phoneNumber: String): String {
        // Only spaces and parentheses are removed: (01234) 567 890 gives tel:01234567890, while
        // dashes and plus signs stay.
        return "tel:${phoneNumber.replace(" ", "").replace("(", "").replace(")", "")}"
    }

    private fun mailUrlString(email: String): String {
        // The address goes in unencoded; htmlForContactLine escapes it later.
        return "mailto:$email"
    }
}
