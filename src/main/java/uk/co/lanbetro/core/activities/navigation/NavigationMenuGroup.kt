package uk.co.lanbetro.core.activities.navigation

/**
 * A titled group of the theme's "menu" JSON; items keep their JSON order.
 */
class NavigationMenuGroup {

    val title: String // Localisation key
    val items: List<NavigationMenuItem>

    constructor(title: String, items: List<NavigationMenuItem>) {
        this.title = title
        this.items = items
    }

}
