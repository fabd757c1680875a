/*
 * Describes one icon by title, id and icon value, with an optional modified date.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusIcon internal constructor(
	val title: String,
	val id: String,
	val icon: String,
	@KlaxonDate val modified: Date?
)
