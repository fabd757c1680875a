/*
 * Collects map rendering settings, each starting at a field default. fromTheme creates an instance
 * and overwrites only the waypoint pin settings, the waypoint text offset and the track width from
 * theme keys. Layers, place pin settings, anchors, z-order, zoom limits and insets keep their
 * defaults.
 */
package uk.co.lanbetro.core.modules.explore

import uk.co.lanbetro.core.theme.Theme

class MapStyle {

    companion object {

		/**
		 * Theme value that both image name fields turn into null.
		 */
		const val useMediaLibrary = "use_media_library"

		fun fromTheme(theme: Theme): MapStyle {

			val style = MapStyle()

            style.usePlacePinImageForWaypoint = theme.getBoolean("modules.map.map_pin_waypoint_use_pin")

			// Make sure use_media_library comes out as null here
			style.completedWaypointPinImageName = if (theme.has("modules.map.map_pin_waypointcompleted")) theme.getString("modules.map.map_pin_waypointcompleted") else null
			if (style.completedWaypointPinImageName == useMediaLibrary)
                style.completedWaypointPinImageName = null

            // Unlike the completed image, this key is read without a has() check first.
            style.waypointPinImageName = theme.getString("modules.map.map_pin_waypoint")
            if (style.waypointPinImageName == useMediaLibrary)
                style.waypointPinImageName = null

            val list = theme.getList("modules.map.waypoint_text_offset", Float::class.java)
            style.waypointTextOffset = list
            style.trackWidth = theme.getInt("modules.map.trail_width")
            return style
        }

    }

	var layers: List<MapLayerDescriptor> = listOf(
		MapLayerDescriptor("Street", listOf(MapLayer.NORMAL)),
		MapLayerDescriptor("Satellite", listOf(MapLayer.SATELLITE)),
		MapLayerDescriptor("Offline", listOf(MapLayer.OFFLINE)))

	var trackWidth: Int = 10

	var trackZIndex: Int = 0

    var waypointPinImageName: String? = "map_waypoint_pin"

	/**
	 * Z-order is tracks 0, place pins 1 and waypoint pins 2, so waypoints draw on top.
	 */
	var waypointPinZIndex = 2

	var waypointPinAnchor: List<Float> = listOf(0.5f, 1.0f)

	var waypointTextOffset: List<Float> = listOf(0.0f, 0.0f)

	/**
	 * Stays null unless the theme sets the key to something other than the sentinel.
	 */
	var completedWaypointPinImageName: String? = null

	var usePlacePinImageForWaypoint = false

	var placePinImageName: String? = "map_pin_default"

	var placePinZIndex = 1

	var placePinAnchor: List<Float> = listOf(0.5f, 1.0f)

	var zoomToBoundsInsets: List<Float> = listOf(32.0f, 32.0f, 32.0f, 32.0f)

	var minZoom: Float = 10.0f

	var maxZoom: Float = 20.0f

}
