/*
 * Expands shortcodes in an HTML string by running each pattern over the text in list order, so
 * later patterns see the output of earlier ones. Patterns that have a replacement string are
 * rewritten through regex group references. The trail-buttons pattern instead passes its captured
 * groups to a lambda, which builds anchor links from the stored trail state.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import uk.co.lanbetro.core.model.TrailCompletionManager

class HtmlShortcodeGenerator(context: Context) {
    /**
     * For example "[[button a b c]]" gives class "a" and text "b c", because the lazy second group
     * has to stretch to the closing brackets.
     */
    private val shortcodeRegex = listOf(
        Shortcode("\\[\\[button\\s(.+?)\\s(.+?)\\]\\]", "<button class='\$1'>\$2</button>", null),
        Shortcode("\\[\\[trailbuttons\\s(.+?)\\]\\]", null) { parameters ->
            if (parameters.size != 1) {
                "No trail bundle ID provided"
            } else {
                val trailBundleId = parameters.first()
                val trailCompletionManager = TrailCompletionManager(context)

                val html = mutableListOf<String>()

                // The active trail gets continue and reset links, and any other trail gets a start
                // link.
                if (trailCompletionManager.activeTrail() == trailBundleId) {
                    html += "<a href='wt://trail/$trailBundleId' class='app-button'>Continue Adventure</a>"
                    html += "<a href='wt://action-trail-reset/$trailBundleId' class='app-button'>Reset Adventure</a>"
                } else {
                    html += "<a href='wt://trail/$trailBundleId' class='app-button'>Start Adventure</a>"
                }

                if (trailCompletionManager.isTrailCompleted(trailBundleId)) {
                    html += "<a href='wt://souvenir/$trailBundleId' class='app-button'>Souvenir Selfie</a>"
                } else {
                    html += "<a href='wt://action-unlock-trail/$trailBundleId' class='app-button'>Teacher Guidance</a>"
                }

                html.joinToString("\n")
            }
        },
    )

    fun expandShortcodes(html: String): String {
        var output = html
        for (shortcode in shortcodeRegex) {
            val replace = shortcode.replacementString?.let { shortcode.regex.replace(output, it) }
                ?: shortcode.regex.replace(output) {
                    // Drops group 0, the whole match, so only the captured groups reach the
                    // replacer.
                    val parameters = it.groupValues.takeLast(it.groupValues.size - 1)
                    shortcode.replacer?.invoke(parameters) ?: ""
                }
            output = replace
        }

        return output
    }
}
