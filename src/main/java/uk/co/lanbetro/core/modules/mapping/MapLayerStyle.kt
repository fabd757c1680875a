/*
 * The map layer choices that MapConfiguration builds from the theme's map type names.
 */
package uk.co.lanbetro.core.modules.mapping

enum class MapLayerStyle {
    STREET,
    SATELLITE,
    OFFLINE,
    OFFLINE_STREET,
}
