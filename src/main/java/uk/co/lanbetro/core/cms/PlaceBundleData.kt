/*
 * Immutable record of a place bundle: identity, tags, timestamps and content, plus a location,
 * pin, trigger radius, optional icon and flags disabling its page or triggering.
 */
package uk.co.lanbetro.core.cms

data class PlaceBundleData(
        val id: String,
        val name: String,
        val active: Boolean,
        val tags: List<String>,
        val created: String,
        val updated: String,
        val triggerRadius: Int,
        val location: BundleLocation,
        val pin: String,
        val content: List<BundleContentItem>,
        val disablePlacePage: Boolean,
        val disableTriggering: Boolean,
        val icon: String?
) {
}
