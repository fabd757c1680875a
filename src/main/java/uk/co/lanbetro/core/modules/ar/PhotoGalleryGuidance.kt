/*
 * Base for one guidance step: subclasses give its image, text keys, help link and the test for
 * moving on, while onShown records when it appeared and runs the optional callback.
 */
package uk.co.lanbetro.core.modules.ar

abstract class PhotoGalleryGuidance(
    val whenShown: (() -> Unit)?,
    val onProceed: (() -> Unit)?
) {
    protected var timeShown: Long = 0
    var isTapped: Boolean = false

    abstract fun image(): Int
    abstract fun title(): String
    abstract fun description(): String
    abstract fun helpLink(): String?
    abstract fun canProceed(
        groundScanned: Boolean?,
        compassAccuracy: Int?,
        locationAccuracy: Int?,
        time: Long = System.currentTimeMillis()
    ): Boolean

    fun onShown(time: Long = System.currentTimeMillis()) {
        timeShown = time
        whenShown?.invoke()
    }
}
