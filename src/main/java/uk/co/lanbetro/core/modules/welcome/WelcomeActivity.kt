package uk.co.lanbetro.core.modules.welcome

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts WelcomeFragment, the page shown after a content update.
 */
class WelcomeActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = WelcomeFragment()
}
