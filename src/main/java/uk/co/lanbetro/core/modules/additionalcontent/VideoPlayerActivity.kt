/*
 * Plays a single video whose URI arrives in the EXTRA_URL extra. onCreate builds an ExoPlayer with
 * adaptive track selection and the default load control, attaches it to the PlayerView with
 * on-screen controls, prepares an extractor-based source for the URI and starts playback. The
 * player is kept in a field so onDestroy can release it. A listener restarts the same source after
 * a playback error, but only once for each time the player has reached the ready state.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import uk.co.lanbetro.core.R

class VideoPlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "URL"
    }

    private var player: SimpleExoPlayer? = null
    private var videoView: PlayerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_videoplayer)

        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl = DefaultLoadControl()

        // This local shadows the field until it is stored at the end of onCreate; the listener
        // below captures the local.
        val player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl)

        val videoView = findViewById<PlayerView>(R.id.vVideoView)

        videoView.useController = true
        videoView.requestFocus()
        videoView.player = player

        val uri = Uri.parse(intent.getStringExtra(EXTRA_URL))

        // DefaultDataSourceFactory chooses a reader by URI scheme, so asset, file and http URIs
        // can all be opened; the user-agent string is only used for network requests.
        val dataSourceFactory = DefaultDataSourceFactory(this,
            Util.getUserAgent(this, "welcometo"), null)
        // Default extractors handle plain container files such as MP4. The two nulls mean no event
        // handler and no listener are attached.
        val videoSource = ExtractorMediaSource(
            uri,
            dataSourceFactory,
            DefaultExtractorsFactory(),
            null,
            null
        )

        player.prepare(videoSource)

        player.addListener(object : Player.EventListener {
            // On a playback error after the source became ready, the same source is stopped,
            // prepared again and played, so playback restarts instead of ending.
            private var readySincePrepare = false

            // Marks that the current preparation reached a playable state, which the error handler
            // checks.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    readySincePrepare = true
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // An error before any ready state since the last prepare is not retried, so a file
                // that never becomes playable simply stops.
                if (!readySincePrepare) {
                    return
                }
                // The flag is cleared before re-preparing. If the retry also fails before becoming
                // ready, no further retry follows.
                readySincePrepare = false
                //Restart the video
                player.stop()
                player.prepare(videoSource)
                player.playWhenReady = true
            }
        })
        player.playWhenReady = true

        // Stored only so onDestroy can release it.
        this.player = player
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips release when onCreate never reached the assignment.
        player?.release()
    }
}
