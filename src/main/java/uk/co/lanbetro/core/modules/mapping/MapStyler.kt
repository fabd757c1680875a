/*
 * Builds a Google Maps style JSON array from feature visibility switches and an optional road
 * colour, then applies it to a map. fromTheme reads these settings from the theme, and styleMap
 * turns each setting into one style rule.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MapStyleOptions
import uk.co.lanbetro.core.theme.Theme

class MapStyler(
    private val features: Map<MapFeature, Boolean>,
    private val allRoadsColor: String?,
) {
    /**
     * Each feature gives one rule that turns visibility on or off for all its elements, and a
     * colour, if set, adds a road geometry rule. With no features and no colour the style is an
     * empty array.
     */
    fun styleMap(map: GoogleMap) {
        val jsonParts = mutableListOf<String>()

        features.forEach { (feature, visible) ->
            val style = """
                {
                "featureType": "${feature.value}",
                "elementType": "all",
                "stylers": [
                {
                "visibility": "${if (visible) "on" else "off"}"
                }
                ]
                }
            """.trimIndent()
            jsonParts.add(style)
        }

        // The colour is inserted unchanged between quotes, so it must already be text that is
        // valid inside a JSON string.
        allRoadsColor?.let {
            jsonParts.add("""
                {
                "featureType": "road",
                "elementType": "geometry",
                "stylers": [
                {
                "color": "$allRoadsColor"
                }
                ]
                }
            """.trimIndent())
        }

        val json = "[" + jsonParts.joinToString(",") + "]"
        val mapStyleOptions = MapStyleOptions(json)
        map.setMapStyle(mapStyleOptions)
    }

    companion object {
        /**
         * Keys missing from the theme are left out, so only configured features get a rule and the
         * road colour stays null.
         */
        fun fromTheme(): MapStyler {
            val theme = Theme.getInstance()

            val features = mutableMapOf<MapFeature, Boolean>()
            if (theme.has("modules.map.style.all")) {
                val poi = theme.getBoolean("modules.map.style.all")
                features[MapFeature.POI_ALL] = poi
            }

            if (theme.has("modules.map.style.business")) {
                val poi = theme.getBoolean("modules.map.style.business")
                features[MapFeature.POI_BUSINESS] = poi
            }

            val allRoadsColor = if (theme.has("modules.map.style.road_color")) {
                theme.getString("modules.map.style.road_color")
            } else null

            return MapStyler(
                features,
                allRoadsColor,
            )
        }
    }
}
