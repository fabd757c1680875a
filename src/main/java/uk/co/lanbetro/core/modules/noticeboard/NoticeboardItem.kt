/*
 * Immutable record of one noticeboard entry with a required title and start; a null end or url
 * changes how the fragment filters or opens it.
 */
package uk.co.lanbetro.core.modules.noticeboard

import java.util.Date

data class NoticeboardItem(val id: String,
                           val image: String?,
                           val title: String,
                           val summary: String?,
                           val start: Date,
                           val end: Date?,
                           val type: NoticeboardItemType,
                           val url: String?
                           )
