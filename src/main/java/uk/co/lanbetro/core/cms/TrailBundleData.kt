/*
 * Holds the full description of one trail as a plain value object, including its waypoints, map
 * files, media references and ordering and alarm flags.
 */
package uk.co.lanbetro.core.cms

/**
 * Optional media, styling and colour fields are nullable, while tags, waypoints and kmlFiles are
 * non-null lists.
 */
data class TrailBundleData (  val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val summary: String,
    val information: String,
    val distance: String,
    val timeToComplete: String,
    val waypoints: List<TrailWaypoint>,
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
    val colors: List<String>?)
