/*
 * Supplies a new NatureFriendsFragment through the base activity's createFragment hook.
 */
package uk.co.lanbetro.core.modules.naturefriends

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class NatureFriendsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return NatureFriendsFragment()
    }
}
