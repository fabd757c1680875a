package uk.co.lanbetro.core.modules.settings

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts SettingsFragment, the user's display, distance unit and place alert settings.
 */
class SettingsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = SettingsFragment()
}
