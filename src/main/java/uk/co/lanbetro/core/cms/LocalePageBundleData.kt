/*
 * Holds one page as parsed, before its text is localised.
 */
package uk.co.lanbetro.core.cms

class LocalePageBundleData(
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val content: String
)
