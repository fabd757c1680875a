/*
 * Shows one sound image, a picture whose tap regions (hotspots) play audio items from a page
 * bundle. setupContentLayout reads the name argument, finds the matching theme entry, loads the
 * page bundle, decodes its last image item and wires the touch, button and scrubber handlers. A
 * tap is mapped to a hotspot, and that hotspot's sound index picks an audio item that replaces the
 * audio service's queue. Two paths keep the controls in step with playback: a 250 ms Handler loop
 * that polls the bound service, and a local broadcast receiver. Both start in resume and stop in
 * pause, which run from onResume/onPause and from onHiddenChanged.
 */
package uk.co.lanbetro.core.modules.soundimage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.json.JSONObject

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class SoundImageAudioPlayerFragment : BaseFragment(), OnSoundProgressScrubber {

    companion object {

        /**
         * Fragment Argument key for the sound image name
         */
        const val ARG_SOUND_IMAGE_NAME = "SOUND_IMAGE_NAME"
    }

    private val theme = Theme.getInstance()

    private lateinit var headerLabel: TextView
    private lateinit var soundImageView: ImageView
    private lateinit var selectedSoundLabel: TextView
    private lateinit var audioPlayerContainer: View
    private lateinit var playPauseButton: ImageButton
    private lateinit var progressScrubber: SoundProgressScrubberView

    override fun getContentLayout(): Int = R.layout.activity_sound_image_audioplayer

    /**
     * True while the polling loop should keep going. progressUpdated checks it before applying a
     * status and again before reposting, so clearing it ends the loop even during a run already in
     * progress.
     */
    private var isUpdatingProgress: Boolean = false
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * posted progress updates run on that thread.
     */
    private val progressHandler = Handler()

    /**
     * Drawable last set on the play/pause button. It is null until the first status update, so
     * that update always sets the image and tint; after that they change only when the playing
     * state flips.
     */
    private var currentPlayPauseImageResource: Int? = null

    /**
     * Assigned only once setupContentLayout gets past the theme lookups. The touch listener that
     * leads to handleImageTap is installed after this assignment.
     */
    private lateinit var soundImage: SoundImage
    /**
     * Stays null if the bundle fails to load, and playAudioForHotspot returns early while it is
     * null.
     */
    private var page: PageBundle? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        headerLabel = contentView.findViewById(R.id.headerLabel)
        soundImageView = contentView.findViewById(R.id.soundImageView)
        selectedSoundLabel = contentView.findViewById(R.id.selectedSoundLabel)
        audioPlayerContainer = contentView.findViewById(R.id.lyt_progress)
        playPauseButton = contentView.findViewById(R.id.btn_play_pause)
        progressScrubber = contentView.findViewById(R.id.ctm_progress)
        // With no name argument, or no theme entry for it, nothing is set up and the screen stays
        // empty.
        val soundImageName = getArgumentString(ARG_SOUND_IMAGE_NAME, null) ?: return
        // For example, the name "market" gives the key "modules.soundimage.market".
        val themeKey = "modules.soundimage.$soundImageName"
        if (!theme.has(themeKey)) {
            return
        }

        // Find the sound image in content
        val soundImage = (theme.getData(themeKey, true) as? JSONObject)
            ?.let { SoundImage.fromJSONObject(it) } ?: return
        soundImage.title?.let { setTitle(Localiser.translate(it)) }

        // Store as a property
        this.soundImage = soundImage

        // Find the image content file, use the last image
        val pageBundle = soundImage.page
            ?.let {
                // If the sound image has no page, or the bundle can't be loaded, setup stops here
                // with no image shown and no tap handling.
                LanbeTroBundleManager.getBundle(
                    contentView.context, it,
                    "PageBundles",
                    "page",
                    PageBundle::class.java
                )
            }
                ?: return
        this.page = pageBundle

        // Takes the first data entry of the last IMAGE item as a filename and matches it by suffix
        // against imagePaths, so "photo.png" matches a path ending in "/photo.png". If either
        // lookup fails, setup returns before the touch listener is installed.
        val imageFilename = pageBundle.contentItems.findLast { it.type == ContentType.IMAGE }
            ?.data
            ?.firstOrNull() ?: return
        val imageFile = pageBundle.imagePaths.find {
            it.path.endsWith(imageFilename)
        } ?: return

        // Display the source image
        val bitmap = BitmapFactory.decodeFile(imageFile.path)
        soundImageView.setImageBitmap(bitmap)

        // handle tap
        soundImageView.setOnTouchListener { v, motionEvent ->
            when (motionEvent.action and MotionEvent.ACTION_MASK) {
                // Masking with ACTION_MASK removes the pointer-index bits, so a second finger
                // going down also counts as a tap. Taps are ignored unless alpha is exactly 1f.
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> if (soundImageView.alpha == 1f) {
                    // Only respond if fully faded in
                    handleImageTap(v, motionEvent)
                }
            }
            // Returning true for every event consumes the whole gesture, so this view keeps
            // receiving its move and up events.
            true
        }

        // Set the caption text
        headerLabel.text = pageBundle.contentItems.findLast { it.type == ContentType.IMAGE }
            ?.caption ?: ""

        // Set up the UI
        theme.applyToTextView(
            headerLabel,
            "modules.soundimage.header_font",
            "modules.soundimage.header_color"
        )
        theme.applyToTextView(
            selectedSoundLabel,
            "modules.soundimage.sound_label_font",
            "modules.soundimage.sound_label_color"
        )
        playPauseButton.setOnClickListener { playPauseTapped() }
        // Initial tint only. updatePlaybackProgress may later re-tint the button using a different
        // theme key.
        theme.applyTintToImageButton(
            "general.ui_button_primary_normal_color",
            playPauseButton
        )


        // Set up the sound label
        audioNotPlaying()

        // User drags on the scrubber come back through scrubPositionUpdate.
        progressScrubber.setListener(this)
    }


    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    /**
     * Starts polling, listens for audio update broadcasts and sets disableTemporarily on the
     * host's persistent audio button. pause reverses each of these steps.
     */
    private fun resume() {
        startUpdatingPlaybackProgress()
        context?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver,
                IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE")
            )
        }

        (activity as? MainActivity)?.let { it.mPersistentAudioButton.disableTemporarily = true }
    }

    private fun pause() {
        stopUpdatingPlaybackProgress()
        context?.let { context ->
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(receiver)
        }

        (activity as? MainActivity)?.let { it.mPersistentAudioButton.disableTemporarily = false }
    }

    /**
     * Hiding or showing a fragment does not pause or resume it, so this keeps polling and the
     * receiver tied to visibility.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Posts one run of progressUpdated 250 ms from now. The runnable reposts itself through this
     * method for as long as the flag stays set.
     */
    private fun startUpdatingPlaybackProgress() {
        isUpdatingProgress = true
        progressHandler.postDelayed(progressUpdated, 250)
    }

    /**
     * removeCallbacks drops every pending post of progressUpdated, not just the latest one.
     */
    private fun stopUpdatingPlaybackProgress() {
        isUpdatingProgress = false
        progressHandler.removeCallbacks(progressUpdated)
    }

    private fun updatePlaybackProgress(audioStatus: AudioServiceStatus) {

        // With an empty queue there is nothing to show, so polling stops and both the label and
        // the progress container are hidden.
        if (audioStatus.queueEmpty) {
            stopUpdatingPlaybackProgress()
            audioNotPlaying()
            return
        }

        // Set the playpause button image and tint depending on playing state
        val imageResource = if (audioStatus.playing) {
            // Only a playing status makes the progress container visible. Within this fragment,
            // only audioNotPlaying hides it again.
            audioPlayerContainer.visibility = View.VISIBLE
            R.drawable.audioplayer_pause
        } else {
            R.drawable.audioplayer_play
        }
        if (currentPlayPauseImageResource == null || imageResource != currentPlayPauseImageResource) {
            currentPlayPauseImageResource = imageResource
            // Uses the audio player's menu tint when the theme defines it, and otherwise the
            // general primary button colour.
            val colorKey =
                if (theme.has("modules.nxaudioplayer.menu_button_tint")) {
                    "modules.nxaudioplayer.menu_button_tint"
                } else {
                    "general.ui_button_primary_normal_color"
                }
            playPauseButton.setImageResource(imageResource)
            val color = theme.getColor(colorKey)
            theme.applyTintToImageButton(color, playPauseButton)
        }

        // Stop updating if no longer playing
        if (!audioStatus.playing) {
            // Once paused, the button keeps its play icon and polling stops. playPauseTapped
            // starts polling again when playback resumes.
            stopUpdatingPlaybackProgress()
            return
        }

        // Update the scrubber
        val pct = audioStatus.elapsed.toFloat() / audioStatus.duration.toFloat()
        progressScrubber.setProgress(pct)
    }

    /**
     * The runnable which updates the scrubber position every 250 ms.
     */
    private val progressUpdated = Runnable {
        // If no service is bound or the flag was cleared, this run skips the update. The next run
        // is still scheduled whenever the flag is set.
        audioServiceBridge.boundService?.status()
            ?.takeIf { isUpdatingProgress }
            ?.let { updatePlaybackProgress(it) }

        // Schedule the next update.
        if (isUpdatingProgress) {
            startUpdatingPlaybackProgress()
        }
    }

    /**
     * Handle tap on sound image.
     */
    private fun handleImageTap(view: View, event: MotionEvent) {
        // Extract the touch point that just went down
        event.actionIndex.let { touch ->
            val coords = MotionEvent.PointerCoords()
            event.getPointerCoords(touch, coords)
            // Converts the view touch point into the coordinate pair that soundImage.hotspot
            // expects. A point with no hotspot under it does nothing.
            val (xPct, yPct) = soundImage.mapTouchToImageCoordinateV2(
                soundImageView, coords.x, coords.y
            )

            // Find the hotspot under the point
            val hotspot = soundImage.hotspot(xPct, yPct)
            if (hotspot != null) {
                playAudioForHotspot(hotspot)
            }
        }
    }

    /**
     * Play the audio at the specified hotspot
     */
    private fun playAudioForHotspot(hotspot: Hotspot) {
        if (audioServiceBridge == null) {
            return
        }

        // Find the matching audio item from the page
        val service = audioServiceBridge.boundService ?: return
        val pageBundle = page ?: return
        val audioItems = pageBundle.contentItems.filter { it.type == ContentType.AUDIO }
        // The hotspot's sound is a position among AUDIO items only: "2" picks the third audio
        // item. A non-numeric or out-of-range value plays nothing.
        val audioIndex = hotspot.sound.toIntOrNull() ?: return
        if (audioIndex < 0 || audioIndex > audioItems.size - 1) {
            return
        }
        val audioItem = audioItems[audioIndex]
        val audioFilename = audioItem.data.firstOrNull()

        // Path to the audio file inside the bundle content. If the item has no data entry, the
        // path ends in "/audio/".
        val baseDir = pageBundle.pathToBundleContent.path + "/audio/${audioFilename ?: ""}"
        val description = audioItem.caption ?: ""
        val bundleId = pageBundle.bundleId
        val playbackRequest = AudioPlaybackRequest(
            baseDir,
            description,
            bundleId,
            "audio/${audioItem.data[0]}",
            "wt://page/" + pageBundle.bundleId,
            null
        )

        // Play the audio
        service.clearQueue()
        // Clearing the queue first means the tapped sound plays at once instead of after any
        // earlier requests. Polling then starts so the scrubber follows the new track.
        service.addToQueue(playbackRequest)
        service.playNext()
        startUpdatingPlaybackProgress()

        // Set the text and show it
        val caption = audioItem.caption
        if (caption != null) {
            // The label shows the audio item's caption. With no caption, the label is hidden, not
            // left showing the previous text.
            selectedSoundLabel.text = caption
            selectedSoundLabel.visibility = View.VISIBLE
        } else {
            selectedSoundLabel.visibility = View.INVISIBLE
        }

    }

    /**
     * Update the UI to reflect that no audio is playing
     * 1) show no text label
     * 2) hide the progress view
     */
    private fun audioNotPlaying() {
        selectedSoundLabel.visibility = View.INVISIBLE
        audioPlayerContainer.visibility = View.INVISIBLE
    }

    /**
     * Handle a tap on the play/pause button
     */
    private fun playPauseTapped() {
        // Does nothing unless a service is bound. While paused, the next poll or broadcast
        // switches the button back to the play icon.
        if (audioServiceBridge == null) return
        val service = audioServiceBridge.boundService ?: return
        val audioStatus = service.status()

        // Pause or resume the audio
        if (audioStatus.playing) {
            service.pause(true)
        } else {
            service.resume()
            startUpdatingPlaybackProgress()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver ignores the broadcast's contents and reads a fresh status from the
            // bound service.
            val audioStatus = audioServiceBridge.boundService?.status() ?: return
            updatePlaybackProgress(audioStatus)
        }
    }

    override fun scrubPositionUpdate(position: Float) {
        val audioService = audioServiceBridge.boundService ?: return
        val status = audioService.status()
        // Turns the scrubber fraction into a seek position: for example, 0.5 × a duration of
        // 180000 gives seekTo(90000).
        audioService.seekTo((position * status.duration).toLong())
    }
}
