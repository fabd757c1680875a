/*
 * Drives the bar that shows a place's position within a trail and steps to neighbouring stops.
 * update must run first: it stores the trail and the place's waypoint index, which previousStop
 * and nextStop use to look up the adjacent place id. They then load that place's PageBundle and
 * report it through WaypointBarListener. Theming and click handlers are only set up when the theme
 * enables the bar at construction.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class WaypointBar(contentView: View, val listener: WaypointBarListener) {

    companion object {
        fun isEnabled(): Boolean {
            return Theme.getInstance()
                .getBoolean("modules.page.show_place_bar")
        }
    }

    private val theme: Theme = Theme.getInstance()
    private val container = contentView.findViewById<LinearLayout>(R.id.lyt_waypoint_bar)
    private val previousButton = contentView.findViewById<ImageButton>(R.id.btn_waypoint_previous)
    private val stopTitle = contentView.findViewById<TextView>(R.id.txt_waypoint_bar_stop)
    private val nextButton = contentView.findViewById<ImageButton>(R.id.btn_waypoint_next)
    /**
     * Read once at construction; when the theme has no format, update never sets the title text.
     */
    private val labelFormat: String? =
        if (Theme.getInstance().has("modules.page.place_bar_format")) Theme.getInstance().getString(
            "modules.page.place_bar_format"
        ) else null

    /**
     * -1 means the place was not found in the trail, or update has not been called yet.
     */
    private var currentWaypointIndex = -1
    private var trail: TrailBundle? = null

    init {
        if (isEnabled()) {
            theme.applyTintToImageButton("modules.page.place_bar_tint", previousButton)
            theme.applyTintToImageButton("modules.page.place_bar_tint", nextButton)

            theme.applyColorToTextView("modules.page.place_bar_font_color", stopTitle)
            theme.setFont("modules.page.place_bar_font", stopTitle)

            theme.applyColorToView("modules.page.place_bar_background_color", container)

            previousButton.setOnClickListener {
                previousStop(it.context)
            }

            nextButton.setOnClickListener {
                nextStop(it.context)
            }
        }
    }

    fun show() {
        container.visibility = View.VISIBLE
    }

    fun hide() {
        container.visibility = View.GONE
    }

    /**
     * Hides the bar when the place is not a waypoint of the trail, but still stores the trail and
     * index.
     */
    fun update(trail: TrailBundle, place: PageBundle) {
        val index = trail.getWaypointIndexForLinkedPlace(place)
        val stopCount = trail.wayPoints.size

        container.visibility = if (index != -1) View.VISIBLE else View.GONE

        // update buttons and title if we have found the place in the route
        if (index != -1) {
            previousButton.isEnabled = index > 0
            // With 3 stops at index 2, 3 < 3 is false, so next is disabled on the last stop;
            // previous is disabled on index 0.
            nextButton.isEnabled = index + 1 < stopCount

            val format = this.labelFormat
            if (format != null) {
                // The shown index is 1-based: a place "Mill" at index 0 of 4 with format
                // "{{place}} ({{index}}/{{count}})" gives "Mill (1/4)".
                val newIndex = index + 1
                val title = place.title
                val label = format.replace("{{place}}", title)
                    .replace("{{index}}", newIndex.toString())
                    .replace("{{count}}", stopCount.toString())

                stopTitle.text = label
            }

            listOf(previousButton, nextButton).forEach {
                // Disabled buttons are dimmed to half opacity.
                it.alpha = if (it.isEnabled) 1.0f else 0.5f
            }

            /// Trail specific style
            if (theme.getBoolean("modules.trails.use_trail_color_for_waypoint_bar")
                && trail.primaryColor != null && trail.secondaryColor != null) {
                    // Trail colours override the theme colours only when the theme flag is on and
                    // both colours are set: the secondary colour becomes the text colour and the
                    // primary the background.
                    val textColor = ColorUtils.parseColor(trail.secondaryColor!!)
                    val backgroundColor = ColorUtils.parseColor(trail.primaryColor!!)

                    stopTitle.setTextColor(textColor)
                    container.setBackgroundColor(backgroundColor)
            }
        }

        // Stored even when the place was not found (-1), replacing any earlier position.
        this.currentWaypointIndex = index
        this.trail = trail
    }

    /**
     * Steps back one waypoint from the stored index. It does nothing if update has not stored a
     * trail or the trail has no place id for that index.
     */
    fun previousStop(context: Context) {
        val trail = this.trail ?: return

        val placeId = trail.getPlaceIdForWaypoint(this.currentWaypointIndex - 1) ?: return

        val bundle = LanbeTroBundleManager.getBundle(
            context,
            placeId,
            "PageBundles",
            "place",
            PageBundle::class.java
        )

        // A lookup that does not yield a PageBundle is dropped without notifying the listener.
        if (bundle is PageBundle) {
            this.listener.waypointUpdated(bundle)
        }
    }

    /**
     * Mirror of previousStop, stepping forward one waypoint from the stored index.
     */
    fun nextStop(context: Context) {
        val trail = this.trail ?: return

        val placeId = trail.getPlaceIdForWaypoint(this.currentWaypointIndex + 1) ?: return

        val bundle = LanbeTroBundleManager.getBundle(
            context,
            placeId,
            "PageBundles",
            "place",
            PageBundle::class.java
        )

        if (bundle is PageBundle) {
            this.listener.waypointUpdated(bundle)
        }
    }
}
