/*
 * Hosts AdditionalContentFragment in a BaseFragmentActivity and hides the toolbar every time the
 * activity resumes.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class AdditionalContentActivity : BaseFragmentActivity() {

        override fun createFragment(): Fragment {
            return AdditionalContentFragment()
        }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }
}
