/*
 * Base for the quiz screens. It reads a quiz bundle id from the fragment arguments and lazily
 * builds and caches three things on first access: the quiz, its saved progress (QuizContext) and a
 * navigation controller. It also wires the options menu to them. Subclasses choose which of the
 * info, overview and reset items appear, and each one routes through the controller or a reset
 * dialog. quizContext dereferences context and quiz with !!, so it can only be used while the
 * fragment is attached and has a loadable quiz.
 */
package uk.co.lanbetro.core.modules.quiz

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.model.QuizBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

abstract class BaseQuizFragment : BaseFragment() {
    companion object {
        const val ARG_QUIZ_BUNDLE_ID = "ARG_QUIZ_BUNDLE_ID"

        /**
         * Builds the argument bundle that the quiz getter reads back;
         * QuizIntroFragment.newInstance attaches it to each new fragment.
         */
        fun arguments(quizBundleId: String): Bundle {
            val arguments = Bundle()
            arguments.putString(ARG_QUIZ_BUNDLE_ID, quizBundleId)
            return arguments
        }
    }

    /**
     * Cache for the quiz getter. It stays null until a lookup with a stored id succeeds.
     */
    private var _quiz: Quiz? = null

    private var _quizContext: QuizContext? = null

    private var _quizController: QuizController? = null

    /**
     * Overridden only to enable the options menu. A subclass that overrides this must call
     * setHasOptionsMenu itself.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Every item is inflated first, then the ones the subclass rejects are hidden.
        inflater.inflate(R.menu.quiz, menu)
        if (!shouldShowInfoMenuItem()) {
            val item = menu.findItem(R.id.quiz_action_info)
            item?.isVisible = false
        }
        if (!shouldShowQuizOverviewMenuItem()) {
            val item = menu.findItem(R.id.quiz_action_show_overview)
            item?.isVisible = false
        }
        if (!shouldShowResetMenuItem()) {
            val item = menu.findItem(R.id.quiz_action_reset)
            item?.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handled items return true to consume the click; other ids fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.quiz_action_info -> {
                showIntro()
                return true
            }
            R.id.quiz_action_show_overview -> {
                showList()
                return true
            }
            R.id.quiz_action_reset -> {
                resetQuiz()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    abstract fun shouldShowInfoMenuItem(): Boolean

    abstract fun shouldShowQuizOverviewMenuItem(): Boolean

    abstract fun shouldShowResetMenuItem(): Boolean

    val quiz: Quiz?
        get() {
            if (_quiz != null) {
                return _quiz
            }
            // With no arguments or no stored id, this returns null without caching, so the next
            // call looks again.
            val id: String? = arguments?.getString(ARG_QUIZ_BUNDLE_ID, null) ?: return null
            id?.let {
                // The as-cast throws if getBundle yields null or another type. A null quiz inside
                // the bundle is cached as null and fetched again on the next call.
                val quizBundle = LanbeTroBundleManager.getBundle(context, id, "Quizzes", "quiz", QuizBundle::class.java) as QuizBundle
                _quiz = quizBundle.quiz
                return _quiz
            }
            return null
        }

    val quizContext: QuizContext
        get() {
            if (_quizContext == null) {
                // Created once and filled from preferences on first access.
                _quizContext = QuizContext(context!!)
                _quizContext?.load(quiz!!.bundleId)
            }
            return _quizContext!!
        }

    val quizController: QuizController?
        get() {
            val quiz = quiz ?: return null
            if (_quizController == null) {
                // The controller gets the host activity, so its transactions swap screens in that
                // activity's content frame.
                _quizController = QuizController(quiz.bundleId, activity!!)
            }
            return _quizController
        }

    /**
     * Like showQuestion and showList, this does nothing when there is no quiz, because
     * quizController is then null.
     */
    fun showIntro() {
        quizController?.showIntro()
    }

    fun showQuestion(questionNumber: Int) {
        quizController?.showQuestion(questionNumber)
    }

    fun showList() {
        quizController?.showList()
    }

    fun resetQuiz() {
        // If the fragment is detached, no dialog is shown.
        val context = context ?: return
        AlertDialog.Builder(context)
                .setMessage(Theme.getInstance().getString("modules.quiz.quiz_reset_text"))
                .setPositiveButton(Theme.getInstance().getString("modules.quiz.quiz_reset_button_yes")) { _, _ ->
                    quizContext.reset()
                    // Progress has already been cleared and saved by reset, so the quiz restarts
                    // at the first question, index 0.
                    showQuestion(0)
                }
                .setNegativeButton(Theme.getInstance().getString("modules.quiz.quiz_reset_button_no"), null)
                .show()
    }
}
