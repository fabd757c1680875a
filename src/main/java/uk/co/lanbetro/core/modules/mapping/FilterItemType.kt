/*
 * Kinds of FilterItem: a tag filter or the trails entry.
 */
package uk.co.lanbetro.core.modules.mapping

enum class FilterItemType {
    TAG, TRAILS
}
