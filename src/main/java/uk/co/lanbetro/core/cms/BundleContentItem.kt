/*
 * Holds one CMS content entry: id, type, title, HTML, data, media, links and an optional GPS lock.
 */
package uk.co.lanbetro.core.cms

data class BundleContentItem(
    val id: String,
    val type: String,
    val title: String,
    val html: String,
    val data: BundleData,
    val media: List<MediaItem>,
    val links: List<LinkItem>,
    val gpsLock: Boolean?
)
