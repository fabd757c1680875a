/*
 * Callback that receives a scrub position as a Float.
 */
package uk.co.lanbetro.core.modules.soundimage

interface OnSoundProgressScrubber {
    fun scrubPositionUpdate(position: Float)
}
