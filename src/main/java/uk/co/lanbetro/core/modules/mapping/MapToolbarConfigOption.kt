/*
 * Describes one toolbar configuration entry: kind, text identifier, optional icon, category and
 * data.
 */
package uk.co.lanbetro.core.modules.mapping

class MapToolbarConfigOption(
    val type: MapToolbarConfigOptionType,
    val textIdentifier: String,
    val iconId: Int? = null,
    val category: String? = null,
    val data: Any? = null,
) {
}
