/*
 * Guidance step for scanning the ground that ends purely on elapsed time. Once length milliseconds
 * have passed since the inherited timeShown, canProceed is true, whatever groundScanned says.
 */
package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

class GroundGuidance(
    private val length: Long,
    whenShown: (() -> Unit)?,
    onProceed: (() -> Unit)?
) : PhotoGalleryGuidance(
    whenShown,
    onProceed
) {

    override fun canProceed(
        groundScanned: Boolean?,
        compassAccuracy: Int?,
        locationAccuracy: Int?,
        time: Long
    ): Boolean {
        // The time argument must be on the same clock as timeShown.
        return time - timeShown >= length
    }

    override fun description(): String {
        return "PhotoGalleryGuidance.GroundGuidanceDescription"
    }

    override fun helpLink(): String? {
        return null
    }

    override fun image(): Int {
        return R.drawable.arguidance_scan
    }

    override fun title(): String {
        return "PhotoGalleryGuidance.GroundGuidanceTitle"
    }

}
