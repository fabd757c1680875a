/*
 * Hosts the survey screen by giving a new SurveyFragment to the base fragment activity.
 */
package uk.co.lanbetro.core.modules.survey

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class SurveyActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return SurveyFragment()
    }

}
