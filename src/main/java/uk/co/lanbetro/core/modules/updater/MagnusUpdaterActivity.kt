/*
 * Shows a MagnusUpdaterFragment with the toolbar hidden on every resume, and copies a true
 * skip-update-check flag from the launching intent into the fragment's arguments.
 */
package uk.co.lanbetro.core.modules.updater

import android.os.Bundle
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class MagnusUpdaterActivity: BaseFragmentActivity() {

    companion object {
        const val EXTRA_SKIP_UPDATE_CHECK = "SKIP_UPDATE_CHECK"
    }

    override fun createFragment(): Fragment {
        val fragment = MagnusUpdaterFragment()

        // Arguments are set only when the flag is true, so otherwise the fragment receives no
        // bundle.
        if (intent != null && intent.getBooleanExtra(EXTRA_SKIP_UPDATE_CHECK, false)) {
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_SKIP_UPDATE_CHECK, true)
            fragment.arguments = bundle
        }

        return fragment
    }

    override fun onResume() {
        super.onResume()
        super.hideToolbar()
    }

}
