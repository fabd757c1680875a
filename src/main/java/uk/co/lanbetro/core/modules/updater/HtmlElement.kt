/*
 * Builds one HTML fragment as a string: content wrapped in a tag with attributes, or the bare
 * content when the tag is empty.
 */
package uk.co.lanbetro.core.modules.updater

import java.net.URL

class HtmlElement(val tag: String, content: String, attributes: String) {
	val content: String
	val attributes: String

	/**
	 * An empty attribute string still leaves a space, so p("hi") renders as "<p >hi</p>".
	 */
	fun string(): String =
		if (tag == "") content else "<$tag $attributes>$content</$tag>"

	companion object {
		fun p(text: String): HtmlElement =
			HtmlElement("p", text, "")

		fun raw(text: String): HtmlElement =
			HtmlElement("", text, "")

		fun link(url: URL, title: String): HtmlElement =
			HtmlElement("a", title, "href='$url'")
	}

	init {
		this.content = content
		this.attributes = attributes
	}
}
