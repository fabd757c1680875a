/*
 * Runs a bound Android service that plays a queue of local audio files through one ExoPlayer and
 * signals changes by local broadcast. Requests arrive from callers holding the binder through
 * addToQueue, or as PLAY_REQUEST broadcasts that requestReceiver turns into queue entries.
 * playNext plays the queue head, play loads it and sets the paused, ready, currentPath and
 * activeRequest flags, and the player listener moves the queue on when a track ends. Audio focus
 * is requested by hand before playing and given back on stop, user pause or an empty queue, and
 * focus changes pause or resume playback.
 */
package uk.co.lanbetro.core.audio

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.Date
import kotlin.math.floor
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle

class AudioService: Service() {

    companion object {
        const val AUTO_PLAY = "uk.co.lanbetro.core.audio.AUTO_PLAY"
        const val CLEAR_QUEUE_ARG = "uk.co.lanbetro.core.audio.CLEAR_QUEUE_ARG"
        const val AUDIO_STARTED = "uk.co.lanbetro.core.audio.AUDIO_STARTED"
        const val AUDIO_UPDATE = "uk.co.lanbetro.core.audio.AUDIO_UPDATE"
        const val PLAY_REQUEST = "uk.co.lanbetro.core.audio.PLAY_REQUEST"
        /**
         * Window used by recentlyTriggeredAudio: a trigger older than this many milliseconds reads
         * as null.
         */
        private const val REMEMBER_LAST_TRIGGERED_AUDIO_FOR: Int = 5 * 60 * 1000  // 5 minutes in milliseconds
        /**
         * Returns null for a non-AUDIO item or one with no data; otherwise the first data entry
         * names a file under the bundle's audio folder, the caption falls back to the bundle
         * title, and the first image item that has data supplies the artwork path. For example,
         * data ["a.mp3"] gives contentId "audio/a.mp3" and a path ending in audio/a.mp3.
         */
        fun request(place: PageBundle, contentItem: ContentItem): AudioPlaybackRequest? {
            if(contentItem.type != ContentType.AUDIO) {
                return null
            }
            val audioFile = contentItem.data.getOrNull(0) ?: return null
            val path = File(place.pathToBundleContent, "audio/" + audioFile).absolutePath
            val imageItem = place.contentItems.firstOrNull {
                it.type == ContentType.IMAGE && it.data.isNotEmpty()
            }
            return AudioPlaybackRequest(
                path = path,
                title = contentItem.caption?: place.title,
                bundleId = place.bundleId,
                contentId = "audio/" + audioFile,
                linkUrl = "wt://place/${place.bundleId}",
                imageUrl = imageItem?.let {
                    File(place.pathToBundleContent, "images/" + it.data[0]).absolutePath
                }
            )
        }
        /**
         * Minutes are not capped at 59: 125 gives 02:05, and 3700 gives 61:40.
         */
        fun formatSeconds(totalSeconds: Long): String {
            val minutes = floor(totalSeconds.toFloat() / 60.0).toInt()
            val remainingSeconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, remainingSeconds)
        }
    }

    /**
     * Hands this service instance to binding clients such as AudioServiceBridge, so they can call
     * its methods directly.
     */
    private val binder = AudioServiceBinder()
    inner class AudioServiceBinder : Binder() {
        val service: AudioService
            get() = this@AudioService
    }

    /**
     * True while a loaded track is paused; play and stop reset it, and requestReceiver clears the
     * queue when a request arrives while it is set.
     */
    private var paused: Boolean = false
    /**
     * Set only when the player reports STATE_READY and cleared by play and stop; pause and seeking
     * do nothing, and the time getters return 0, until it is true.
     */
    private var ready: Boolean = false
    /**
     * The head is the current track; duplicates are detected by path alone.
     */
    private val queue: MutableList<AudioPlaybackRequest> = mutableListOf()
    private lateinit var player: ExoPlayer
    /**
     * One-shot flag: the next track that play starts is loaded and paused at once and no
     * AUDIO_STARTED is sent; play clears it after use.
     */
    private var pauseImmediately: Boolean = false
    private var currentPath: String? = null
    /**
     * Set by a user pause so that a later focus gain does not resume playback.
     */
    private var userInitiatedPause: Boolean = false
    private var lastAudioTriggered: AudioTrigger? = null
    private lateinit var audioManager: AudioManager
    /**
     * True from a successful play until stop; addToQueue starts playback itself only when it is
     * false.
     */
    private var activeRequest: Boolean = false
    /**
     * Non-null only while focus is granted; focusAudio makes no new request while it is set.
     */
    private var focusRequest: AudioFocusRequestCompat? = null
    private var audioFocusResumeOnFocusGained: Boolean = false

    /**
     * ExoPlayer's own focus handling is switched off at build time, so focusAudio and
     * abandonAudioFocus manage focus instead.
     */
    private var manualAudioFocusHandlingOn = true
    private var audioFocusGainMode = AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT
    private var autoAudioFocusHandlingOn = false
    private var audioContentType = C.AUDIO_CONTENT_TYPE_SPEECH
    private var audioUsage = C.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE

    /**
     * Must run before any method touches player or audioManager, both lateinit; onCreate calls it
     * first.
     */
    private fun createPlayer() {
        audioManager = (getSystemService(AUDIO_SERVICE) as AudioManager)
        val attributes =
            AudioAttributes.Builder().setContentType(audioContentType).setUsage(audioUsage).build()
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(attributes, autoAudioFocusHandlingOn)
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {

                    // stop keeps focus here, the finished head is dropped and the next entry
                    // starts; if the queue is now empty, playNext gives focus back.
                    Player.STATE_ENDED -> {
                        stop(true)
                        if(queue.isNotEmpty()) {
                            queue.removeAt(0)
                        }
                        playNext()
                    }

                    // This can arrive after play returns, so calls made right after play still see
                    // ready as false.
                    Player.STATE_READY -> {
                        ready = true
                    }

                    else -> {}
                }
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        createPlayer()
        // Lets PLAY_REQUEST broadcasts reach the service for its whole life; onDestroy unregisters
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, IntentFilter(
            PLAY_REQUEST))
    }

    override fun onDestroy() {
        super.onDestroy()
        abandonAudioFocus()
        player.release()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver)
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Appends the request, and if nothing is active playNext starts the queue head, which may be
     * an older entry. Every call overwrites the stored pauseImmediately flag, so the latest call
     * decides it for whichever track play starts next.
     */
    fun addToQueue(request: AudioPlaybackRequest, pauseImmediately: Boolean = false) {
        this.pauseImmediately = pauseImmediately
        queue.add(request)
        if(!activeRequest) {
            playNext()
        }
    }

    /**
     * currentPath is null before the first play and after stop, so this is false then.
     */
    fun isPlaying(): Boolean {
        return currentPath != null && !paused
    }

    fun isQueueEmpty(): Boolean {
        return queue.isEmpty()
    }

    fun isTrackAlreadyInQueue(request: AudioPlaybackRequest): Boolean {
        return queue.any { request.path == it.path }
    }

    /**
     * Stops playback but keeps any audio focus held.
     */
    fun clearQueue() {
        queue.clear()
        stop(true)
    }

    fun playNext() {
        // The head is played but not removed; STATE_ENDED removes it, or play if its file is missing.
        queue.getOrNull(0)?.let {
            play(it.path)
        } ?: run {
            abandonAudioFocus()
        }
    }

    /**
     * Returns true when focus is already held, manual handling is off, or the system grants it,
     * and false when refused. Any loss pauses; a transient loss, with or without ducking, marks
     * playback to resume on regain unless the user pauses meanwhile, and a permanent loss also
     * gives focus up.
     */
    private fun focusAudio(): Boolean {
        if(manualAudioFocusHandlingOn && focusRequest == null) {
            audioFocusResumeOnFocusGained = false
            val thisService = this
            val newRequest = AudioFocusRequestCompat.Builder(audioFocusGainMode).setOnAudioFocusChangeListener {
                when(it) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if(thisService.audioFocusResumeOnFocusGained) {
                            thisService.audioFocusResumeOnFocusGained = false
                            if (!thisService.userInitiatedPause) {
                                thisService.resume()
                            }
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        thisService.pause()
                        thisService.abandonAudioFocus()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        thisService.audioFocusResumeOnFocusGained = true
                        thisService.pause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        thisService.audioFocusResumeOnFocusGained = true
                        thisService.pause()
                    }
                }
            }.build()
            // The request is kept only when granted, so a refused request is tried again on the
            // next call.
            if(AudioManagerCompat.requestAudioFocus(audioManager, newRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusRequest = newRequest
                return true
            } else {
                return false
            }
        } else {
            return true
        }
    }

    /**
     * Does nothing when no request is held; otherwise releases it and clears focusRequest so
     * focusAudio can request again.
     */
    private fun abandonAudioFocus() {
        if(manualAudioFocusHandlingOn) {
            focusRequest?.let {
                AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
                focusRequest = null
            }
        }
    }

    /**
     * stop(true) resets state and the player while keeping focus; the result of focusAudio does
     * not gate playback.
     */
    private fun play(path: String) {
        stop(true)
        focusAudio()
        // If the file is missing, nothing plays, activeRequest stays false and the item is dropped
        // from the head of the queue.
        if(File(path).exists()) {
            activeRequest = true
            ready = false
            player.setMediaItem(MediaItem.fromUri(Uri.parse(path)))
            player.prepare()
            player.play()
            userInitiatedPause = false
            paused = false
            // In this case only AUDIO_UPDATE is broadcast, never AUDIO_STARTED.
            if(pauseImmediately) {
                player.pause()
                paused = true
                pauseImmediately = false
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent(AUDIO_STARTED)
                )
            }
            currentPath = path
            broadcastAudioUpdate()
        } else {
            // The next entry is then tried, so the recursion ends once an existing file plays or
            // the queue is empty.
            if(queue.firstOrNull()?.path == path) {
                queue.removeAt(0)
            }
            playNext()
        }
    }

    /**
     * Resets all playback flags and stops the player but leaves the queue as it is; internal
     * callers pass true so focus carries over to the next track.
     */
    fun stop(keepFocus: Boolean = false) {
        if(!keepFocus) {
            abandonAudioFocus()
        }
        activeRequest = false
        userInitiatedPause = false
        ready = false
        paused = false
        currentPath = null
        player.stop()
        broadcastAudioUpdate()
    }

    /**
     * A user pause also gives up focus and blocks automatic resume on regain; a focus-driven pause
     * does neither.
     */
    fun pause(userInitiated: Boolean = false) {
        if(!ready) {
            return
        }
        paused = true
        player.pause()
        if(userInitiated) {
            userInitiatedPause = true
            abandonAudioFocus()
        }
        broadcastAudioUpdate()
    }

    /**
     * When focus is refused the track stays paused; ready is not checked here.
     */
    fun resume() {
        userInitiatedPause = false
        if(focusAudio()) {
            paused = false
            player.play()
            broadcastAudioUpdate()
        }
    }

    /**
     * Takes seconds: 90 becomes 90000 ms and is applied only when the track is longer, yet an
     * update is still broadcast unless disabled.
     */
    fun seekTo(newPosition: Long, disableBroadcast: Boolean = false) {
        if(!ready) {
            return
        }
        val newPositionMS = newPosition * 1000
        if(newPositionMS < player.duration) {
            player.seekTo(newPositionMS)
        }
        if(!disableBroadcast) {
            broadcastAudioUpdate()
        }
    }

    fun seekDelta(delta: Long) {
        if(!ready) {
            return
        }
        // The position is truncated to whole seconds first, so at 12.8 s a delta of 5 seeks to 17
        // s.
        seekTo((player.currentPosition / 1000) + delta)
    }


    fun currentItemTimeElapsed(): Long {
        if(!ready) {
            return 0
        }
        return player.currentPosition / 1000
    }

    fun currentItemDuration(): Long {
        if(!ready) {
            return 0
        }
        return player.duration / 1000
    }

    /**
     * request is the queue head, which is the current track while one is loaded.
     */
    fun status(): AudioServiceStatus {
        return AudioServiceStatus(
            request = queue.getOrNull(0),
            elapsed = currentItemTimeElapsed(),
            duration = currentItemDuration(),
            queueEmpty = queue.isEmpty(),
            playing = isPlaying()
        )
    }

    /**
     * Expired triggers read as null here but stay stored until resetRecentlyTriggeredAudio.
     */
    fun recentlyTriggeredAudio(): AudioTrigger? {
        this.lastAudioTriggered?.let {
            if (Date().time - it.date.time > REMEMBER_LAST_TRIGGERED_AUDIO_FOR) {
                return null
            } else {
                return it
            }
        } ?: run {
            return null
        }
    }

    fun resetRecentlyTriggeredAudio() {
        lastAudioTriggered = null
    }

    /**
     * The intent has no extras, so receivers learn only that something changed.
     */
    private fun broadcastAudioUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(AUDIO_UPDATE)
        )
    }

    /**
     * The queue is cleared first when the broadcast asks for it or playback is paused, so a new
     * request replaces a paused track; a path already queued is not added again but is still
     * recorded as the last trigger.
     */
    private val requestReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.extras?.let {
                AudioPlaybackRequest.fromBundle(it)?.let {
                    if(intent.extras?.getBoolean(CLEAR_QUEUE_ARG) == true || paused) {
                        clearQueue()
                    }
                    if(!isTrackAlreadyInQueue(it)) {
                        addToQueue(it)
                    }
                    lastAudioTriggered = AudioTrigger(it.bundleId)
                }
            }
        }
    }

}
