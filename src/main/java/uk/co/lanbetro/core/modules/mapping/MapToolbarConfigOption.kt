package uk.co.lanbetro.core.modules.mapping

/**
 * Describes one row in a MapToolbarConfigurator. data is passed through without being read here.
 */
class MapToolbarConfigOption(
    val type: MapToolbarConfigOptionType,
    val label: String,
    val iconId: Int?,
    val group: String?,
    val data: Any?,
) {
}
