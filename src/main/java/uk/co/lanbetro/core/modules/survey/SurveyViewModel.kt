/*
 * Builds the flat row list for a survey screen and reads and writes the user's answers. The init
 * block turns the bundle's questions into Item rows, and each row carries a question index and,
 * for option rows, an option index. The accessors use those same indexes to reach back into
 * data.questions. Answers live in state.answers keyed by question id, holding either an option id
 * or free text, and each write replaces that map with a new one.
 */
package uk.co.lanbetro.core.modules.survey

import android.net.Uri

import uk.co.lanbetro.core.model.Survey
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyOption
import uk.co.lanbetro.core.model.SurveyQuestion
import uk.co.lanbetro.core.model.SurveyState
import uk.co.lanbetro.core.model.TrailBundle

class SurveyViewModel(val survey: SurveyBundle, val state: SurveyState, val relatedTrail: TrailBundle?) {
    /**
     * Throws if the bundle has no data, and so does each accessor that reads it.
     */
    val data: Survey
        get() = survey.data!!

    fun linkUrl(): String? {
        return data.linkUrl
    }

    /**
     * Example: a text question followed by a three-option question gives TITLE, QUESTION 0, TEXT
     * 0, QUESTION 1, three OPTION rows for question 1 with option indexes 0 to 2, then SUBMIT,
     * which is eight rows in all.
     */
    val items = mutableListOf<Item>()

    init {
        items.add(Item(ItemType.TITLE))
        // data may be null, leaving only the title and submit items
        survey.data?.let { data ->
            for ((index, question) in data.questions?.withIndex() ?: emptyList()) {
                items.add(Item(ItemType.QUESTION, index))
                // A text type is checked before horizontal, and a horizontal question gets a
                // single RATING row instead of one row per option.
                when {
                    question.type == "text" -> items.add(Item(ItemType.TEXT, index, maxLength = question.maxLength, optional = question.optional ?: false))
                    question.horizontal == true -> items.add(Item(ItemType.RATING, index))
                    else -> question.options.forEachIndexed { optionIndex, _ -> items.add(Item(ItemType.OPTION, index, optionIndex)) }
                }
            }
        }

        items.add(Item(ItemType.SUBMIT))
    }

    fun allQuestionsAnswered(): Boolean {
        // missing data or questions count as not answered
        survey.data?.let { data ->
            val questions = data.questions ?: return false
            for (question in questions) {
                // Only required questions are checked, and an optional left null counts as
                // required. An empty text answer counts as unanswered, and an empty question list
                // returns true.
                if (question.optional != true) {
                    val answer = state.answers[question.id]
                    if (answer == null || answer.isEmpty()) {
                        return false
                    }
                }
            }
            return true
        }

        return false
    }

    fun question(index: Int): SurveyQuestion {
        return data.questions!![index]
    }

    fun answer(questionIndex: Int, answerIndex: Int): SurveyOption {
        return data.questions!![questionIndex].options[answerIndex]
    }

    fun indexOfQuestion(question: SurveyQuestion): Int {
        // Matches by id rather than by identity, and returns -1 when no question has that id.
        return data.questions!!.indexOfFirst { it.id == question.id }
    }

    fun answerSelected(questionIndex: Int, answerIndex: Int): Boolean {
        val question = data.questions!![questionIndex]
        val selected = state.answers[question.id]
        val answer = question.options[answerIndex]
        return selected == answer.id
    }

    fun selectedAnswerIndex(questionIndex: Int): Int {
        val question = data.questions!![questionIndex]
        // Returns -1 both when nothing is stored and when the stored value matches no option id,
        // such as free text.
        val selectedAnswer = state.answers[question.id] ?: return -1
        return question.options.withIndex().indexOfFirst { it.value.id == selectedAnswer }
    }

    fun showSelectedForAnswer(questionIndex: Int, answerIndex: Int): Boolean {
        val question = data.questions!![questionIndex]
        val selected = state.answers[question.id]
        if (selected == question.options[answerIndex].id) {
            return true
        }

        // With cumulative highlighting, options before the chosen one also show as selected: if
        // option 2 is chosen, options 0 and 1 highlight too. With no match, indexOfFirst gives -1
        // and nothing extra highlights.
        if (question.cumulativeHighlighting == true) {
            val selectedIndex = question.options.indexOfFirst { it.id == selected }
            return answerIndex < selectedIndex
        }

        return false
    }

    fun setAnswerSelected(questionIndex: Int, answerIndex: Int) {
        val question = data.questions!![questionIndex]
        val answer = question.options[answerIndex]
        // Replaces any earlier answer for this question, so each question holds one option at a
        // time.
        state.answers = state.answers + (question.id to answer.id)
    }

    fun setAnswerText(questionIndex: Int, text: String) {
        val question = data.questions!![questionIndex]
        state.answers = state.answers + (question.id to text)
    }

    fun answerText(questionIndex: Int): String {
        val question = data.questions!![questionIndex]
        return state.answers[question.id] ?: ""
    }

    fun relatedItemValue(items: String, key: String, defaultValue: String): String {
        // Reads key from an ampersand-separated key=value string by parsing it as a URL query, and
        // falls back to defaultValue when the key is absent.
        return Uri.parse("http://example/com?$items").getQueryParameter(key) ?: defaultValue
    }

    enum class ItemType(val value: Int) {
        TITLE(0),
        QUESTION(1),
        OPTION(2),
        RATING(3),
        TEXT(4),
        SUBMIT(5)
    }

    class Item(val type: ItemType, val index1: Int? = null, val index2: Int? = null, val optional: Boolean = false, val maxLength: Int? = null)
}
