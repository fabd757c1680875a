/*
 * Shows a fullscreen player for the audio service that is bound through audioServiceBridge. Local
 * broadcasts and the bridge start both call update(). update() reads one status snapshot from the
 * service, enables or disables the controls, sets the play/pause icon, starts or stops a 250 ms
 * progress ticker, and loads artwork and titles through a cached bundle lookup. Button and seek
 * bar input goes straight to the service, and the next broadcast redraws the screen.
 * setupContentLayout must run before update(), because the lateinit views are only bound there.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class AudioFullscreenPlayerFragment : BaseFragment() {
    override fun getContentLayout(): Int = R.layout.fragment_audio_fullscreen

    /**
     * Cache for bundle(). It holds the last bundle looked up and is dropped when a different
     * bundleId is requested.
     */
    private var relatedBundle: LanbeTroBundle? = null

    /**
     * progressHandler posts progressUpdated. isUpdatingProgress gates both the refresh and the
     * repost, so clearing it ends the loop even if a tick is already queued.
     */
    private val progressHandler = Handler()
    private var isUpdatingProgress = false

    /**
     * Set by update() whenever a request with a resolvable bundle is shown. updatePlaybackProgress
     * uses it to put the track back when the queue empties.
     */
    private var lastRequest: AudioPlaybackRequest? = null
    private var lastDuration: Long? = null

    private lateinit var seekBackButton: ImageButton
    private lateinit var seekForwardButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var artwork: ImageView
    private lateinit var trackTitleLabel: TextView
    private lateinit var contentTitleLabel: TextView
    private lateinit var elapsedLabel: TextView
    private lateinit var remainingLabel: TextView

    /**
     * Any broadcast that matches the filter registered in onResume triggers a full refresh from
     * the service status.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            update()
        }
    }

    /**
     * Binds every view and wires the listeners. Theme colours are applied only when their keys
     * exist in the theme.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        val theme = Theme.getInstance()
        if (theme.has("modules.nxaudioplayer.fullscreen_background")) {
            theme.applyColorToView("modules.nxaudioplayer.fullscreen_background", contentView)
        }

        seekBackButton = contentView.findViewById(R.id.btn_seek_back)
        seekForwardButton = contentView.findViewById(R.id.btn_seek_forward)
        playPauseButton = contentView.findViewById(R.id.btn_play_pause)
        seekBar = contentView.findViewById(R.id.seekbar_time)
        artwork = contentView.findViewById(R.id.img_track_image)
        trackTitleLabel = contentView.findViewById(R.id.txt_track_title)
        contentTitleLabel = contentView.findViewById(R.id.txt_content_title)
        elapsedLabel = contentView.findViewById(R.id.txt_elapsed)
        remainingLabel = contentView.findViewById(R.id.txt_remaining)

        val tint = theme.has("modules.nxaudioplayer.seekbar_track_tint")
        if (tint) {
            seekBar.progressTintList = theme.generateColorStateList("modules.nxaudioplayer.seekbar_track_tint", "modules.nxaudioplayer.seekbar_track_tint")
        }
        if (theme.has("modules.nxaudioplayer.seekbar_thumb_tint")) {
            seekBar.thumbTintList = theme.generateColorStateList("modules.nxaudioplayer.seekbar_thumb_tint", "modules.nxaudioplayer.seekbar_thumb_tint")
        }

        // With no bound service, these calls go through the nullable boundService and so do
        // nothing.
        seekBackButton.setOnClickListener {
            audioServiceBridge.boundService?.seekDelta(-15)
        }
        seekForwardButton.setOnClickListener {
            audioServiceBridge.boundService?.seekDelta(15)
        }

        playPauseButton.setOnClickListener {
            audioServiceBridge.boundService?.let { service ->
                if (service.status().playing) {
                    service.pause(true)
                } else {
                    service.resume()
                }
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    audioServiceBridge.boundService?.let { service ->
                        service.seekTo((service.status().duration * (progress.toFloat() / 100)).toLong(), false)
                    }
                }
            }

            // Playback pauses while the thumb is dragged and resumes on release, and the release
            // also restarts the progress ticker.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                audioServiceBridge.boundService?.pause(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioServiceBridge.boundService?.resume()
                startUpdatingPlaybackProgress()
            }
        })

        activity?.title = Localiser.stringForIdentifier("AudioFullscreenTitle")
    }

    override fun onAudioServiceBridgeStart() {
        update()
    }

    /**
     * Rebuilds the screen from one status snapshot. It returns without changes if there is no
     * bound service or no status.
     */
    private fun update() {
        audioServiceBridge.boundService?.let {
            val status = it.status() ?: return
            listOf(
                playPauseButton,
                seekBackButton,
                seekForwardButton,
                seekBar
            ).onEach {
                // An empty queue disables all four controls.
                it.isEnabled = !status.queueEmpty
            }

            updatePlaybackProgress(status)

            if (status.playing) {
                playPauseButton.setImageResource(R.drawable.fullscreen_audioplayer_pause)
                // This guard stops repeated broadcasts during playback from posting the ticker
                // again.
                if (!isUpdatingProgress) {
                    startUpdatingPlaybackProgress()
                }
            } else {
                playPauseButton.setImageResource(R.drawable.fullscreen_audioplayer_play)
                stopUpdatingPlaybackProgress()
            }

            status.request?.let {
                updateImage(it)
            }

            val bundle = status.request?.let { bundle(it.bundleId) }
            // A single space blanks a label while keeping its line in the layout.
            if (status.request == null || bundle == null) {
                trackTitleLabel.text = " "
                contentTitleLabel.text = " "
            } else {
                trackTitleLabel.text = status.request?.title
                // The content title is blanked when it would only repeat the track title.
                if (bundle.title == status.request?.title) {
                    contentTitleLabel.text = " "
                } else {
                    contentTitleLabel.text = bundle.title
                }

                lastRequest = status.request
                lastDuration = status.duration
            }

            updatePlaybackProgress(status)
        }
    }

    /**
     * Key of the artwork now shown, in the form bundleId_contentId. Setting it to null forces the
     * next updateImage call to decode again.
     */
    private var cachedImageId: String? = null

    private fun resetImage() {
        artwork.setImageResource(R.drawable.audio_placeholder)
    }

    /**
     * Returns null when the fragment has no context, leaving the cache untouched. Otherwise it
     * reuses relatedBundle if the id matches, or loads the bundle and stores it.
     */
    private fun bundle(bundleId: String): LanbeTroBundle? {
        val context = context ?: return null

        relatedBundle?.let {
            if (it.bundleId != bundleId) {
                relatedBundle = null
            }
            if (relatedBundle != null) {
                return relatedBundle
            }
        }

        // Ids that begin with trail- are loaded from Trails as a TrailBundle. Other ids are looked
        // up in PageBundles as a place first, then as a page, and the result can still be null.
        if (bundleId.startsWith("trail-")) {
            relatedBundle = LanbeTroBundleManager.getBundle(context, bundleId, "Trails", null, TrailBundle::class.java)
        } else {
            relatedBundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java)
            if (relatedBundle == null) {
                relatedBundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java)
            }
        }

        return relatedBundle
    }

    private fun updateImage(request: AudioPlaybackRequest) {
        // Bundle b1 with content c2 gives the key b1_c2. An unchanged key skips the lookup and the
        // decode.
        val newCachedImageId = request.bundleId + "_" + request.contentId
        if (newCachedImageId == cachedImageId) {
            return
        }

        cachedImageId = newCachedImageId
        val bundle = bundle(request.bundleId)
        // Trail bundles and ids that cannot be resolved get the placeholder artwork.
        if (bundle !is PageBundle) {
            resetImage()
            return
        }

        // The request's own imageUrl is used first. Otherwise the code takes the first data entry
        // of the bundle's first IMAGE content item.
        var imageUrl = request.imageUrl
            ?: bundle.contentItems
            ?.firstOrNull { it.type == ContentType.IMAGE }
            ?.data?.firstOrNull()
        if (imageUrl == null) {
            resetImage()
            return
        }

        // The URL is read as a local file path, and the decoded bitmap is set directly on the
        // view.
        val bitmap = BitmapFactory.decodeFile(imageUrl)
        artwork.setImageBitmap(bitmap)
    }

    /**
     * Sets the time labels and the seek bar position. overridePercent replaces the fraction based
     * on elapsed time: 0.5 of a 120 duration shows elapsed for 60 and remaining as -60, both
     * formatted by AudioService.formatSeconds.
     */
    private fun updatePlaybackProgress(status: AudioServiceStatus, overridePercent: Float? = null) {
        val percent = if (status.queueEmpty) {
            elapsedLabel.text = " "
            remainingLabel.text = " "
            // Put the last played request back into the emptied queue
            val boundService = audioServiceBridge.boundService
            // lastRequest is cleared before the request is queued again and update() reruns, so
            // each stored request is added back only once. cachedImageId is cleared so the artwork
            // is decoded again.
            if (boundService != null && boundService.isQueueEmpty()) {
                lastRequest?.also {
                    lastRequest = null
                    cachedImageId = null
                    boundService.addToQueue(it, true)
                    update()
                }
            }
            0f
        } else {
            if (overridePercent == null) {
                // Elapsed 30 of a 120 duration gives 0.25, which puts the seek bar at 25.
                val percent = status.elapsed.toFloat() / status.duration
                elapsedLabel.text = AudioService.formatSeconds(status.elapsed)
                remainingLabel.text = "-" + AudioService.formatSeconds(status.duration - status.elapsed)

                percent
            } else {
                val time = (status.duration * overridePercent).toLong()
                elapsedLabel.text = AudioService.formatSeconds(time)
                remainingLabel.text = "-" + AudioService.formatSeconds(status.duration - time)

                overridePercent
            }
        }
        seekBar.progress = (percent * 100).toInt()
    }

    /**
     * Each tick refreshes progress only while the flag is still set, then schedules the next tick.
     */
    private val progressUpdated: Runnable = Runnable {
        audioServiceBridge.boundService?.status()?.also { status ->
            if (isUpdatingProgress) {
                updatePlaybackProgress(status)
            }
        }

        if (isUpdatingProgress) {
            startUpdatingPlaybackProgress()
        }
    }

    private fun startUpdatingPlaybackProgress() {
        // The flag is set before posting so the runnable keeps rescheduling itself.
        isUpdatingProgress = true
        progressHandler.postDelayed(progressUpdated, 250)
    }

    private fun stopUpdatingPlaybackProgress() {
        // Clearing the flag also stops a tick that is already running from posting again.
        isUpdatingProgress = false
        progressHandler.removeCallbacks(progressUpdated)
    }

    override fun onResume() {
        super.onResume()

        // The receiver is registered only while the fragment is resumed, so broadcasts refresh the
        // views only while they are visible.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
    }

    override fun onPause() {
        super.onPause()

        // The ticker stops before the receiver is removed, so no progress refresh runs while the
        // fragment is paused.
        stopUpdatingPlaybackProgress()

        context?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(receiver)
        }
    }
}
