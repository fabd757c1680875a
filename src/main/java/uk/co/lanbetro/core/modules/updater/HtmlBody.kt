/*
 * Collects HtmlElements in order; add returns the body for chaining, and string joins the markup
 * with no separator.
 */
package uk.co.lanbetro.core.modules.updater

class HtmlBody {
	val elements = mutableListOf<HtmlElement>()

	fun add(element: HtmlElement) = this.also { this.elements.add(element) }
	fun string(): String = this.elements.joinToString("") { it.string() }
}
