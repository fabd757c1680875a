/*
 * Pairs a list of WordPress entries with their categories.
 */
package uk.co.lanbetro.core.wordpress

class WordPressTaxonomy(
    val entries: List<WordPressEntry>,
    val categories: List<WordPressCategory>
)
