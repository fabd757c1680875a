/*
 * Describes map toolbar buttons as an icon drawable, a help text key and an action name that tells
 * the caller what a tap should do. Factory functions build each known button, and standardButtons
 * assembles a list of them from feature switches.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.R

class MapToolbarButton(
    val iconId: Int,
    val helpId: String,
    val actionName: String,
) {

    companion object {
        /**
         * Action names used by the factories; one name can serve several buttons, as both reset
         * buttons use ACTION_RESET.
         */
        const val ACTION_GPS = "gps"
        const val ACTION_RESET = "reset"
        const val ACTION_CENTERING = "centering"
        const val ACTION_FILTER = "filter"
        const val ACTION_LAYERS = "layers"

        const val ACTION_PAUSE_TRAIL = "pause_trail"
        const val ACTION_UNPAUSE_TRAIL = "unpause_trail"

        fun gpsButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_gps,
                "MapToolbarGpsButtonHelp",
                ACTION_GPS,
            )
        }

        fun layersButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_layers,
                "MapToolbarLayersButtonHelp",
                ACTION_LAYERS,
            )
        }

        fun centeringButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_auto_centering,
                "MapToolbarAutoCenteringButtonHelp",
                ACTION_CENTERING,
            )
        }

        fun resetPlacesButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_reset,
                "MapToolbarRecentreButtonHelp",
                ACTION_RESET,
            )
        }

        /**
         * Same action and help key as resetPlacesButton; only the icon differs.
         */
        fun resetTrailButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_trail_reset,
                "MapToolbarRecentreButtonHelp",
                ACTION_RESET,
            )
        }

        fun filterButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_filter,
                "MapToolbarFilterButtonHelp",
                ACTION_FILTER,
            )
        }

        fun pauseTrailButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_pause_trail,
                "MapToolbarPauseTrailHelp",
                ACTION_PAUSE_TRAIL,
            )
        }

        fun unpauseTrailButton(): MapToolbarButton {
            return MapToolbarButton(
                R.drawable.map_toolbar_unpause_trail,
                "MapToolbarUnpauseTrailHelp",
                ACTION_UNPAUSE_TRAIL,
            )
        }

        /**
         * Buttons come in a fixed order: centering, layers, gps, reset, filter, then pause and
         * unpause. isTrail selects the trail or places reset icon. pause adds buttons only for
         * trails, and then it adds both pause and unpause. Example: every flag true gives seven
         * buttons, while the same flags with isTrail false give five.
         */
        fun standardButtons(
            gps: Boolean,
            layers: Boolean,
            centering: Boolean,
            reset: Boolean,
            filter: Boolean,
            isTrail: Boolean,
            pause: Boolean
        ): List<MapToolbarButton> {
            val buttons = mutableListOf<MapToolbarButton>()
            if (centering) {
                buttons.add(centeringButton())
            }
            if (layers) {
                buttons.add(layersButton())
            }
            if (gps) {
                buttons.add(gpsButton())
            }
            if (reset) {
                if (isTrail) {
                    buttons.add(resetTrailButton())
                } else {
                    buttons.add(resetPlacesButton())
                }
            }
            if (filter) {
                buttons.add(filterButton())
            }

            if (isTrail) {
                if (pause) {
                    buttons.add(pauseTrailButton())
                    buttons.add(unpauseTrailButton())
                }
            }

            return buttons
        }
    }
}
