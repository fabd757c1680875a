/*
 * Drives a map/list switch for one trail, feeding a RecyclerView of waypoints and nearby places.
 * The constructor picks the place pages that share a badge group with the trail and are not
 * already tied to one of its waypoints. It also builds the waypoint icon once, wires the adapter
 * and row taps, and labels and styles the two segment buttons. reloadData flattens headings,
 * waypoint rows and place rows into MapListRowData for the adapter, which starts empty, so nothing
 * is listed until it runs. showMap and showList swap visibility between the list and otherViews,
 * restyle both buttons and notify the listener.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.location.Location
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TagImageType
import uk.co.lanbetro.core.model.TagManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class MapListController(
    context: Context,
    private val recyclerView: RecyclerView,
    private val showMapButton: Button,
    private val showListButton: Button,
    private val otherViews: List<View?>,
    private val trail: TrailBundle,
    private val listener: MapControllerListener
) {
    private val theme: Theme = Theme.getInstance()
    private val places: List<PageBundle>
    /**
     * Computed once and shared by every waypoint row; when null, each row decodes the bundled
     * fallback drawable instead.
     */
    private val waypointBitmap: Bitmap?
    private var viewAdapter: MapListAdapter?
    private val viewManager: RecyclerView.LayoutManager

    init {
        val badgeGroups = trail.badgeGroups
        val definedWaypoints = trail.definedWaypoints

        // IDs of places that waypoints already point at; those places are left out of the places
        // section so each appears only through its waypoint row.
        val disqualifiedIds = definedWaypoints
            .mapNotNull { it.placeBundleId }

        // A place qualifies when any of its badge groups is one of the trail's. For example, trail
        // groups [A, B] and place groups [C, B] qualify, unless the place's bundleId is in
        // disqualifiedIds. The order returned by getBundles is kept.
        places = LanbeTroBundleManager
            .getBundles(context, "PageBundles", "place", PageBundle::class.java)
            .filter { pb ->
                pb.badgeGroups.any { it in badgeGroups } && pb.bundleId !in disqualifiedIds
            }

        waypointBitmap = createWaypointBitmap(context, trail, theme)

        // Starts with no rows; the list stays empty until reloadData supplies them.
        viewAdapter = MapListAdapter(emptyList(), trail)
        viewManager = LinearLayoutManager(context)

        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        recyclerView.addOnItemTouchListener(
            RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // position counts heading rows too; headings carry null data, so tapping one
                    // returns here without calling the listener.
                    val data = viewAdapter?.rows?.get(position)?.data ?: return
                    when (data) {
                        is PageBundle -> listener.onMapListDidSelectPlace(data)
                        is DefinedWaypoint -> listener.onMapListDidSelectWaypoint(data)
                        else -> {}
                    }
                }
            }, true)
        )

        this.showMapButton.text = Localiser.stringForIdentifier("MapListMapSegment")
        this.showMapButton.setOnClickListener { showMap() }

        this.showListButton.text = Localiser.stringForIdentifier("MapListListSegment")
        this.showListButton.setOnClickListener { showList() }

        // Runs after the localised labels are set, so the uppercase form replaces them.
        if (theme.getBoolean("modules.map.map_list_switcher_all_caps")) {
            showMapButton.text = (showMapButton.text as String?)?.uppercase()
            showListButton.text = (showListButton.text as String?)?.uppercase()
        }

        // Only the button styling starts in map mode; visibility of the list and otherViews is
        // left as laid out until a button is tapped.
        updateSegmentButton(showMapButton, true)
        updateSegmentButton(showListButton, false)
    }

    fun reloadData(context: Context, currentLocation: Location?) {
        val rows = mutableListOf<MapListRowData>()

        // The waypoints heading is always added, even when the trail defines no waypoints.
        rows.add(MapListRowData(
            MapListRowType.SECTION_HEADING,
            Localiser.stringForIdentifier("MapListWaypointsHeading")!!,
            null, null, null, null
        ))
        // The index makes the hero label 1-based, so the first waypoint shows "1".
        for ((index, waypoint) in trail.definedWaypoints.withIndex()) {
            rows.add(rowDataForWaypoint(context, waypoint, index))
        }

        // The places heading and its rows appear only when at least one place qualified in the
        // constructor.
        if (places.isNotEmpty()) {
            rows.add(MapListRowData(
                MapListRowType.SECTION_HEADING,
                Localiser.stringForIdentifier("MapListPlacesHeading")!!,
                null, null, null, null
            ))
            for (place in places) {
                rows.add(rowDataForPlace(context, place, currentLocation))
            }
        }

        viewAdapter?.reloadRows(rows)
    }

    /**
     * True only when the list is GONE; an INVISIBLE list does not count as the map showing.
     */
    val isMapVisible: Boolean
        get() = recyclerView.visibility == View.GONE

    private fun showList() {
        updateSegmentButton(showMapButton, false)
        updateSegmentButton(showListButton, true)
        // Null entries in otherViews are skipped.
        for (v in otherViews) v?.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        listener.onListShown()
    }

    private fun showMap() {
        updateSegmentButton(showMapButton, true)
        updateSegmentButton(showListButton, false)
        for (v in otherViews) v?.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        listener.onMapShow()
    }

    /**
     * Two styling paths are used. Theme colours are used when trail colours are turned off and a
     * selected background colour is themed. Otherwise the trail's primary and secondary colours
     * are used, falling back to the theme's button colours.
     */
    private fun updateSegmentButton(button: Button, selected: Boolean) {
        theme.setFont("general.ui_button_primary_font", button)
        val useTrailColor = theme.getExplicitBoolean("modules.trails.use_trail_color_map_list_switcher", true)

        if (!useTrailColor && theme.has("modules.map.map_list_switcher_selected_button_background_color")) {
            val backgroundDrawable = GradientDrawable().apply {
                val stateList = if (selected) {
                    theme.generateColorStateList(
                        "modules.map.map_list_switcher_selected_button_background_color",
                        "modules.map.map_list_switcher_selected_button_background_color_highlighted"
                    )
                } else {
                    theme.generateColorStateList(
                        "modules.map.map_list_switcher_unselected_button_background_color",
                        "modules.map.map_list_switcher_unselected_button_background_color_highlighted"
                    )
                }
                setColor(stateList)
                // Both states get a 1dp border in the selected background colour.
                setStroke(theme.dpToPixels(button.context, 1), theme.getColor("modules.map.map_list_switcher_selected_button_background_color"))
                setShape(GradientDrawable.RECTANGLE)
            }
            button.background = backgroundDrawable
            button.setTextColor(if (selected) theme.getColor("modules.map.map_list_switcher_selected_button_text_color") else theme.getColor("modules.map.map_list_switcher_unselected_button_text_color"))

        } else {
            val primary = if (useTrailColor) {
                // An unparseable trail colour falls back to the theme's button colour instead of
                // failing.
                try { ColorUtils.parseColor(trail.primaryColor) } catch (e: Exception) {
                    theme.getColor("general.ui_button_primary_normal_color")
                }
            } else {
                theme.getColor("general.ui_button_primary_normal_color")
            }

            val primaryText = if (useTrailColor) {
                try { ColorUtils.parseColor(trail.secondaryColor) } catch (e: Exception) {
                    theme.getColor("general.ui_button_primary_text_color")
                }
            } else {
                theme.getColor("general.ui_button_primary_text_color")
            }

            // Colours are swapped between states. With primary red and primaryText white, the
            // selected button is red with white text, and the unselected one is white with red
            // text. Both keep a red border.
            val selectedColor = if (selected) primary else primaryText
            val unselectedColor = if (selected) primaryText else primary

            val backgroundDrawable = GradientDrawable().apply {
                setColor(selectedColor)
                setStroke(theme.dpToPixels(button.context, 1), primary)
            }
            button.background = backgroundDrawable
            button.setTextColor(unselectedColor)
        }
    }

    private fun rowDataForWaypoint(context: Context, waypoint: DefinedWaypoint, index: Int): MapListRowData {
        return MapListRowData(
            type = MapListRowType.WAYPOINT,
            title = waypoint.name,
            image = waypointBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.map_list_waypoint_background),
            description = waypoint.summary?.takeIf { it.isNotEmpty() },
            heroLabel = (index + 1).toString(),
            data = waypoint
        )
    }

    private fun rowDataForPlace(context: Context, place: PageBundle, currentLocation: Location?): MapListRowData {
        // Tries the place's badge image, then its map pin, then the bundled missing icon.
        val image = TagManager.bitmapForPlace(context, place, TagImageType.BADGE)
            ?: TagManager.bitmapForPlace(context, place, TagImageType.MAP_PIN)
            ?: BitmapFactory.decodeResource(context.resources, R.drawable.missing_icon)

        return MapListRowData(
            type = MapListRowType.PLACE,
            title = place.title,
            image = image,
            description = currentLocation?.let { place.getDistanceFromString(context, it) } ?: "",
            heroLabel = null,
            data = place
        )
    }

    companion object {
        /**
         * Returns either a themed pin image or a 32dp circle in the trail's primary colour,
         * depending on the theme flag. It returns null when the flag is off and the trail colour
         * is missing or cannot be parsed.
         */
        fun createWaypointBitmap(context: Context, trail: TrailBundle, theme: Theme): Bitmap? {
            var bitmap: Bitmap? = null
            if (theme.getBoolean("modules.map.trail_list_use_waypoint_pin")) {
                val pinName = trail.mediaLibraryWaypointPinName
                if (pinName != null) {
                    // The trail's media library pin takes priority; when it has no name or no
                    // bitmap, the theme's waypoint pin drawable is decoded instead.
                    bitmap = MediaLibrary.bitmapWithName(pinName, false)
                    if (bitmap != null) return bitmap
                }
                val resId = theme.getDrawableResource(context, "modules.map.map_pin_waypoint")
                bitmap = BitmapFactory.decodeResource(context.resources, resId)
            } else {
                // A null or unparseable primary colour leaves color null, so no circle is drawn
                // and null is returned.
                val color = try {
                    trail.primaryColor?.let { ColorUtils.parseColor(it) }
                } catch (e: Exception) { null }

                if (color != null) {
                    // Draws a filled oval over a square ARGB bitmap, giving a circle of the trail
                    // colour.
                    val diameter = theme.dpToPixels(context, 32)
                    val shapeDrawable = ShapeDrawable(OvalShape())
                    shapeDrawable.paint.color = color
                    shapeDrawable.paint.style = Paint.Style.FILL
                    bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    shapeDrawable.setBounds(0, 0, canvas.width, canvas.height)
                    shapeDrawable.draw(canvas)
                }
            }
            return bitmap
        }
    }
}
