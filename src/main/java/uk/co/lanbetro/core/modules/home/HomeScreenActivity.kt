/*
 * Activity that hosts a fresh HomeScreenFragment via BaseFragmentActivity's createFragment hook.
 */
package uk.co.lanbetro.core.modules.home

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class HomeScreenActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return HomeScreenFragment()
    }

}
