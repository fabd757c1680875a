/*
 * Runs a queue of AR photo gallery guidance steps, moving to the next step when the current one's
 * conditions are met. setupSteps fills the queue in one of two ways: a single manual location
 * step, or a compass step and a location step. Either way it then adds a ground step and two
 * countdown steps. tick is called repeatedly with the latest sensor readings. Each call either
 * starts the next queued step, moves past the current step by running its onProceed callback, or
 * tells the listener when the shown text or image has changed. When the queue runs out, isFinished
 * is set and the listener gets a null step.
 */
package uk.co.lanbetro.core.modules.ar

import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class PhotoGalleryGuidanceSteps(private val listener: PhotoGalleryGuidanceListener) {
    private var currentStep: PhotoGalleryGuidance? = null
    private val steps: MutableList<PhotoGalleryGuidance> = mutableListOf()
    private val theme = Theme.getInstance()

    var isFinished: Boolean = false
        private set
    var isUsingFixedLocation = false
    /**
     * These three cache what was last sent to the listener, so tick only reports changes.
     */
    private var lastImage: Int? = null
    private var lastTitle: String? = null
    private var lastDescription: String? = null

    init {
        setupSteps(null)
    }

    fun currentStepTapped() {
        currentStep?.isTapped = true
    }

    fun setupSteps(manualLocationDescription: String?) {
        // Clearing all state lets a restart with a different manual location begin fresh. No step
        // is shown until the next tick.
        steps.clear()
        currentStep = null
        lastImage = null
        lastTitle = null
        lastDescription = null

        val usingFixedLocation = manualLocationDescription != null
        isFinished = false
        isUsingFixedLocation = usingFixedLocation

        if (usingFixedLocation) {
            steps.add(
                ManualLocationGuidance(manualLocationDescription ?: "PhotoGalleryGuidance.ManualLocationDescription", null, null)
            )
        } else {
            steps.add(
                CompassGuidance(theme.getString("modules.argallery.compass_help"), null, null)
            )
            steps.add(
                LocationGuidance(theme.getString("modules.argallery.location_help"), null, null)
            )
        }
        steps.add(
            GroundGuidance(
                5000,
                { listener.addArFragment() },
                { listener.stopScanning() },
            )
        )
        steps.add(
            CountdownGuidance(
                5000, null, { listener.addPhotos() },
            )
        )
        steps.add(
            CountdownGuidance(
                5000 /* duration */,
                null,
                {
                    // The listener gets null here, and again from nextStep when it then finds the
                    // queue empty.
                    isFinished = true
                    listener.guidanceUpdated(null)
                },
                "PhotoGalleryGuidance.ReadyTitle",
                "PhotoGalleryGuidance.ReadyBody",
                R.drawable.arguidance_pan
            )
        )
    }

    /**
     * Returns true while guidance remains and false once the queue is exhausted.
     */
    fun tick(time: Long = System.currentTimeMillis(), groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?): Boolean {
        Log.d("COUNTDOWN tick")
        val stepCopy = currentStep

        // guidance should be shown for the current step by this point (nextStep sets it to be shown)
        if (stepCopy != null) {
            return if (stepCopy.canProceed(groundScanned, compassAccuracy, locationAccuracy, time)) {
                stepCopy.onProceed?.invoke()
                nextStep(time)
            }
            else {
                val title = stepCopy.title()
                val description = stepCopy.description()
                val image = stepCopy.image()
                // lastImage == null makes a step whose image is null be sent again on every tick.
                if (lastTitle != title || lastDescription != description || lastImage == null || lastImage != image) {
                    listener.guidanceUpdated(stepCopy)
                    lastTitle = title
                    lastDescription = description
                    lastImage = image
                }
                true
            }
        }

        // With no current step, for example on the first tick after setupSteps, this only starts
        // the first queued step. Its guidance is sent on a later tick.
        return nextStep(time)
    }

    private fun nextStep(time: Long): Boolean {
        if (steps.isEmpty()) {
            isFinished = true
            listener.guidanceUpdated(null)
            return false
        }
        else {
            // Steps leave the queue from the front, so they run in the order setupSteps added
            // them.
            val step = steps.removeAt(0)
            currentStep = step
            step.onShown(time)
            return true
        }
    }

}
