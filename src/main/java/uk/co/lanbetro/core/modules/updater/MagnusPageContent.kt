/*
 * One page content block tagged by type; every other field is optional and null by default.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageContent internal constructor(
	val type: String,
	val text: String? = null,
	val images: List<MagnusPageImage>? = null,
	val items: Map<String, String>? = null,
	val title: String? = null,
	val rows: List<List<String>>? = null
)
