package uk.co.lanbetro.core.helpers

import android.text.Html

/**
 * General purpose static utilities for working with strings.
 */
class StringUtils {

    companion object {

        /**
         * Group 1 is the code after "&#", at least two lowercase letters or digits, e.g. "39" from
         * "&#39;".
         */
        private val unicodeRegex = "&\\B#([a-z0-9]{2,})(?![~!@#\$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)".toRegex()


        fun parseUnicode(content: String): String {

            // Only proceed with regex matching if the string contains the escape character
            if (!content.contains("&")) {
                return content
            }

            var newContent = content
            for (unicode in unicodeRegex.findAll(newContent)
                    .map { it.groupValues[1] }) {

                val originalValue = "&#" + unicode + ";"
                // Each matched entity is decoded on its own and re-escaped; the final fromHtml pass
                // then decodes it once along with whatever remains.
                newContent = newContent.replace(originalValue, Html.escapeHtml(Html.fromHtml(originalValue)))
            }

            return Html.fromHtml(newContent).toString()
        }

    }  // End companion object

}
