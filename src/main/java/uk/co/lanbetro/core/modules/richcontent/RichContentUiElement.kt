/*
 * Turns a metadata source string into HTML for one interactive page element; only single-choice
 * questions produce markup, and every other type yields an empty string.
 */
package uk.co.lanbetro.core.modules.richcontent

import uk.co.lanbetro.core.model.BundleMetadata

class RichContentUiElement(source: String) {
    val metadata: BundleMetadata = BundleMetadata.from(source)

    fun generateHtml(): String {
        return when (this.type) {
            RichContentUiElementType.QUESTION_SINGLE_CHOICE -> this.generateQuestionSingleChoice()
            RichContentUiElementType.UNSUPPORTED -> ""
        }
    }

    /**
     * If any required key is missing, including any option label or value, the whole element
     * becomes an empty string. Example: uielement_options 2 reads uielement_option_1_label/value
     * and uielement_option_2_label/value; with 0, the form has no radio buttons.
     */
    private fun generateQuestionSingleChoice(): String {
        // A question always requires a name
        val name = this.metadata.string("uielement_name") ?: return ""

        // Default mandatory to false
        val mandatory = this.metadata.string("uielement_mandatory") ?: "false"

        // A question requires its number of options.
        val options = this.metadata.int("uielement_options") ?: return ""

        // The rest of the element requires at least a question title.
        val title = this.metadata.string("uielement_title") ?: return ""

        val htmlLines = mutableListOf<String>()
        htmlLines.add(
            """
            <div class="uielement uielement_type_question_single_choice" data-mandatory="$mandatory">
                <div class="uielement_title">${title}</div>
                <form>
        """.trimIndent()
        )

        for (i in 0 until options) {
            val label = this.metadata.string("uielement_option_${i + 1}_label")
                ?: return ""
            val value = this.metadata.string("uielement_option_${i + 1}_value")
                ?: return ""

            // All radios share the question name, so the browser allows one choice per question.
            htmlLines.add(
                """
                <label>
                  <input type="radio" name="$name" value="$value" />
                  <span>$label</span>
                </label>
            """.trimIndent()
            )
        }

        htmlLines.add("    </form>\n</div>")
        return htmlLines.joinToString("\n")
    }

    /**
     * Recomputed from metadata on each access; an unknown or absent uielement_type maps to
     * UNSUPPORTED.
     */
    private val type: RichContentUiElementType
        get() = when (this.metadata.string("uielement_type")) {
            "question_single_choice" -> RichContentUiElementType.QUESTION_SINGLE_CHOICE
            else -> RichContentUiElementType.UNSUPPORTED
        }
}
