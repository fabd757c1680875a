/*
 * Inserts the contents of a named asset template into an HTML page, right after "<body>" for "top"
 * and right before "</body>" for any other position.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context

import uk.co.lanbetro.core.utils.AssetReader

class HtmlInjector {
    companion object {
        fun inject(
            context: Context,
            templateName: String,
            positionString: String, // "top", otherwise bottom
            html: String
        ): String {
            val templateHtml = AssetReader.readFileAsString(context, templateName)

            return if (positionString == "top") {
                // Every exact lowercase tag is matched; without one, the page is returned
                // unchanged.
                html.replace("<body>", "<body>" + templateHtml)
            } else {
                html.replace("</body>", templateHtml + "</body>")
            }
        }
    }
}
