/*
 * Hands BaseFragmentActivity a new LocationDebugFragment through its createFragment override.
 */
package uk.co.lanbetro.core.modules.mapping

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class LocationDebugActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return LocationDebugFragment()
    }
}
