/*
 * Names the action requested when a waypoint or place pin is picked.
 */
package uk.co.lanbetro.core.modules.explore

enum class MapListAction {

    SHOW_LIST,
    PLAY_PRIMARY_AUDIO,
    SHOW_INFO
}
