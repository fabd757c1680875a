/*
 * Item record in a different shape from NoticeboardItem: start and end stay unparsed strings, it
 * has a name and a NoticeboardLink rather than a title and url, and it holds optional translation
 * maps.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class NoticeboardItemV2(val id: String,
                           val image: String?,
                           val name: String,
                           val summary: String?,
                           val start: String,
                           val end: String?,
                           val translationIds: Map<String, String>?,
                           val translations: Map<String, Map<String, NoticeboardTranslation>>?,
                           val type: NoticeboardItemType,
                           val link: NoticeboardLink?
                           )
