/*
 * Switches between a quiz's intro, one question and the question list. It replaces the fragment in
 * the activity's content frame with a new fragment built for the same quiz id.
 */
package uk.co.lanbetro.core.modules.quiz

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uk.co.lanbetro.core.R

class QuizController(private val quizId: String, val activity: FragmentActivity) {
    fun showIntro() {
        showFragment(QuizIntroFragment.newInstance(quizId))
    }

    fun showQuestion(questionNumber: Int) {
        showFragment(QuizQuestionFragment.newInstance(quizId, questionNumber))
    }

    fun showList() {
        showFragment(QuizQuestionListFragment.newInstance(quizId))
    }

    private fun showFragment(childFragment: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        // The transaction is not added to the back stack, so each switch discards the previous
        // screen.
        transaction.replace(R.id.content_frame, childFragment, "MAIN_FRAGMENT")
        transaction.commit()
    }
}
