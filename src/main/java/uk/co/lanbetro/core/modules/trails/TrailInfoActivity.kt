/*
 * Hosts a TrailInfoFragment, supplying it through the base activity's createFragment hook.
 */
package uk.co.lanbetro.core.modules.trails

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class TrailInfoActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return TrailInfoFragment()
    }
}
