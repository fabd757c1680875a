/*
 * Holds one link entry's identifiers, type, display text and reuse flag.
 */
package uk.co.lanbetro.core.cms

data class LinkItem(
    val id: String,
    val typeId: String?,
    val type: String,
    val text: String,
    val customLink: String?,
    val reuseview: Boolean,
)
