/*
 * Hosts the badge group reset screen by supplying a BadgeGroupsResetFragment when
 * BaseFragmentActivity requests its fragment.
 */
package uk.co.lanbetro.core.modules.badges

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Activity used for resetting badge groups
 */

class BadgeGroupsResetActivity: BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return BadgeGroupsResetFragment()
    }
}
