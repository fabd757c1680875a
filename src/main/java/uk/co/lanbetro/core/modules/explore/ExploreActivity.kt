/*
 * Hosts the explore screen by handing a new ExploreFragment to the base activity.
 */
package uk.co.lanbetro.core.modules.explore

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class ExploreActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = ExploreFragment()
}
