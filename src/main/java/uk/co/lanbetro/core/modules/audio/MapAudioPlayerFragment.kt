/*
 * Shows a compact, themed player bar for the audio service, with the track title, elapsed and
 * total time, a seek bar and a play/pause button. While the fragment is resumed, the bar is
 * refreshed in two ways: by local AUDIO_UPDATE broadcasts and by a 250 ms handler loop that polls
 * the bound service's status. Each refresh caches the status and the last request that had a
 * title. The play button and seek-bar touches use that cached request to re-queue the track after
 * the service has dropped it. If the theme lacks the title font key, setup marks the player
 * disabled before any view is bound, and the update paths return early so the lateinit views are
 * never read.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import kotlin.math.ceil

class MapAudioPlayerFragment : BaseFragment() {

    private var monitoringPlayback = false
    private var playerDisabled = false
    private val handler = Handler()
    /**
     * Re-posts itself after each update only while monitoringPlayback is true, so clearing the
     * flag and removing pending callbacks ends the loop.
     */
    private val handlerCallback = Runnable {
        if(monitoringPlayback) {
            update()
            scheduleNextUpdate()
        }
    }

    private val theme = Theme.getInstance()

    /**
     * Last request whose title was non-null. It is kept after the service's status loses its
     * request, so the track can be queued again.
     */
    private var lastRequest: AudioPlaybackRequest? = null
    private var lastStatus: AudioServiceStatus? = null

    private lateinit var container: View
    private lateinit var trackTitle: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var trackPosition: TextView
    private lateinit var trackLength: TextView
    private lateinit var playPauseButton: ImageButton

    override fun getContentLayout(): Int {
        return R.layout.fragment_map_audioplayer
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
        // Refreshing before the loop starts shows the current state at once rather than after the
        // first 250 ms tick.
        update()
        startMonitoringPlayback()
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
        // Ends the polling loop so no updates run while the fragment is paused.
        stopMonitoringChanges()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Views are unbound when the player is disabled, so the broadcast must not reach
            // update.
            if(playerDisabled) return
            update()
        }
    }

    private fun startMonitoringPlayback() {
        monitoringPlayback = true
        scheduleNextUpdate()
    }

    private fun stopMonitoringChanges() {
        monitoringPlayback = false
        handler.removeCallbacks(handlerCallback)
    }

    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        update()
    }

    override fun handleAudioPlayed(bundleId: String, autoPlayed: Boolean) {

    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return

        container = contentView
        // Stays hidden until update finds a status whose request has a title.
        contentView.visibility = View.GONE

        // The map player is only shown when the theme configures it
        if(!theme.has("modules.nxaudioplayer.map_player_title_font")) {
            playerDisabled = true
            return
        }

        trackTitle = contentView.findViewById(R.id.txt_player_track_title)
        playPauseButton = contentView.findViewById(R.id.btn_player_play_pause_button)
        seekBar = contentView.findViewById(R.id.player_seek_bar)
        trackPosition = contentView.findViewById(R.id.player_track_position)
        trackLength = contentView.findViewById(R.id.player_track_length)

        theme.applyToTextView(trackTitle, "modules.nxaudioplayer.map_player_title_font", "modules.nxaudioplayer.map_player_title_color")
        theme.applyToTextView(trackPosition, "modules.nxaudioplayer.map_player_time_font", "modules.nxaudioplayer.map_player_time_color")
        theme.applyToTextView(trackLength, "modules.nxaudioplayer.map_player_time_font", "modules.nxaudioplayer.map_player_time_color")

        theme.applyTintToImageButton("modules.nxaudioplayer.map_player_button_tint", playPauseButton)

        seekBar.progressDrawable.colorFilter =
            PorterDuffColorFilter(theme.getColor("modules.nxaudioplayer.map_player_seek_bar_tint"), PorterDuff.Mode.SRC_IN)
        seekBar.thumb = ContextCompat.getDrawable(contentView.context, R.drawable.map_audioplayer_thumb)
        seekBar.thumb.colorFilter =
            PorterDuffColorFilter(theme.getColor("modules.nxaudioplayer.map_player_seek_thumb_tint"), PorterDuff.Mode.SRC_IN)
        // Progress is a percentage. For example, dragging to 40 with a duration of 200 seeks to 40
        // / 100 × 200 = 80, in the same units as status.duration.
        seekBar.max = 100

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                val status = lastStatus ?: return
                // Setting progress in update also calls this listener, with fromUser false, so
                // only drags by the user send a seek.
                if(fromUser) {
                    audioServiceBridge.boundService?.seekTo((progress / 100f * status.duration).toLong(), true)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                val lastRequest = lastRequest
                val currentStatus = lastStatus
                // Re-queue the last track if the service no longer holds one
                if(currentStatus?.request == null && lastRequest != null) {
                    audioServiceBridge.boundService?.clearQueue()
                    audioServiceBridge.boundService?.addToQueue(lastRequest)
                }
                // Playback pauses for the whole drag; onStopTrackingTouch resumes whatever is
                // queued then.
                audioServiceBridge.boundService?.pause(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioServiceBridge.boundService?.resume()
            }
        })

        playPauseButton.setOnClickListener {
            playPauseTapped()
        }

        contentView.findViewById<View>(R.id.divider).setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
    }

    private fun playPauseTapped() {
        val service = audioServiceBridge.boundService ?: return

        // If the service holds no request, the cached one is queued first so the toggle below has
        // a track to resume.
        if(lastStatus == null || lastStatus?.request == null) {
            val lastRequest = lastRequest
            if(lastRequest != null) {
                service.clearQueue()
                service.addToQueue(lastRequest)
            }
        }

        // Toggles by asking the service directly rather than by trusting the cached status, which
        // can be up to one poll old.
        if(service.isPlaying()) {
            service.pause(true)
        }
        else {
            service.resume()
        }
    }

    private fun update() {

        if(playerDisabled) return

        lastStatus = audioServiceBridge.boundService?.status()
        // Without a bound service there is nothing to show, so the bar hides and the method stops
        // at the next line.
        if(lastStatus == null) {
            container.visibility = View.GONE
        }
        val lastStatus = lastStatus ?: return

        val title = lastStatus.request?.title

        // With no titled request, only the icon resets. Visibility and lastRequest keep their
        // previous values.
        if(title == null) {
            playPauseButton.setImageResource(R.drawable.map_audioplayer_play)
            return
        }
        lastRequest = lastStatus.request

        container.visibility = View.VISIBLE

        trackTitle.text = title
        trackPosition.text = AudioService.formatSeconds(lastStatus.elapsed)
        trackLength.text = AudioService.formatSeconds(lastStatus.duration)

        // The duration check avoids dividing by zero. While paused, the bar keeps its last
        // position. For example, elapsed 31 and duration 200 give ceil(15.5) = 16.
        if(lastStatus.playing && lastStatus.duration > 0) {
            seekBar.progress = ceil(lastStatus.elapsed.toFloat() / lastStatus.duration * 100).toInt()
        }

        playPauseButton.setImageResource(if(lastStatus.playing) R.drawable.map_audioplayer_pause else R.drawable.map_audioplayer_play)
        // The tint is applied again after every image swap.
        theme.applyTintToImageButton("modules.nxaudioplayer.map_player_button_tint", playPauseButton)
    }

    /**
     * Does nothing when the player is disabled or monitoring has stopped, which also keeps a stale
     * callback from re-arming the loop.
     */
    private fun scheduleNextUpdate() {
        if(playerDisabled) return
        if(monitoringPlayback) {
            handler.postDelayed(handlerCallback, 250)
        }
    }
}
