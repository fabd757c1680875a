/*
 * Hosts a PremiumTrailBundleFragment as the single content of a BaseFragmentActivity.
 */
package uk.co.lanbetro.core.modules.premium

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class PremiumTrailBundleActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return PremiumTrailBundleFragment()
    }
}
