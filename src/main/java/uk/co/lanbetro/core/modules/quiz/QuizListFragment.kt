/*
 * Lists the available quizzes and opens the tapped one in QuizActivity. setupContentLayout loads
 * QuizBundle objects through LanbeTroBundleManager, orders them by quiz order and feeds the
 * resulting quizzes to QuizzesAdapter in a vertical RecyclerView. A touch listener maps the tapped
 * row position back into the adapter's quizzes list and passes that quiz to showQuiz, which starts
 * QuizActivity with the quiz's bundle id. onResume asks the adapter to redraw its rows.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.model.QuizBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

class QuizListFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until setupContentLayout gets past its early returns, so onResume and the click
     * handler do nothing until then.
     */
    private var viewAdapter: QuizzesAdapter? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private val theme = Theme.getInstance()

    override fun getContentLayout(): Int {
        return R.layout.activity_quizzes
    }

    override fun setupContentLayout(v: View?, savedInstanceState: Bundle?) {
        setTitle(theme.getString("modules.quiz.list_title"))

        val context = context ?: return

        recyclerView = (v ?: return).findViewById<View>(R.id.rcv_quizzes) as RecyclerView? ?: return

        val bundles = LanbeTroBundleManager.getBundles<QuizBundle>(
            context,
            "Quizzes",
            "quiz",
            QuizBundle::class.java
        )

        // Bundles without a quiz are left out of the list.
        val quizzes = bundles
            .sortedBy { it.quiz?.order ?: 0 }
            .mapNotNull { bundle: QuizBundle -> bundle.quiz }

        // quizzes is already sorted, so adapter positions follow quiz order; bundles whose quizzes
        // have orders 3 and 1 give rows [order 1, order 3].
        viewAdapter = QuizzesAdapter(context, quizzes)
        viewManager = LinearLayoutManager(context)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter

        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // position indexes the same list the adapter was built from, so row n opens
                // quizzes[n].
                viewAdapter?.let { showQuiz(it.quizzes[position]) }
            }
        }))
    }

    override fun onResume() {
        super.onResume()
        // Redraws rows on returning, for example from QuizActivity; skipped while the adapter has
        // not been created.
        viewAdapter?.notifyDataSetChanged()
    }

    fun showQuiz(quiz: Quiz) {
        val context = context ?: return

        // No activity is started while the host activity is finishing.
        if (activity?.isFinishing == true) {
            return
        }
        startActivity(Intent(context, QuizActivity::class.java).apply {
            // QuizActivity receives only the bundle id, not the Quiz object itself.
            putExtra("ARG_QUIZ_BUNDLE_ID", quiz.bundleId)
        })
    }
}
