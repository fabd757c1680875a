/*
 * Kinds of option; only CHECKBOX entries toggle state in MapToolbarConfigurator.
 */
package uk.co.lanbetro.core.modules.mapping

enum class MapToolbarConfigOptionType {
    CHECKBOX,
    BUTTON,
}
