/*
 * Wraps a list of content items; the list itself may be null.
 */
package uk.co.lanbetro.core.model

data class ContentItemBundle(val contentItems: List<ContentItem>?)
