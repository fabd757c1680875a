/*
 * Runs the content update screen: once the view is set up, it builds the updater database, a
 * bundle file manager, a MagnusUpdater that reports back to this fragment, and an asset
 * downloader. On first resume it asks the updater to use remote data, and the updater answers
 * through one of three callbacks. Up-to-date content and a finished asset download both end in
 * updateComplete, which records the update and restarts MainActivity in a fresh task, while a
 * failed bundle creation lets the user close the activity.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class MagnusUpdaterFragment : BaseFragment(), MagnusUpdater.MagnusUpdaterListener {

    private lateinit var db: MagnusUpdaterDatabase
    private lateinit var fileManager: FileManager

    private lateinit var updater: MagnusUpdater
    private lateinit var downloader: MagnusUpdaterAssetDownloader

    lateinit var messageLabel: TextView
    lateinit var progressLabel: TextView

    /**
     * Guards onResume so the update starts only once per fragment instance, even when the fragment
     * is paused and resumed again.
     */
    private var started = false

    private lateinit var progressView : ProgressBar
    private lateinit var bundleRegistry : PreferencesBundleRegistry

    override fun getContentLayout(): Int {
        return R.layout.updater_fragment
    }

    /**
     * Either early return leaves the lateinit views and helpers unassigned, so onResume and every
     * callback below depend on this having run with both a context and a view.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val storageDir = StorageManager.getDir(context)
        val storagePath = storageDir?.absolutePath
        if (contentView == null) return
        messageLabel = contentView.findViewById(R.id.messageLabel)
        progressLabel = contentView.findViewById(R.id.progressLabel)
        progressView = contentView.findViewById(R.id.progress_bar)
        bundleRegistry = PreferencesBundleRegistry(context)

        progressLabel.text = ""

        db = MagnusUpdaterDatabase(context)
        fileManager = BundleFileManager(context, storagePath)
        updater = MagnusUpdater(context, fileManager, this)
        downloader = MagnusUpdaterAssetDownloader(context, db, fileManager)

        // A missing argument bundle or a missing key means the update check is not skipped.
        val skip: Boolean = arguments?.getBoolean("SKIP_UPDATE_CHECK") ?: false

        updater.skipUpdateCheck = skip
    }

    override fun onResume() {
        super.onResume()

        if (!started) {
            messageLabel.text = Theme.getInstance().getString("modules.updater.installing_text")
            updater.useRemoteData()
            started = true
        }
    }

    /**
     * The last-modified date is saved before the context check, so it is recorded even when the
     * fragment is detached, but the app version is stored and MainActivity launched only when a
     * context exists.
     */
    fun updateComplete(success: Boolean, failure: Int) {
        progressLabel.text = "Update finished"

        bundleRegistry.updateLastModifiedDate(Date())

        val context = context ?: return

        val appUpdatedHelper = AppUpdatedHelper(context)
        appUpdatedHelper.storeCurrentAppVersion()


        val intent = Intent(context, MainActivity::class.java)

        // NEW_TASK together with CLEAR_TASK drops the current task, this updater screen included,
        // so Back cannot return to it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    override fun bundlesUpToDate() {
        AlertDialog.Builder(context)
                .setTitle("Content Download")
                .setMessage("No updates are available. You have the latest content.")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { dialog, which -> updateComplete(true, 0) }
                .show()
    }

    /**
     * The button finishes the activity instead of calling updateComplete, so no date or app
     * version is recorded and MainActivity is not started.
     */
    override fun bundleCreationFailed(reason: String) {
        AlertDialog.Builder(context)
                .setTitle("Content Update")
                .setMessage("Something went wrong when updating the content: $reason")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { dialog, which -> activity?.finish() }
                .show()
    }

    override fun bundleCreationSuccess() {
        // The download setup runs off the main thread, and every view change inside it is posted
        // back through uiThread.
        doAsync {

            uiThread {
                messageLabel.text = "Downloading resources..."
            }

            val updaterListener = object :
                    MagnusUpdaterAssetUpdaterListener {
                override fun updateCompleted(success: Boolean, withFailures: Int) {
                    uiThread {
                        updateComplete(success, withFailures)
                    }
                }

                override fun updateProgress(resourceName: String, currentAssetCount: Int, outOf: Int) {
                    uiThread {
                        // Shows the count left, not the count done: with currentAssetCount 3 and
                        // outOf 10 the label reads 7 / 10.
                        progressLabel.text = "${outOf - currentAssetCount} / $outOf"
                    }
                }
            }

            downloader.listener = updaterListener

            downloader.start()
        }
    }

}
