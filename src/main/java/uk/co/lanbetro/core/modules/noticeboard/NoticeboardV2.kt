package uk.co.lanbetro.core.modules.noticeboard

/**
 * V2 noticeboard items
 * @param data List of v2 noticeboard items
 */
data class NoticeboardV2(
    val data: List<NoticeboardItemV2>
)
