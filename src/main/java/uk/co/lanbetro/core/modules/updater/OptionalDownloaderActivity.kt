package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.cms.OptionalDownloader
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Requests the user's permission to download any optional content for a trail.
 */
class OptionalDownloaderActivity : BaseFragmentActivity() {
    companion object {
        /**
         * Create an intent that would bring up the activity set up to download the optional files for a single trail.
         * Returns null if there is nothing to download.
         */
        fun createForTrail(context: Context, trail: TrailBundle): Intent? {
            val downloader = OptionalDownloader()
            // The count only decides whether the screen is shown at all. The fragment works out
            // the same list again from the trail id.
            val numDownloads = downloader.determineDownloadsFor(context, trail).count()
            if (numDownloads == 0) return null // nothing to download
            // Only the trail id is passed. The fragment reloads the trail bundle from it.
            return Intent(context, OptionalDownloaderActivity::class.java).putExtra(OptionalDownloaderFragment.ARG_TRAIL_ID, trail.bundleId)
        }
    }

    override fun createFragment(): Fragment = OptionalDownloaderFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen shows only a dialog and progress, so it has no toolbar.
        hideToolbar()
    }
}
