package uk.co.lanbetro.core.modules.noticeboard

/**
 * A noticeboard translation item
 * @param translationId Translation string id of the noticeboard translation
 * @param value Translation text data
 */
data class NoticeboardTranslation(
    val translationId: String,
    val value: String
)
