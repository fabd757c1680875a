/*
 * Holds one section's values as read-only properties; the last four default to null, and
 * @JvmOverloads gives Java callers constructors that leave them out.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusSection @JvmOverloads constructor(

    @KlaxonDate
    val modified: Date,

    val id: String,
    val title: String,
    val intro: String,
    val data: Map<String, String>,
    val content: String,
    val summary: String,
    val banner: String,
    val color: String,
    val color2: String,
    val route: String,
    val image: String? = null,
    val pdf: String? = null,

    val markers: List<MagnusMarker>? = null,
    val locations: List<MagnusLocation>? = null,
)
