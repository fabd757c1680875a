/*
 * Hosts CompletedTrailFragment and replaces the base recently-completed-trails check with a no-op.
 */
package uk.co.lanbetro.core.modules.trails

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class CompletedTrailActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return CompletedTrailFragment()
    }

    override fun checkForRecentlyCompletedTrails() {
        // Do nothing
    }
}
