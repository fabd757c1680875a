/*
 * Groups locale pages, places, trails and tags with a last-modified string.
 */
package uk.co.lanbetro.core.cms

class LocaleBundlesDataWrapper(
    val pages: List<LocalePageBundleData>,
    val places: List<LocalePlaceBundleData>,
    val trails: List<LocaleTrailBundleData>,
    val tags: List<LocaleTagBundleData>,
    val lastModified: String,
)
