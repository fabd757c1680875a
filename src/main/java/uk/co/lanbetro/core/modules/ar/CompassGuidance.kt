/*
 * Guidance step that stays open until the compass reports high accuracy, ignoring ground, location
 * and time. Title and description are fixed identifier strings, and the help link is whatever was
 * passed in.
 */
package uk.co.lanbetro.core.modules.ar

import android.hardware.SensorManager

import uk.co.lanbetro.core.R

class CompassGuidance(
    private val link: String?,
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
        // Null, low or medium accuracy all keep the step open.
        return compassAccuracy != null && compassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    }

    override fun description(): String {
        return "PhotoGalleryGuidance.CalibratingCompassDescription"
    }

    override fun helpLink(): String? {
        return link
    }

    override fun image(): Int {
        return R.drawable.arguidance_compass
    }

    override fun title(): String {
        return "PhotoGalleryGuidance.CalibratingCompassTitle"
    }

}
