/*
 * Expands placeholder markers in page HTML in a fixed order: file includes first, then SVG
 * galleries, then dynamic blocks. Included files and gallery images are read as text from paths
 * resolved by the page's getImagePath. Because of this order, an included file may itself contain
 * gallery or block markers, and the later passes expand them. expand also reports whether the
 * dynamic-block pass changed the text.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context

import kotlin.Pair

import uk.co.lanbetro.core.model.PageBundle

class HtmlIncluder(context: Context) {
    private val includeRegex = "%%include:(.+)%%".toRegex()
    private val svgRegex = "%%svggallery:(.+)%%".toRegex()
    /**
     * Matches ${dynamic_block:name}$ or ${dynamic_block:name:args}$. The name starts with a letter
     * and has at least two characters, and group 2 keeps its leading colon. For
     * "${dynamic_block:active_trail}$", group 1 is "active_trail" and group 2 is "" rather than
     * null.
     */
    private val dynamicBlockRegex = "\\$\\{dynamic_block:([A-Za-z][A-Za-z0-9_]+)(:.+)?\\}\\$".toRegex()
    private val dynamicBlocks = DynamicBlocks(context)

    /**
     * The 2nd element in the result is true if expanding the dynamic blocks changed the html.
     */
    fun expand(
        html: String,
        page: PageBundle
    ): Pair<String, Boolean> {
        val afterExpandIncludes = expandSVGGalleries(expandIncludes(html, page), page)
        val afterExpandDynamicBlocks = expandDynamicBlocks(afterExpandIncludes, page)
        // The flag compares against the text after includes and galleries, so only dynamic-block
        // substitution can set it.
        return Pair(afterExpandDynamicBlocks, afterExpandDynamicBlocks != afterExpandIncludes)
    }

    /**
     * Each gallery marker holds comma-separated image names; images with no existing file are
     * skipped. When the page metadata has svg_image_index, a script is added that selects that
     * item in the first gallery once the page is ready.
     */
    private fun expandSVGGalleries(
        html: String,
        page: PageBundle
    ): String {
        val expandedHtml = html.replace(svgRegex) { m ->
            val imageUrls = m.groupValues[1].split(",")

            val result = mutableListOf(
                "<div class='svg-gallery'><div class='svg-items'>"
            )
            var imageCount = 0
            imageUrls.mapNotNull { url ->
                page.getImagePath(url)?.takeIf { it.exists() }?.readText()
            }.forEach {
                result.add("<div class='svg-item'>$it</div>")
                imageCount += 1
            }
            result.add("</div><div class='svg-item-selector'>")
            // Selectors run from 1 to count minus 1: three images give selectors 1 and 2, which is
            // one fewer than the number of items.
            for (i in 1 until imageCount) {
                result.add(
                    "<div class='svg-item-selector-element'>$i</div>"
                )
            }
            result.add("</div></div>")
            result.joinToString("\n")
        }

        // add a script at the bottom to select the requested page from the gallery
        return page
            .metadata
            .int("svg_image_index")
            ?.let { svgImageIndex ->
                expandedHtml +
                    """<script>
                onReadyCallbacks.push(() => SvgImageGallery.selectItemInFirstGallery($svgImageIndex));
                </script>
                """
        } ?: expandedHtml
    }

    private fun expandDynamicBlocks(
        html: String,
        page: PageBundle
    ) = html.replace(dynamicBlockRegex) { m ->
        dynamicBlocks.expandBlock(
            named = m.groupValues[1],
            argString = m.groupValues.getOrNull(2),
            page = page
        )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun expandIncludes(
        html: String,
        page: PageBundle
    ): String {
        // All include URLs are collected before any replacement, and each replace substitutes
        // every occurrence of that marker at once.
        val includeUrls = mutableListOf<String>()
        var match = includeRegex.find(html)
        while (match != null) {
            includeUrls.add(match.groupValues[1])
            match = match.next()
        }

        var modifiedHtml = html
        for (url in includeUrls) {
            val filePath = page.getImagePath(url)
            // A marker whose file does not exist is left in the HTML.
            if (filePath.exists()) {
                val content = filePath.readText()
                modifiedHtml = modifiedHtml.replace("%%include:$url%%", content)
            }
        }
        return modifiedHtml
    }
}
