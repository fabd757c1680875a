/*
 * Hosts TermsFragment and, until the stored acceptance flag is set, hides the action bar's home
 * and up controls and ignores back presses.
 */
package uk.co.lanbetro.core.modules.terms

import android.os.Bundle
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class TermsActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (! TermsFragment.isTermsAccepted(this)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
        }

    }

    override fun createFragment(): Fragment = TermsFragment()

    /**
     * Super is only called once terms are accepted, so the lint check for the missing super call
     * is suppressed.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        // Only allow back navigation once terms are accepted.
        if (TermsFragment.isTermsAccepted(this)) {
            super.onBackPressed()
        }
    }
}
