/*
 * Enumerates three base map layer choices: normal, satellite and offline.
 */
package uk.co.lanbetro.core.modules.explore

enum class MapLayer {

    NORMAL,
    SATELLITE,
    OFFLINE
}
