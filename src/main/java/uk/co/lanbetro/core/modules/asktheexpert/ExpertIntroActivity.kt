/*
 * Screen that shows the expert introduction by hosting ExpertIntroFragment as its single fragment.
 */
package uk.co.lanbetro.core.modules.asktheexpert

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class ExpertIntroActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return ExpertIntroFragment()
    }
}
