/*
 * A titled page made of ordered content blocks; modified may be omitted and is then null.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusPage @JvmOverloads internal constructor(
	val title: String,
	val id: String,
	val content: List<MagnusPageContent>,
	@KlaxonDate val modified: Date? = null
)
