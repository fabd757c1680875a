/*
 * Kinds of row shown in the map list: section headings, waypoints and places.
 */
package uk.co.lanbetro.core.modules.mapping

enum class MapListRowType { SECTION_HEADING, WAYPOINT, PLACE }
