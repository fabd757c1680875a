/*
 * Builds page HTML from a named template asset and from key/value settings stored in the page's
 * own content items. A content item whose text, stripped of markup, starts with a %%SECTION%% line
 * supplies "key: value" lines. The TEMPLATE section names the asset and fills its placeholders,
 * and the CSS section gives a stylesheet name. Loop blocks in the template text are expanded
 * first, then each {{key}} is replaced, with keys ending in _image mapped to image file paths.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.text.Html
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.utils.AssetReader

class HtmlTemplate(
    val context: Context,
    val page: PageBundle
) {
    fun cssName(): String? {
        return keyValuePairs("CSS")["name"]
    }

    fun htmlForTemplate(): String? {
        val pairs = keyValuePairs("TEMPLATE")
        val templateName = pairs["template"] ?: return null
        val templateHtml = AssetReader.readFileAsString(context, "$templateName.template.html") ?: return null
        val expandedHtml = expandHtml(templateHtml, pairs)

        var html = expandedHtml
        for (entry in pairs) {
            if (entry.key == "template") {
                continue
            }
            // The value is an index among the page's image items, each of which contributes its
            // first data entry. For example "hero_image: 1" puts "images/" plus the second image's
            // filename in place of {{hero_image}}. A non-number or an out-of-range index leaves
            // the placeholder untouched.
            if (entry.key.endsWith("_image")) {
                val intVal = entry.value.toIntOrNull()
                if (intVal != null) {
                    val imageFilenames = page.contentItems.filter { it.type == ContentType.IMAGE }.mapNotNull { it.data.firstOrNull() }
                    if (intVal < imageFilenames.size) {
                        html = html.replace("{{${entry.key}}}", "images/" + imageFilenames[intVal])
                    }
                }
            } else {
                html = html.replace("{{${entry.key}}}", entry.value)
            }
        }
        return html
    }

    /**
     * Lines are trimmed and comment-only lines are dropped. A block opened by "<!-- for count -->"
     * is buffered until "<!-- end -->" and then repeated data[count] times, with %%index%% set to
     * 0, 1 and so on. So count 2 and "{{img_%%index%%_image}}" yield {{img_0_image}} and
     * {{img_1_image}} for the later _image pass.
     */
    private fun expandHtml(html: String, data: Map<String, String>): String {
        val lines = html.lines()
        var outputLines = mutableListOf<String>()
        var lineBuffer = mutableListOf<String>()
        var blockType: BlockType? = null
        var blockVariable: String? = null

        for (line in lines) {
            val trimmed = line.trim()
            if (blockType != null) {
                if (trimmed == "<!-- end -->") {
                    when (blockType) {
                        BlockType.FOR_LOOP -> {
                            // A missing or non-numeric count emits nothing from the block.
                            val count = blockVariable?.let { data[it] }?.toIntOrNull()
                            if (count != null) {
                                for (i in 0 until count) {
                                    outputLines.addAll(lineBuffer.map { it.replace("%%index%%", i.toString()) })
                                }
                            }
                        }
                        else -> {}
                    }
                    lineBuffer.clear()
                    blockType = null
                } else {
                    lineBuffer.add(trimmed)
                }
            } else if (trimmed.startsWith("<!--") && trimmed.endsWith("-->")) {
                // Comment lines are never output; "<!-- for name -->" opens a loop block
                val comps = trimmed.split(" ").drop(1).dropLast(1)
                if (comps.size == 2 && comps[0] == "for") {
                    blockType = BlockType.FOR_LOOP
                    blockVariable = comps[1]
                }
            } else {
                outputLines.add(trimmed)
            }
        }
        return outputLines.joinToString("\n")
    }

    /**
     * Uses the first content item whose lines start with the section marker and hold at least one
     * more line, and returns an empty map when none matches.
     */
    private fun keyValuePairs(section: String): Map<String, String> {
        for (contentItem in page.contentItems) {
            val lines = rawLines(contentItem)
            if ((lines.size > 1) && (lines[0] == "%%$section%%")) {
                val pairs = mutableMapOf<String, String>()
                for (line in lines.drop(1)) {
                    // Splits only at the first colon, so "title: A: B" keeps "A: B" as the value;
                    // a repeated key keeps its last value.
                    val comps = line.split(":", limit = 2)
                    if (comps.size == 2) {
                        pairs[comps[0].trim()] = comps[1].trim()
                    }
                }
                return pairs
            }
        }

        return mapOf()
    }

    private fun rawLines(contentItem: ContentItem): List<String> {
        val lines = mutableListOf<String>()
        for (data in contentItem.data) {
            val rawLines = data.lines().map {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(it).toString().trim()
                }
            }.filter { it.isNotEmpty() }
            lines.addAll(rawLines)
        }
        return lines
    }
}
