/*
 * Immutable pair of preContent and postContent strings, both optional at construction.
 */
package uk.co.lanbetro.core

class ContentConfig(
    val preContent: String = "",
    val postContent: String = ""
)
