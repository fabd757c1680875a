/*
 * Lists one row per quiz question, labelled Q1, Q2 and so on, with a correct or wrong icon taken
 * from saved progress. The adapter holds its own QuizContext, loaded once at construction. It only
 * sees answers marked elsewhere after reload() re-reads preferences and redraws every row. Text
 * colour, font and divider colours come from Theme.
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
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.theme.Theme

class QuestionsAdapter(context: Context, private val quiz: Quiz) : RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {

    /**
     * This is separate from any fragment's QuizContext, so the two only share state through the
     * stored preferences.
     */
    private val quizContext = QuizContext(context)

    init {
        quizContext.load(quiz.bundleId)
    }

    fun reload() {
        quizContext.load(quiz.bundleId)
        // Rebinds all rows, since any question's status may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
        return QuestionsAdapter.ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return quiz.questions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.questionNumber.setTextColor(Theme.getInstance().getColor("modules.quiz.body_text_color"))
        // Positions are zero-based, matching QuizContext question numbers; position 0 is shown as
        // Q1.
        holder.questionNumber.text = "Q${position + 1}"
        // Rows are recycled, so every branch sets visibility explicitly and a previous row's icon
        // never lingers.
        if (!quizContext.hasAnswerBeenAttempted(position)) {
            holder.statusIndicator.visibility = View.GONE
        } else {
            if (quizContext.isAnswerCorrect(position)) {
                holder.statusIndicator.setImageResource(R.drawable.correct)
                holder.statusIndicator.visibility = View.VISIBLE
            } else if (quizContext.isAnswerWrong(position)) {
                holder.statusIndicator.setImageResource(R.drawable.wrong)
                holder.statusIndicator.visibility = View.VISIBLE
            } else {
                holder.statusIndicator.visibility = View.GONE
            }
        }
        // Only the last row shows its bottom divider. For example, with 5 questions only position
        // 4 shows it; the top divider keeps its layout visibility.
        if (position == quiz.questions.size - 1) {
            holder.bottomDivider.visibility = View.VISIBLE
        } else {
            holder.bottomDivider.visibility = View.GONE
        }
        holder.topDivider.setBackgroundColor(Theme.getInstance().getColor("modules.quiz.list_divider_color"))
        holder.bottomDivider.setBackgroundColor(Theme.getInstance().getColor("modules.quiz.list_divider_color"))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val questionNumber: TextView = view.findViewById(R.id.txtQuestionNumber)
        val statusIndicator: ImageView = view.findViewById(R.id.imgStatusIndicator)
        val topDivider: View = view.findViewById(R.id.vTopDivider)
        val bottomDivider: View = view.findViewById(R.id.vBottomDivider)

        init {
            // The font is set once per holder at creation, not on every bind.
            Theme.getInstance().setFont("modules.quiz.body_text_font", questionNumber)
        }

    }
}
