/*
 * Builds an HTML document by appending fragments to one buffer in call order, then wrapping them
 * with a fixed stylesheet in page(). Callers must pair startOrderedList and endOrderedList
 * themselves, because nesting is never checked.
 */
package uk.co.lanbetro.core.utils

class HtmlPage {
    private val mBody = StringBuilder()

    /**
     * Only &lt; and &gt; are decoded, so escaped tags become real markup. Other entities stay
     * encoded.
     */
    private fun decodeLinks(html: String): String {
        return html.replace("&lt;", "<").replace("&gt;", ">")
    }

    fun addParagraph(html: String) {
        mBody.append("<p>${decodeLinks(html)}</p>")
    }

    fun startOrderedList() {
        mBody.append("<ol>")
    }

    fun endOrderedList() {
        mBody.append("</ol>")
    }

    fun addListItem(html: String) {
        mBody.append("<li>${decodeLinks(html)}</li>")
    }

    fun addHorizontalLine() {
        mBody.append("<hr />")
    }

    fun addHtml(html: String) {
        mBody.append(decodeLinks(html))
    }

    /**
     * The buffer is never cleared, so each call returns every fragment added so far.
     */
    fun page(): String {
        val css = "body{font:17px helvetica;}ol li{-webkit-margin-after:1em;}"
        return "<html><head><style>$css</style></head><body>$mBody</body></html>"
    }
}
