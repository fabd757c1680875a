/*
 * Guidance step that proceeds only when the inherited isTapped flag is true, showing the
 * start-location description it was given and no help link.
 */
package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

class ManualLocationGuidance(
    private val startLocationDescription: String,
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
        // All sensor inputs and time are ignored here.
        return isTapped
    }

    override fun description(): String {
        return startLocationDescription
    }

    override fun helpLink(): String? {
        return null
    }

    override fun image(): Int {
        return R.drawable.arguidance_standstill
    }

    override fun title(): String {
        return "PhotoGalleryGuidance.ManualLocationTitle"
    }

}
