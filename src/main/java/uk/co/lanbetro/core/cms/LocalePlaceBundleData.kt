/*
 * Holds one place as parsed; its name, tags and content are resolved through translations, while
 * location and trigger settings are copied unchanged.
 */
package uk.co.lanbetro.core.cms

class LocalePlaceBundleData(
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val triggerRadius: Int,
    val location: BundleLocation,
    val pin: String,
    val content: String,
    val disablePlacePage: Boolean,
    val disableTriggering: Boolean,
    val icon: String?
)
