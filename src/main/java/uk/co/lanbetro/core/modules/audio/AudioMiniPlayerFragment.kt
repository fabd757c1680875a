/*
 * Shows a compact audio player linked to the audio service. It is either tied to one playback
 * request carried in its arguments or, with no request, mirrors whatever the service is playing.
 * Status reaches the views through update(), which runs when the service bridge starts, on resume
 * and on each local AUDIO_UPDATE broadcast. A 250 ms handler loop refreshes only the progress bar
 * and the remaining time. Taps go back to the service: play/pause either replaces the queue with
 * this fragment's request or toggles playback. The receiver and the loop start in onResume and
 * stop in onPause.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class AudioMiniPlayerFragment : BaseFragment() {

    companion object {
        const val ARG_BORDER = "border"
        const val ARG_DISABLE_LINK_TITLE = "link-title"

        /**
         * Builds the fragment. A null request makes it a generic player that follows the service's
         * current request instead of a fixed one.
         */
        fun newInstance(request: AudioPlaybackRequest?, border: Boolean = false, disableLinkTitle: Boolean = false): AudioMiniPlayerFragment {
            val fragment = AudioMiniPlayerFragment()

            // Starting from the request's bundle keeps its keys, such as the content ID and title
            // read later, in the same arguments as the two flags.
            val args = request?.toBundle() ?: Bundle()
            args.putBoolean(ARG_BORDER, border)
            args.putBoolean(ARG_DISABLE_LINK_TITLE, disableLinkTitle)

            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var playPauseButton: ImageButton
    private lateinit var fullscreenButton: ImageButton
    private lateinit var trackTitle: TextView
    private lateinit var timeRemaining: TextView
    private lateinit var progressView: AudioProgressView

    private val handler = Handler()
    /**
     * Guards the polling loop. It is cleared before callbacks are removed, so a callback that
     * still runs neither updates nor reschedules.
     */
    private var monitoringPlayback: Boolean = false
    /**
     * Each run refreshes progress and posts itself again, giving a refresh about every 250 ms
     * until stopMonitoringChanges runs.
     */
    private val handlerCallback = Runnable {
        if (monitoringPlayback) {
            updatePlaybackProgress()
            scheduleNextUpdate()
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_audio_miniplayer
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Any missing view ends setup early, leaving the later views and click listeners
        // unassigned.
        val contentView = contentView ?: return

        playPauseButton = contentView.findViewById(R.id.btn_play_pause) ?: return
        fullscreenButton = contentView.findViewById(R.id.btn_fullscreen) ?: return
        trackTitle = contentView.findViewById(R.id.txt_track_title) ?: return
        timeRemaining = contentView.findViewById(R.id.txt_time_remaining) ?: return
        progressView = contentView.findViewById(R.id.view_progress) ?: return

        playPauseButton.setOnClickListener {
            playPauseTapped()
        }

        fullscreenButton.setOnClickListener {
            fullScreenTapped()
        }

        // Prefers the audio-player tint from the theme and falls back to the general primary
        // button colour when the theme lacks that key.
        val colorScheme = if (Theme.getInstance().has("modules.nxaudioplayer.menu_button_tint")) {
            "modules.nxaudioplayer.menu_button_tint"
        } else {
            "general.ui_button_primary_normal_color"
        }

        listOf(playPauseButton, fullscreenButton).forEach {
            Theme.getInstance().applyTintToImageButton(colorScheme, it)
        }

        if (arguments?.getBoolean(ARG_BORDER) == true) {
            contentView.setBackgroundResource(R.drawable.audio_miniplayer_background)
            // Clips the content to the background drawable's outline so it follows the border
            // shape.
            contentView.clipToOutline = true
        }

        // Returning here skips the title click listener, so the title acts as a link only when the
        // flag is false. newInstance always stores this flag.
        if (arguments?.get(ARG_DISABLE_LINK_TITLE) != null) {
            if (arguments?.getBoolean(ARG_DISABLE_LINK_TITLE) ?: true) {
                // Link title disabled
                return
            }
        }
        trackTitle.setOnClickListener { trackTitleTapped() }
    }

    private fun trackTitleTapped() {
        val service = audioServiceBridge.boundService ?: return
        val serviceStatus = service.status() ?: return
        // This fragment's own request wins. Without one, the link of whatever the service is
        // playing is used, and a missing link ends the tap with no action.
        val request = AudioPlaybackRequest.fromBundle(arguments) ?: serviceStatus.request ?: return
        val link = request.linkUrl ?: return

        handleUrl(activity ?: return, true, link, null, null)
    }

    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        update()
    }

    override fun shouldShowAutoPlayedAudio(bundleId: String?): Boolean {
        return false
    }

    /**
     * True when the service's current content ID equals the one in the arguments, including when
     * both are null.
     */
    private fun isSpecificRequestActive(status: AudioServiceStatus): Boolean {
        return status.request?.contentId == arguments?.getString("uk.co.lanbetro.core.audio.CONTENT_ID")
    }

    private fun update() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status() ?: return

        // The service does not have a specific request to listen to, or this
        // request matches this fragment's specific listening target
        val specificRequestActive = isSpecificRequestActive(status)

        // A title in the arguments marks specific-request mode. Without one, the fragment acts as
        // a generic player.
        val titleFromRequest = arguments?.getString("uk.co.lanbetro.core.audio.TITLE")
        if (titleFromRequest != null) {
            // There is a specific request to listen to
            trackTitle.text = titleFromRequest

            playPauseButton.isEnabled = true
            // Fullscreen and remaining time appear only once the service is playing this
            // fragment's own content. Otherwise only the title and a play button show, and the
            // button starts that content.
            fullscreenButton.visibility = if (specificRequestActive) { View.VISIBLE } else { View.GONE }

            fullscreenButton.isEnabled = true

            if (specificRequestActive) {
                updatePlaybackProgress()
            }

            timeRemaining.visibility = if (specificRequestActive) { View.VISIBLE } else { View.GONE }

            // Shows pause only when the service is playing and the current item is this
            // fragment's. Playback of other content still shows play.
            val playPauseDrawable = if (status.playing && specificRequestActive) {
                R.drawable.audioplayer_pause
            } else {
                R.drawable.audioplayer_play
            }
            playPauseButton.setImageResource(playPauseDrawable)

        } else {
            // Give generic text, the status's title as a convenience
            val requestTitle = status.request?.title ?: "No audio selected"
            trackTitle.text = requestTitle

            listOf(playPauseButton, fullscreenButton).forEach {
                // With an empty queue there is nothing to play or open fullscreen, so both buttons
                // are disabled.
                it.isEnabled = !status.queueEmpty
            }

            updatePlaybackProgress()

            val playPauseDrawable = if (status.playing) {
                R.drawable.audioplayer_pause
            } else {
                R.drawable.audioplayer_play
            }
            playPauseButton.setImageResource(playPauseDrawable)
        }
    }

    /**
     * Called both from update() and from the 250 ms loop, so it reads fresh service status on each
     * call instead of taking it as a parameter.
     */
    private fun updatePlaybackProgress() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status()

        // Resets progress when nothing is queued, or when this fragment has its own content ID and
        // the service is on other content. A generic player with no content ID always shows the
        // service's progress.
        if (status.queueEmpty || (!isSpecificRequestActive(status) &&
                        arguments?.getString("uk.co.lanbetro.core.audio.CONTENT_ID") != null)) {
            // No playback at the moment, or there is a request, but it is not playing
            progressView.percentComplete = 0f
            timeRemaining.visibility = View.GONE
        } else {
            // Playing audio
            progressView.percentComplete = status.elapsed.toFloat() / status.duration.toFloat()
            timeRemaining.visibility = View.VISIBLE
            timeRemaining.text = "-${AudioService.formatSeconds(status.duration - status.elapsed)}"
        }
    }

    private fun playPauseTapped() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status()
        val request = AudioPlaybackRequest.fromBundle(arguments)

        // With a request of its own, the button either starts that request or toggles it. Without
        // one, it only toggles whatever the service has queued.
        if (request != null) {
            // If not specific active request, clear queue and play
            if (!isSpecificRequestActive(status)) {
                service.clearQueue()
                service.addToQueue(request)
            } else {
                // Specific request for this mini player is already active, just toggle.
                if (status.playing) {
                    service.pause(true)
                } else {
                    service.resume()
                }
            }

        } else {
            // Just toggle playback
            if (status.playing) {
                service.pause(true)
            } else {
                service.resume()
            }
        }
    }

    private fun fullScreenTapped() {
        context?.let {
            val intent = Intent(it, AudioFullscreenPlayerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Refreshes the whole display on each AUDIO_UPDATE broadcast. It is registered in onResume and
     * unregistered in onPause.
     */
    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            update()
        }
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            val manager = LocalBroadcastManager.getInstance(it)
            val filter = IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE")
            manager.registerReceiver(receiver, filter)
        }

        // Refreshes at once rather than waiting for the next broadcast, since broadcasts sent
        // while paused were not received.
        update()
        startMonitoringPlayback()
    }

    override fun onPause() {
        super.onPause()

        context?.let {
            val manager = LocalBroadcastManager.getInstance(it)
            manager.unregisterReceiver(receiver)
        }

        // Stops the polling loop so no progress callbacks run on the handler while the fragment is
        // paused.
        stopMonitoringChanges()
    }

    private fun startMonitoringPlayback() {
        monitoringPlayback = true
        scheduleNextUpdate()
    }

    private fun stopMonitoringChanges() {
        monitoringPlayback = false
        // Removes any pending post so that a pause followed by a resume does not leave two loops
        // queued.
        handler.removeCallbacks(handlerCallback)
    }

    private fun scheduleNextUpdate() {
        if (monitoringPlayback) {
            handler.postDelayed(handlerCallback, 250L)
        }
    }
}
