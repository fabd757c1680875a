/*
 * Holds one search hit, and each flag checks the bundleId prefix, so an id such as "place12"
 * reports only isPlace.
 */
package uk.co.lanbetro.core

/**
 * Information about search results from the database.
 */
class DatabaseSearchResult(
    val bundleId: String,
    val title: String,
    val content: String
) {
    val isPage: Boolean
        get() = bundleId.startsWith("page")
    val isPlace: Boolean
        get() = bundleId.startsWith("place")
    val isTrail: Boolean
        get() = bundleId.startsWith("trail")
}
