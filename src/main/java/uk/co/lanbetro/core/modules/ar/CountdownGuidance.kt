/*
 * Guidance step that holds the user for length milliseconds after the inherited timeShown. Unless
 * titleText is given, the title is a live countdown in whole seconds; description and image have
 * defaults that callers can replace.
 */
package uk.co.lanbetro.core.modules.ar

import kotlin.math.ceil

import trikita.log.Log

import uk.co.lanbetro.core.R

class CountdownGuidance(
    private val length: Long,
    whenShown: (() -> Unit)?,
    onProceed: (() -> Unit)?,
    private val titleText: String? = null,
    private val descriptionText: String = "PhotoGalleryGuidance.StandStill",
    private val imageResource: Int = R.drawable.arguidance_standstill
) : PhotoGalleryGuidance(
    whenShown,
    onProceed
) {

    override fun title(): String {
        return titleText ?: run {
            // Rounds up: length 5000 with 1200 ms gone gives 3.8, shown as 4s. Once past the end
            // the value is zero or negative, and 0s is shown.
            val secondsLeft = ceil((length - (System.currentTimeMillis() - timeShown)).toFloat() / 1000.toFloat())
            if (secondsLeft < 0) {
                "0s"
            } else {
                "${secondsLeft.toInt()}s"
            }.also {
                Log.d("COUNTDOWN $it")
            }
        }
    }

    override fun canProceed(
        groundScanned: Boolean?,
        compassAccuracy: Int?,
        locationAccuracy: Int?,
        time: Long
    ): Boolean {
        Log.d("COUNTDOWN ${(time - timeShown)} / $length")
        // Uses the passed time, not the wall clock; reaching exactly length counts as done.
        return time - timeShown >= length
    }

    override fun description(): String {
        return descriptionText
    }

    override fun helpLink(): String? {
        return null
    }

    override fun image(): Int {
        return imageResource
    }
}
