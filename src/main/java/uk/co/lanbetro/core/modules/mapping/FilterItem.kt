/*
 * Filter entry of type TAG or TRAILS, with an optional tag id and label.
 */
package uk.co.lanbetro.core.modules.mapping

class FilterItem(
    val tagId: String?,
    val type: FilterItemType,
    val label: String? = null
)
