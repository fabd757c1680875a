/*
 * Drives the optional-content download screen hosted by its activity. On each resume it loads the
 * trail named by the ARG_TRAIL_ID argument, works out which assets still need downloading and
 * shows a confirmation dialog. Confirming starts a StreamingContentDownloader whose listener
 * writes progress text to the label and finishes the activity when the downloads end. Choosing
 * Later finishes the activity straight away.
 */
package uk.co.lanbetro.core.modules.updater

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.OptionalDownloader
import uk.co.lanbetro.core.cms.OptionalDownloads
import uk.co.lanbetro.core.cms.StreamingContentDownloader
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.storage.StorageManager

class OptionalDownloaderFragment : BaseFragment() {
    companion object {
        /**
         * Argument key holding the trail's bundle id; the activity's createForTrail puts the id
         * under this key.
         */
        const val ARG_TRAIL_ID = "TRAIL_ID"
    }

    private lateinit var topImageView: ImageView
    private lateinit var messageLabel: TextView
    private lateinit var progressLabel: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var bottomImageView: ImageView

    private lateinit var mediaDownloader: StreamingContentDownloader

    /**
     * Set once the trail has loaded; also read by startDownloads.
     */
    private var trail: TrailBundle? = null

    @SuppressLint("SetTextI18n")
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }
        topImageView = contentView.findViewById(R.id.img_top)
        messageLabel = contentView.findViewById(R.id.messageLabel)
        progressLabel = contentView.findViewById(R.id.progressLabel)
        progressBar = contentView.findViewById(R.id.progress_bar)
        bottomImageView = contentView.findViewById(R.id.img_bottom)
        // The views start hidden. The progress bar is INVISIBLE rather than GONE, so its space
        // stays in the layout until startDownloads shows it.
        messageLabel.visibility = View.GONE
        topImageView.visibility = View.GONE
        bottomImageView.visibility = View.GONE
        progressBar.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        val ctx = context ?: return
        // Once a trail has loaded, later resumes skip the lookup, so the dialog is not shown again
        // when the fragment comes back to the foreground.
        if (trail == null) {
            getArgumentString(ARG_TRAIL_ID, null)?.let { trailId ->
                LanbeTroBundleManager.getBundle(ctx, trailId, "Trails", null, TrailBundle::class.java)?.let { trail ->
                    this.trail = trail
                    val downloader = OptionalDownloader()
                    val toDownload = downloader.determineDownloadsFor(ctx, trail)
                    askUserToConfirmDownloads(toDownload)
                } ?: run {
                    // Bad/missing trail id
                    activity?.finish()
                }
            }
        }
    }

    private fun askUserToConfirmDownloads(toDownload: List<DownloadableAsset>) {
        val ctx = context ?: return
        // The count picks the string: a size of 1 uses the singular form, while 0 or 3 use the
        // plural.
        val messageIdentifier =
            if (toDownload.size == 1) {
                "OptionalDownloaderMessageSingular"
            } else {
                "OptionalDownloaderMessagePlural"
            }
        // The localised string is expected to hold a format placeholder that is filled with the
        // asset count.
        val message = String.format(Localiser.stringForIdentifier(messageIdentifier)!!, toDownload.size)
        // The dialog is not cancellable, so it can only close through Download Now, which starts
        // the downloads, or Later, which finishes the activity.
        AlertDialog.Builder(ctx)
            .setTitle(Localiser.stringForIdentifier("OptionalDownloaderTitle"))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(Localiser.stringForIdentifier("UpdateMissingDownloadNow")) { _, _ ->
                startDownloads(toDownload)
            }
            .setNeutralButton(Localiser.stringForIdentifier("BaseLater")) { _, _ -> activity?.finish() }.show()
    }

    @SuppressLint("SetTextI18n")
    private fun startDownloads(toDownload: List<DownloadableAsset>) {
        val ctx = context ?: return
        val trail = trail ?: return
        // A trail whose badge groups contain "_od" is recorded in OptionalDownloads as marked for
        // download.
        val isFreeButOptionalTrail = trail.badgeGroups.contains("_od")
        val dlRecord = OptionalDownloads(ctx)
        if (isFreeButOptionalTrail) {
            dlRecord.markTrailForDownload(trail.bundleId)
        }
        val progressListener = object : StreamingContentDownloader.StreamingContentDownloaderListener {
            override fun progress(message: String) {
                progressLabel.text = message
            }

            override fun downloadsFinished(success: Boolean) {
                // The mark is written again only when the downloads succeed.
                if (success && isFreeButOptionalTrail) {
                    dlRecord.markTrailForDownload(trail.bundleId)
                }
                val activity = this@OptionalDownloaderFragment.activity
                // The check means finish is not called on an activity that is gone or already
                // finishing.
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }
        }
        // BundleFileManager is rooted at the absolute path of the storage directory.
        val bundleFileManager = BundleFileManager(ctx, StorageManager.getDir(ctx)!!.absolutePath)
        mediaDownloader = StreamingContentDownloader(ctx, bundleFileManager, progressListener)
        mediaDownloader.downloadContent(toDownload)
        dlRecord.unmarkTrailForDownload(trail, false)
        progressBar.visibility = View.VISIBLE
    }

    override fun getContentLayout(): Int = R.layout.updater_fragment
}
