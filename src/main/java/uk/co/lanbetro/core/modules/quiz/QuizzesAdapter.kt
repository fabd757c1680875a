/*
 * Lists quizzes in a RecyclerView, one row per quiz, with its title and a progress line.
 * onCreateViewHolder inflates each row and styles it from theme keys. onBindViewHolder fills in
 * the text whenever a row is shown. The progress text comes from a single QuizContext that every
 * row shares. quizStatus reloads it with each quiz's bundleId before reading the answer counts, so
 * the counts always belong to the quiz being bound.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.theme.Theme

class QuizzesAdapter(private val context: Context, val quizzes: List<Quiz>) : RecyclerView.Adapter<QuizzesAdapter.ViewHolder>() {

    /**
     * Shared by all rows, so at any moment it holds the state of whichever quiz quizStatus loaded
     * last.
     */
    private val quizContext: QuizContext = QuizContext(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val quizName: TextView = view.findViewById(R.id.item_name)
        val quizStatus: TextView = view.findViewById(R.id.item_detail)
        val disclosure: ImageView = view.findViewById(R.id.disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_quiz, parent, false)

        // Styling is done here once per holder, not in onBindViewHolder, because a recycled holder
        // keeps its colours and fonts and only its text changes.
        with(Theme.getInstance()) {
            val vh = ViewHolder(v)
            applyColorToTextView("general.ui_screen_primary_text_color", vh.quizName)
            setFont("general.ui_screen_primary_text_font", vh.quizName)
            applyColorToTextView("general.ui_screen_secondary_text_color", vh.quizStatus)
            setFont("general.ui_screen_body_text_font", vh.quizStatus)
            applyTintToImage("general.ui_accessory_tint_color", vh.disclosure)
            applyColorToView("general.ui_table_separator_color", vh.divider)
            return vh
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quiz = quizzes[position]
        holder.quizName.text = quiz.title
        holder.quizStatus.text = quizStatus(quiz)
    }

    /**
     * Chooses one of three localised strings. With 10 questions, 7 correct and 3 wrong, all 10 are
     * answered but not all are right, so QuizPercentCorrect gets "70%". With 10 correct it gives
     * QuizAllCorrect. With 4 answered it gives QuizAnswered with 4 and 10. A quiz with no
     * questions has 0 answered out of 0, which takes the QuizAllCorrect branch.
     */
    private fun quizStatus(quiz: Quiz): String {
        val totalQuestions = quiz.questions.size

        // Load quiz state for this quiz
        quizContext.load(quiz.bundleId)
        val numberCorrect = quizContext.numberOfCorrectAnswers()
        val numberAnswered = numberCorrect + quizContext.numberOfWrongAnswers()
        return when {
            numberAnswered == totalQuestions && numberCorrect < totalQuestions -> {
                // %.0f rounds to a whole number, so 2 correct out of 3 (66.67) shows as "67%".
                val percentScore = String.format("%.0f%%", (numberCorrect.toFloat() / totalQuestions.toFloat()) * 100)
                String.format(Localiser.stringForIdentifier("QuizPercentCorrect")!!, percentScore)
            }

            numberAnswered == totalQuestions -> // answered every question correctly
                Localiser.stringForIdentifier("QuizAllCorrect")!!

            else -> String.format(Localiser.stringForIdentifier("QuizAnswered")!!, numberAnswered, totalQuestions)
        }
    }

    // Return the size of this dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return quizzes.size
    }
}
