/*
 * Shows one quiz question with up to four answer buttons, records the tapped option in quizContext
 * and moves on to the next question not yet marked correct or wrong. The starting question comes
 * from the ARG_QUESTION_NUMBER argument, read lazily by getQuestion while questionNumber is still
 * -1; after that questionNumber is the fragment's own cursor. populateQuestion styles every button
 * from Theme keys, using a "chosen_" key variant for the previously selected answer. When the
 * cursor passes the last question, quizCompleted shows a result dialog and may send one analytics
 * event based on the score.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.QuizQuestion
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

/**
 * A simple [Fragment] subclass.
 * Use the [QuizQuestionFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class QuizQuestionFragment : BaseQuizFragment() {

    /**
     * -1 means the arguments have not been read yet; getQuestion replaces it on first use.
     */
    private var questionNumber = -1

    private lateinit var txtQuestion: TextView
    /**
     * Filled in the order of the four button ids, so a button's list index is also its option
     * index.
     */
    private val buttons: MutableList<Button> = ArrayList()

    override fun getContentLayout(): Int {
        return R.layout.fragment_quiz_question
    }

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowResetMenuItem(): Boolean {
        return false
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps the instance across configuration changes, so questionNumber survives instead of
        // being read again from the arguments.
        retainInstance = true
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        quiz?.title?.let { setTitle(it) }
    }

    override fun setupContentLayout(v: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(v, savedInstanceState)

        val view = v ?: return
        val theme = Theme.getInstance()

        view.setBackgroundColor(theme.getColor("modules.quiz.background_color"))

        txtQuestion = view.findViewById<View>(R.id.txtQuestion) as TextView
        txtQuestion.setTextColor(theme.getColor("modules.quiz.body_text_color"))

        theme.setFont("modules.quiz.body_text_font", txtQuestion)

        // Cleared because setup runs again for each new view of a retained instance; appending
        // would leave stale buttons and shift the index mapping.
        buttons.clear()
        for ((index, id) in listOf(R.id.btnQuestion1, R.id.btnQuestion2, R.id.btnQuestion3, R.id.btnQuestion4).withIndex()) {
            val button = view.findViewById<View>(id) as Button
            buttons.add(button)

            button.setOnClickListener {
                // index is 0 to 3 and is compared directly with the question's correct option.
                optionButtonSelected(index)
            }
        }

        // The first call here is what turns questionNumber from -1 into the argument value.
        populateQuestion()
    }

    private fun populateQuestion() {
        getQuestion()?.let {
            txtQuestion.text = it.text
            val theme = Theme.getInstance()
            // Without this key no button uses the chosen_ variants, even the selected one.
            val hasChosenOptionBackground = theme.has("modules.quiz.chosen_option_background")
            buttons.forEachIndexed { index, button ->
                val option = if (hasChosenOptionBackground && (index == quizContext.selectedAnswer(questionNumber))) {
                    "chosen_"
                } else {
                    ""
                }

                val drawable = GradientDrawable()
                drawable.setColor(theme.getColor("modules.quiz." + option + "option_background"))
                drawable.setStroke(2, theme.getColor("modules.quiz." + option + "option_border"))
                button.background = drawable

                button.isAllCaps = false
                button.setTextColor(theme.getColor("modules.quiz." + option + "option_text"))

                theme.setFont("modules.quiz." + option + "option_font", button)

                // A question with two options hides the third and fourth buttons and blanks their
                // text.
                val optionText = it.options.getOrNull(index)
                button.text = optionText ?: ""
                button.visibility = if (optionText != null) View.VISIBLE else View.GONE
            }
        }
    }

    private fun optionButtonSelected(optionIndex: Int) {
        getQuestion()?.let {
            val hasCorrectAnswer = it.correct == optionIndex

            quizContext.markAnswer(questionNumber, optionIndex, hasCorrectAnswer)

            // Advances whether the answer was right or wrong, since both marks make a question
            // count as answered.
            showNextUnansweredQuestion()
        }
    }

    private fun showNextUnansweredQuestion() {
        quiz?.let {
            val questions = it.questions

            // Searches only forward; with five questions, the cursor at 1 and questions 2 and 3
            // answered, it stops at 4, and earlier unanswered questions are not revisited here.
            questionNumber += 1
            while ((questionNumber < questions.size) && (quizContext.isAnswerCorrect(questionNumber) || quizContext.isAnswerWrong(questionNumber))) {
                questionNumber += 1

            }

            if (questionNumber < questions.size) {
                populateQuestion()
            } else {
                // Reached once no unanswered question lies after the current one.
                quizCompleted()
            }
        }
    }

    private fun quizCompleted() {
        val context = context ?: return
        // The message depends on isQuizCompletedCorrectly, and OK returns to the list through
        // showList.
        AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.quiz.all_questions_answered_title"))
            .setMessage(Theme.getInstance().getString(if (quizContext.isQuizCompletedCorrectly()) "modules.quiz.all_questions_correct" else "modules.quiz.all_questions_wrong"))
            .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _: DialogInterface?, _: Int ->
                    showList()
            }
            .show()

        val quizId = quizContext.quizId

        // Don't force a cast to an int otherwise there's a possibility
        // this could truncate.
        if ((quizContext.numberOfQuestions() > 0) && ((quizContext.numberOfCorrectAnswers().toFloat() / quizContext.numberOfQuestions()) >= 0.5f)) {
            // At most one event is sent and the half-correct check wins; 3 of 6 gives 0.5 and logs
            // this, while 2 of 5 gives 0.4 and falls through to the two-or-more check. The
            // question count test keeps the ratio from being taken over zero questions.
            AnalyticsManager.event(
                AnalyticsEvent(
                    "QuizHalfQuestionsCorrect",
                    quizId,
                    null
                )
            )
        } else if (quizContext.numberOfCorrectAnswers() >= 2) {
            AnalyticsManager.event(
                AnalyticsEvent(
                    "QuizTwoOrMoreQuestionsCorrect",
                    quizId,
                    null
                )
            )
        }
    }

    private fun getQuestion(): QuizQuestion? {
        if (questionNumber == -1) {
            // A missing argument or missing arguments bundle starts at question 0.
            questionNumber = arguments?.getInt(ARG_QUESTION_NUMBER) ?: 0
        }
        // Past the end this returns null, so populateQuestion and optionButtonSelected do nothing.
        return quiz?.questions?.getOrNull(questionNumber)
    }

    companion object {
        private const val ARG_QUESTION_NUMBER = "ARG_QUESTION_NUMBER"

        fun newInstance(quizId: String, questionNumber: Int): QuizQuestionFragment {
            val args = BaseQuizFragment.arguments(quizId)
            return QuizQuestionFragment().apply {
                // The question number is added to the bundle built by BaseQuizFragment.arguments
                // before it becomes the fragment's arguments.
                args.putInt(ARG_QUESTION_NUMBER, questionNumber)
                arguments = args
            }
        }
    }
}
