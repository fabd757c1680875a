/*
 * Describes one menu entry from the theme JSON: which module it opens, its display text and icon,
 * plus optional per-module settings.
 */
package uk.co.lanbetro.core.activities.navigation

class NavigationMenuItem {

    val module: String // Module tag
    val title: String // Localisation key
    val icon: String // Drawable name
    val config: Map<String, Any>? // Additional configuration data

    constructor(
        module: String,
        title: String,
        icon: String,
        config: Map<String, Any>?,
    ) {

        this.module = module
        this.title = title
        this.icon = icon
        this.config = config

    }

}
