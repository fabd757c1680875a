/*
 * An item listed under a MagnusLocation; @JvmOverloads adds a Java constructor without category,
 * which is then null, while additional stays required.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusResource @JvmOverloads internal constructor(
	@KlaxonDate val modified: Date,
	val id: String,
	val url: String,
	val title: String,
	val summary: String,
	val type: String,
	val tags: List<String>,
	val category: String? = null,
	val additional: Boolean
)
