/*
 * Holds one piece of content: its data strings, kind, optional caption and optional style.
 */
package uk.co.lanbetro.core.model

data class ContentItem(val data: List<String>, val type: ContentType, val caption: String?, val style: String?)
