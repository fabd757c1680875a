/*
 * Hosts the quiz screens, opening on a QuizIntroFragment built without arguments.
 */
package uk.co.lanbetro.core.modules.quiz

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class QuizActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return QuizIntroFragment()
    }

}
