/*
 * Top-level bundle payload: a last-modified string plus lists of places, pages and trails.
 */
package uk.co.lanbetro.core.cms

data class BundlesDataWrapper(
    val lastModified: String,
    val places: List<PlaceBundleData>,
    val pages: List<PageBundleData>,
    val trails: List<TrailBundleData>
)
