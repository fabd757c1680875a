/*
 * Holds one trail as parsed; its name, tags and text fields are resolved through translations and
 * its waypoints through a separate lookup, while map, media and ordering settings are copied
 * unchanged.
 */
package uk.co.lanbetro.core.cms

class LocaleTrailBundleData(
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val summary: String,
    val information: String,
    val distance: String,
    val timeToComplete: String,
    val waypoints: String,
    val pin: String,
    val headerImage: String?,
    val color: String?,
    val kmlFiles: List<String>,
    val audioFile: String?,
    val youtubeId: String?,
    val youtubeCaption: String?,
    val sortOrder: Int,
    val fixedOrder: Boolean,
    val veerAlarm: Boolean,
    val colors: List<String>?
)
