/*
 * Holds the noticeboard's items as one list in its data property.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class Noticeboard(
    val data: List<NoticeboardItem>
)
