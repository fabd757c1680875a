/*
 * Lists four playback actions: toggle, play, pause and seek.
 */
package uk.co.lanbetro.core.audio

enum class PlaybackCommand {
    TOGGLE, PLAY, PAUSE, SEEK
}
