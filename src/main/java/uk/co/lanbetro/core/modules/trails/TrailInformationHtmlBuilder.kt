/*
 * Turns text into HTML line by line: empty lines drop out, lines starting with "<" pass through,
 * and the others become paragraphs.
 */
package uk.co.lanbetro.core.modules.trails

class TrailInformationHtmlBuilder(private val body: String) {

    private fun htmlForLine(line: String): String? {
        return if (line == "") {
            null
        } else if (!line.startsWith("<")) {
            "<p>$line</p>"
        } else {
            line
        }
    }

    fun build(): String {
        val lines = body.split("\n".toRegex()).mapNotNull { line -> htmlForLine(line) }
        return lines.joinToString("\n")
    }
}
