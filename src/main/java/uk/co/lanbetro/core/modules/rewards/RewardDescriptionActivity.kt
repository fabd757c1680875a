/*
 * Hosts a RewardDescriptionFragment by returning a new one from createFragment.
 */
package uk.co.lanbetro.core.modules.rewards

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class RewardDescriptionActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RewardDescriptionFragment()
}
