/*
 * Holds the tab list read from the theme JSON, or null when that key is absent.
 */
package uk.co.lanbetro.core.modules.tabbar

class AppJsonTabs (
    val tabs: List<TabBarTab>?
)
