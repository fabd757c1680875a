/*
 * Shows a quiz overview: a top text and a list of all its questions, where tapping a row opens
 * that question through showQuestion. The top text is allCorrectBody in the all-correct colour
 * when quizContext reports the quiz completed correctly, and overviewInstructions in the body
 * colour otherwise. onResume reloads QuestionsAdapter so the rows are refreshed on return, but the
 * top text is only set during setup. The menu flags hide the overview item on this screen.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

/**
 * A simple [Fragment] subclass.
 * Use the [QuizQuestionListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class QuizQuestionListFragment : BaseQuizFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: QuestionsAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun getContentLayout(): Int {
        return R.layout.fragment_quiz_question_list
    }

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowResetMenuItem(): Boolean {
        return false
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return false
    }

    override fun setupContentLayout(v: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(v, savedInstanceState)

        val context = context ?: return
        val view = v ?: return

        // Without a quiz nothing is built and viewAdapter stays uninitialised, which onResume
        // checks for.
        val quiz = quiz ?: return

        val theme = Theme.getInstance()

        view.setBackgroundColor(theme.getColor("modules.quiz.background_color"))

        val txtTopText = view.findViewById<View>(R.id.txtTopText) as TextView

        // Decided once per view; answering more questions does not change it until the view is set
        // up again.
        if (quizContext.isQuizCompletedCorrectly()) {
            txtTopText.text = quiz.allCorrectBody
            txtTopText.setTextColor(theme.getColor("modules.quiz.all_questions_correct_color"))
        } else {
            txtTopText.text = quiz.overviewInstructions
            txtTopText.setTextColor(theme.getColor("modules.quiz.body_text_color"))
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = QuestionsAdapter(context, quiz)

        val rcvQuestionList = view.findViewById<View>(R.id.rcvQuestionList) as RecyclerView

        recyclerView = rcvQuestionList.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The row position is passed directly as the question number.
                showQuestion(position)
            }
        }))

        activity?.title = "Quiz Overview"
    }

    override fun onResume() {
        super.onResume()

        // Needed because setupContentLayout can return before creating the adapter, and touching
        // an uninitialised lateinit would throw.
        if (::viewAdapter.isInitialized) {
            viewAdapter.reload()
        }
    }

    companion object {
        /**
         * Only the quiz id is passed; this screen takes no question number.
         */
        fun newInstance(quizId: String): QuizQuestionListFragment {
            val args = BaseQuizFragment.arguments(quizId)
            return QuizQuestionListFragment().apply {
                arguments = args
            }
        }
    }
}
