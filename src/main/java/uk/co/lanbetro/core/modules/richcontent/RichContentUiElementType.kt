/*
 * Element kinds RichContentUiElement recognises; UNSUPPORTED renders nothing.
 */
package uk.co.lanbetro.core.modules.richcontent

enum class RichContentUiElementType {
    UNSUPPORTED,
    QUESTION_SINGLE_CHOICE,
}
