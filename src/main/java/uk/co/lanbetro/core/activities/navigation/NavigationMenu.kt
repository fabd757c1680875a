/*
 * Holds the group list deserialised from the theme's menu JSON.
 */
package uk.co.lanbetro.core.activities.navigation

class NavigationMenu {

    // The JSON menu structure
    val groups: List<NavigationMenuGroup>

    constructor(groups: List<NavigationMenuGroup>) {
        this.groups = groups
    }

}
