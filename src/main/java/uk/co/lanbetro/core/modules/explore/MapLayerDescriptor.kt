/*
 * Pairs a display title with the map layers it stands for.
 */
package uk.co.lanbetro.core.modules.explore

data class MapLayerDescriptor(val title: String, val layers: List<MapLayer>)
