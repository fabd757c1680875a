/*
 * Hosts OnboardingFragment with the toolbar hidden on every resume and back presses ignored. It
 * also opts out of the location manager and the persistent audio button.
 */
package uk.co.lanbetro.core.modules.onboarding

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class OnboardingActivity : BaseFragmentActivity() {

    override fun isLocationManagerEnabled() = false

    override fun disablePersistentAudioButton() = true

    override fun onBackPressed() {
        // no-op
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun createFragment(): Fragment = OnboardingFragment()
}
