/*
 * Snapshot of AudioService's queue head, timing in seconds, and flags.
 */
package uk.co.lanbetro.core.audio

data class AudioServiceStatus(
    val request: AudioPlaybackRequest?,
    val elapsed: Long,
    val duration: Long,
    val queueEmpty: Boolean,
    val playing: Boolean
)
