package uk.co.lanbetro.core.modules.updater

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts UpdaterFragment. The intent extras INITIAL_UPDATE and FORCE_UPDATE reach the fragment as
 * its arguments.
 */
class UpdaterActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = UpdaterFragment()
}
