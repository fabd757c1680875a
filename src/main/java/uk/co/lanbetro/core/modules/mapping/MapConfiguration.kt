/*
 * Works out which map layer styles and toolbar controls are offered by reading theme settings
 * once, at construction. Constructor flags can switch off auto-centring/rotation and the filter
 * whatever the theme says. The property defaults are assigned first and then overwritten by
 * readFromTheme in init. If init were moved above these declarations, the initializers would run
 * after it and reset the theme values.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.theme.Theme

class MapConfiguration(
    private val disableAutoCenteringAndRotation: Boolean = false,
    private val disableFilter: Boolean = false
) {
    var autoCenteringAvailable: Boolean = false
    var autoRotationAvailable: Boolean = false
    /**
     * This default never survives construction: if the theme names no known type, the list ends up
     * empty rather than STREET and SATELLITE.
     */
    var availableMapLayerStyles: List<MapLayerStyle> = listOf(MapLayerStyle.STREET, MapLayerStyle.SATELLITE)
    var resetMapZoomAvailable: Boolean = true
    var filterAvailable: Boolean = true

    init {
        readFromTheme();
    }

    private fun readFromTheme() {
        val theme = Theme.getInstance();
        // Map layer types
        val mapTypeNames = theme.getList("modules.map.map_types", String::class.java);
        val availableMapLayerStyles: MutableList<MapLayerStyle> = ArrayList()
        for (typeName in mapTypeNames) {
            // Unknown names give null and are dropped, and duplicates are kept in order:
            // ["normal", "terrain", "satellite"] becomes [STREET, SATELLITE].
            val mapLayer = when (typeName) {
                "normal" -> MapLayerStyle.STREET
                "satellite" -> MapLayerStyle.SATELLITE
                "offline_tiles" -> MapLayerStyle.OFFLINE
                "offline_tiles_normal" -> MapLayerStyle.OFFLINE_STREET
                else -> null
            };
            if (mapLayer != null) {
                availableMapLayerStyles.add(mapLayer);
            }
        }
        this.availableMapLayerStyles = availableMapLayerStyles;
        // Auto-centre and auto-rotate
        autoCenteringAvailable = theme.getBoolean("modules.map.toolbar.auto_centering")
                && !disableAutoCenteringAndRotation;
        autoRotationAvailable = theme.getBoolean("modules.map.toolbar.auto_rotation")
                && !disableAutoCenteringAndRotation;
        // Reset map zoom
        resetMapZoomAvailable = theme.getBoolean("modules.map.toolbar.reset_map_zoom");
        // Filter shown
        filterAvailable = theme.getBoolean("modules.map.toolbar.filter") && !disableFilter;
    }
}
