/*
 * Base layers the map controller can show, including the offline tile variants.
 */
package uk.co.lanbetro.core.modules.mapping

enum class NuMapStyle {
    NONE, STREETS, SATELLITE, OFFLINE_TILES, OFFLINE_TILES_STREETS

}
