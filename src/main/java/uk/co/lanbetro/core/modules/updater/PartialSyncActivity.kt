package uk.co.lanbetro.core.modules.updater

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class PartialSyncActivity : BaseFragmentActivity() {
    companion object {
        /**
         * A boolean. If true this will disable the back button.
         */
        const val EXTRA_FIRST_TIME = "FIRST_TIME"

        /**
         * An Int representing the number of onboarding pages.
         */
        const val EXTRA_NUM_ONBOARDING_PAGES = "NUM_ONBOARDING_PAGES"

        /**
         * A String identifier to pre-select a section.
         */
        const val EXTRA_PRESELECT_SECTION = "PRESELECT_SECTION"
    }

    override fun createFragment(): Fragment = PartialSyncFragment()

    override fun onResume() {
        super.onResume()
        // The toolbar is hidden again on every resume, not just at creation.
        hideToolbar()
    }

    @SuppressLint("MissingSuperCall") // super is skipped on first use so the activity can't be backed out of.
    override fun onBackPressed() {
        // The extra defaults to false, so back works normally when the intent doesn't set it. When
        // it is true, back does nothing.
        if (!intent.getBooleanExtra(EXTRA_FIRST_TIME, false)) {
            super.onBackPressed()
        }
    }
}
