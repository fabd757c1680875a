package uk.co.lanbetro.core.modules.trails

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts TrailsListFragment, the trail list used when modules.trails.use_cards is off.
 */
class TrailsListActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TrailsListFragment()
}
