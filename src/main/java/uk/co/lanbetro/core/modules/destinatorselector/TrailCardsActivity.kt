/*
 * Activity whose screen is a TrailCardsFragment, handed to its base class through createFragment.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class TrailCardsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return TrailCardsFragment()
    }
}
