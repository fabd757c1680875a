/*
 * Guidance step that waits for a steady location fix while cycling through six descriptions, one
 * every ten seconds. canProceed keeps the last ten readings at or below LOCATION_ACCURACY and
 * passes once ten are held. Worse readings are skipped, and a missing reading clears them all.
 */
package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

class LocationGuidance(
    private val link: String?,
    whenShown: (() -> Unit)?,
    onProceed: (() -> Unit)?
) : PhotoGalleryGuidance(
    whenShown,
    onProceed
) {

    companion object {
        private const val MIN_LOCATIONS_NEEDED = 10
        const val LOCATION_ACCURACY = 10
    }

    private val descriptions = listOf(
        "PhotoGalleryGuidance.LocationGuidanceDescription1",
        "PhotoGalleryGuidance.LocationGuidanceDescription2",
        "PhotoGalleryGuidance.LocationGuidanceDescription3",
        "PhotoGalleryGuidance.LocationGuidanceDescription4",
        "PhotoGalleryGuidance.LocationGuidanceDescription5",
        "PhotoGalleryGuidance.LocationGuidanceDescription6"
    )
    /**
     * Grows without limit; description() wraps it, so index 7 shows the second text.
     */
    private var currentDescriptionIndex = 0
    /**
     * Starts as null, so the first canProceed call begins the ten-second timer.
     */
    private var descriptionLastChanged: Long? = null
    private var lastAccuracies = mutableListOf<Int>()

    override fun description(): String {
        return descriptions[currentDescriptionIndex.rem(descriptions.size)]
    }

    override fun canProceed(
        groundScanned: Boolean?,
        compassAccuracy: Int?,
        locationAccuracy: Int?,
        time: Long
    ): Boolean {
        if (descriptionLastChanged == null) {
            descriptionLastChanged = time
        }
        // The description only advances inside canProceed, once more than 10000 ms have passed.
        if ((time - (descriptionLastChanged ?: time)) > 10 * 1000) {
            descriptionLastChanged = time
            currentDescriptionIndex += 1
        }

        locationAccuracy?.also {
            if (it <= LOCATION_ACCURACY) {
                lastAccuracies.add(it)
            }
            // Caps the window: an eleventh reading drops the oldest, leaving ten.
            if (lastAccuracies.size > MIN_LOCATIONS_NEEDED) {
                lastAccuracies.removeAt(0)
            }
        } ?: lastAccuracies.clear()

        // Example: ten readings of 5 pass, but a null in between empties the list, and then ten
        // new good readings are needed.
        return if (lastAccuracies.size >= MIN_LOCATIONS_NEEDED) {
            var result = true
            lastAccuracies.forEach {
                if (it > LOCATION_ACCURACY) {
                    result = false
                }
            }
            result
        } else {
            false
        }
    }

    override fun helpLink(): String? {
        return link
    }

    override fun image(): Int {
        return R.drawable.arguidance_walk
    }

    override fun title(): String {
        return "PhotoGalleryGuidance.LocationGuidanceTitle"
    }
}
