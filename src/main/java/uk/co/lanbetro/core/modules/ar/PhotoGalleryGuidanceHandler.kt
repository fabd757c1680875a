/*
 * Runs the guidance overlay by feeding PhotoGalleryGuidanceSteps the latest ground-scan state,
 * compass accuracy and location accuracy, both on each input change and on a 250 ms Handler loop.
 * The steps report back through the listener methods here. guidanceUpdated puts the current step
 * into the title, description and image views or hides the container, and the other callbacks pass
 * through to the outer listener. The expected order is reset to set up the steps, then
 * showInitialDialogAndStartUpdating or startUpdating, which creates the Handler. Until the Handler
 * exists, updates do nothing. stopUpdating cancels the loop.
 */
package uk.co.lanbetro.core.modules.ar

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class PhotoGalleryGuidanceHandler(
    private val guidanceContainer: View,
    private val listener: PhotoGalleryGuidanceListener,
    private val title: TextView,
    private val image: ImageView,
    private val description: TextView
) : PhotoGalleryGuidanceListener {

    /**
     * The steps are given this handler as their listener, so step changes come back to
     * guidanceUpdated and the forwarding methods.
     */
    private val steps = PhotoGalleryGuidanceSteps(this)
    /**
     * Null means not updating, and updateSteps returns early in that state.
     */
    private var handler: Handler? = null

    private val updateRunnable = Runnable {
        // Only schedule the next update while the guidance steps are still enabled.
        if (updateSteps()) {
            // Schedule the next update in a quarter of a second's time.
            scheduleUpdate()
        }
    }

    /**
     * Latest inputs, each null until first reported and passed to tick as they are.
     */
    private var lastLocation: Location? = null
    private var lastCompassAccuracy: Int? = null
    private var lastGroundScannedState: Boolean? = null

    init {
        themeGuidance()
    }

    /**
     * Clears the location but keeps the compass and ground-scan values.
     */
    fun reset(startLocationDescription: String?) {
        lastLocation = null
        steps.setupSteps(startLocationDescription)

        guidanceContainer.visibility = View.GONE
    }

    fun showInitialDialogAndStartUpdating(activity: Activity) {
        val sharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is saved before showing, so the dialog appears at most once. Pressing the
        // positive button or cancelling the dialog starts updating.
        if (!sharedPreferences.getBoolean(PREF_SHOWN_DIALOG, false)) {
            sharedPreferences.edit().putBoolean(PREF_SHOWN_DIALOG, true).apply()

            val alertDialog =
                androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(Localiser.stringForIdentifier("PhotoGalleryGuidanceIntro.Title"))
                    .setMessage(Localiser.stringForIdentifier("PhotoGalleryGuidanceIntro.Body"))
                    .setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                        startUpdating()
                    }
                    .setOnCancelListener {
                        startUpdating()
                    }
            alertDialog.show()
        } else {
            startUpdating()
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this has to run on a thread
     * that has one.
     */
    fun startUpdating() {
        if (handler == null)
            handler = Handler()

        updateSteps()
        scheduleUpdate()
    }

    /**
     * Dropping the Handler also makes any update already running return false and stop
     * rescheduling.
     */
    fun stopUpdating() {
        handler?.apply {
            removeCallbacks(updateRunnable)
        }
        handler = null
    }

    fun themeGuidance() {
        Theme.getInstance().apply {
            applyColorToView("modules.argallery.guidance_background", guidanceContainer)
            setFont("modules.argallery.guidance_title_font", title)
            applyColorToTextView("modules.argallery.guidance_title_color", title)
            setFont("modules.argallery.guidance_description_font", description)
            applyColorToTextView("modules.argallery.guidance_description_color", description)
            applyTintToImage("modules.argallery.guidance_image_tint", image)
        }
    }

    fun scheduleUpdate() {
        // Only schedule a new update if we're not finished
        if (!isFinished()) {
            // Schedule the next update in a quarter of a second's time.
            // This will continue to re-schedule until the step is "canceled"
            // (aka disabled) or until we reach the final step.
            handler?.postDelayed(updateRunnable, 250)
        }
    }

    /**
     * The loop keeps posting only until the steps report finished.
     */
    fun isFinished() = steps.isFinished

    /**
     * Location reports tick the steps only while unfinished, whereas compass and ground reports
     * tick them regardless.
     */
    fun locationUpdated(location: Location) {
        lastLocation = location

        if (!isFinished())
            updateSteps()
    }

    fun compassAccuracyUpdated(accuracy: Int) {
        lastCompassAccuracy = accuracy
        updateSteps()
    }

    fun groundScannedUpdated(state: Boolean) {
        lastGroundScannedState = state
        updateSteps()
    }

    fun guidanceTapped() {
        steps.currentStepTapped()
    }

    /**
     * Counts as not scanned until the first ground report.
     */
    fun isGroundScanned() = lastGroundScannedState ?: false

    /**
     * The result decides in updateRunnable whether the loop continues. When tick reports the steps
     * disabled, the overlay is hidden and the loop ends.
     */
    private fun updateSteps(): Boolean {
        if (handler == null)
            return false

        val timeNow = System.currentTimeMillis()

        // Location accuracy is cut to whole metres, so 7.9 becomes 7, and it is null when there is
        // no fix.
        val enabled = steps.tick(
            timeNow,
            lastGroundScannedState,
            lastCompassAccuracy,
            lastLocation?.accuracy?.toInt()
        )

        if (!enabled) {
            guidanceContainer.visibility = View.GONE
            return false
        }

        return true
    }

    /**
     * Title and description are localisation keys resolved through Localiser, and a null guidance
     * hides the overlay.
     */
    override fun guidanceUpdated(guidance: PhotoGalleryGuidance?) {
        if (guidance == null) {
            guidanceContainer.visibility = View.GONE
            return
        }

        guidanceContainer.visibility = View.VISIBLE

        title.text = Localiser.stringForIdentifier(guidance.title())
        description.text = Localiser.stringForIdentifier(guidance.description())
        image.setImageResource(guidance.image())
    }

    /**
     * These calls from the steps pass straight through to the outer listener.
     */
    override fun stopScanning() {
        listener.stopScanning()
    }

    override fun addArFragment() {
        listener.addArFragment()
    }

    override fun addPhotos() {
        listener.addPhotos()
    }

    fun location() = lastLocation

    /**
     * The shared-preferences file and flag key that keep the intro dialog to one showing.
     */
    companion object {
        private const val PREFS = "PhotoGalleryPrefs"
        private const val PREF_SHOWN_DIALOG = "ShownDialog"
    }
}
