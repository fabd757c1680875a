/*
 * Holds where a notice links to: a link type, an optional id, or a custom link.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class NoticeboardLink(
    val typeId: String?, val type: String, val customLink: String?
)
