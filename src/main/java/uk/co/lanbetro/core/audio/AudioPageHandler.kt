/*
 * Connects a WebView page to a bound audio service in both directions. Custom "wt-audioplayer"
 * URLs from the page become playback commands, and the service's status goes back to the page
 * through a JavaScript call. While monitoring is on, the page is refreshed two ways: by a Handler
 * loop every 250 ms and by local "AUDIO_UPDATE" broadcasts, and both call updateWebView. Control
 * URLs go through handle, which picks the page/place path or the trail path from the bundle id
 * prefix. That path either queues a new request or applies the command to the track that is
 * already loaded.
 */
package uk.co.lanbetro.core.audio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.net.URI

import kotlin.math.roundToLong

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity
import uk.co.lanbetro.core.theme.Theme

class AudioPageHandler(private val webView: WebView, private val audioServiceBridge: AudioServiceBridge) {
    /**
     * Shared by the start/stop pair and the Handler callback; the callback rechecks it so a stop
     * prevents any further rescheduling.
     */
    private var monitoringChanges: Boolean = false
    private val handler = Handler()
    /**
     * Reposts itself through scheduleNextUpdate, forming a polling loop that ends once
     * monitoringChanges is false.
     */
    private val handlerCallback = Runnable {
        if (monitoringChanges) {
            updateWebView()
            scheduleNextUpdate()
        }
    }

    /**
     * The guard keeps a second call from registering the receiver twice or starting a second
     * polling loop.
     */
    fun startMonitoringChanges() {
        if (!monitoringChanges) {
            monitoringChanges = true
            LocalBroadcastManager.getInstance(webView.context).registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
            scheduleNextUpdate()
        }
    }

    /**
     * Removes any pending tick before unregistering, so no refresh runs after stopping.
     */
    fun stopMonitoringChanges() {
        if (monitoringChanges) {
            monitoringChanges = false
            handler.removeCallbacks(handlerCallback)
            LocalBroadcastManager.getInstance(webView.context).unregisterReceiver(receiver)
        }
    }

    private fun scheduleNextUpdate() {
        if (monitoringChanges) {
            // only trigger updates every quarter of a second
            handler.postDelayed(handlerCallback, 250)
        }
    }

    fun handle(urlString: String, activity: Activity?): Boolean {
        val uri = URI.create(urlString)
        val scheme = uri.scheme
        if (scheme != "wt-audioplayer") {
            return false
        }

        val urlType = uri.host ?: return false
        // The path has its leading and trailing slashes trimmed before splitting, so an empty path
        // yields [""] (size 1) and is rejected by the size checks.
        val components = uri.path.trim('/').split("/")
        val handled: Boolean
        when (urlType) {
            "play" -> {
                // Needs a bundle id plus at least one filename segment; the remaining segments are
                // rejoined so filenames keep their slashes.
                handled = if (components.size > 1) {
                    handleControlPlayback(components[0], components.drop(1).joinToString("/"), PlaybackCommand.PLAY)
                } else {
                    false
                }
            }
            "pause" -> {
                handled = if (components.size > 1) {
                    handleControlPlayback(components[0], components.drop(1).joinToString("/"), PlaybackCommand.PAUSE)
                } else {
                    false
                }
            }
            "toggleplayback" -> {
                handled = if (components.size > 1) {
                    handleControlPlayback(components[0], components.drop(1).joinToString("/"), PlaybackCommand.TOGGLE)
                } else {
                    false
                }
            }
            "fullscreen" -> {
                handled = handleShowFullScreen(activity)
            }
            "seek" -> {
                handled = if (components.size > 2) {
                    // The second segment is the position, e.g. "seek/page1/12.7/audio/a.mp3" seeks
                    // to 13 in "audio/a.mp3"; non-numeric text makes toFloat throw.
                    val position = components[1].toFloat().roundToLong()
                    handleControlPlayback(components[0], components.drop(2).joinToString("/"), PlaybackCommand.SEEK, position)
                } else {
                    false
                }
            }
            else -> {
                handled = false
            }
        }
        return handled
    }

    /**
     * Ignores the intent's contents and re-reads the status from the service.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateWebView()
        }
    }

    /**
     * A passed status is used directly; otherwise the bound service is queried, and nothing
     * happens if no service is bound.
     */
    fun updateWebView(status: AudioServiceStatus? = null) {
        val audioStatus = status ?: audioServiceBridge.boundService?.status() ?: return

        val enabled = Theme.getInstance().getBoolean("modules.page.nxaudioplayer")
        if (enabled) {
            // only bother updating the webView if the page is actually going to display
            // anything from these changes.
            val bundleId = audioStatus.request?.bundleId?.let { id -> "'${escapeJavaScriptString(id)}'" } ?: "null"
            // The id is encoded before it is quoted, so only the part after its first slash is
            // encoded.
            val contentId = audioStatus.request?.contentId?.let { id -> "'${escapeJavaScriptString(encodeFilename(filename = id))}'" } ?: "null"
            // E.g. playing true, bundle "page1", content "audio/my track.mp3" gives
            // updateAudioPlayers(true, 'page1', 'audio/my%20track.mp3', duration, elapsed).
            val javaScript = "updateAudioPlayers(${audioStatus.playing}, $bundleId, $contentId, ${audioStatus.duration}, ${audioStatus.elapsed})"
            if (webView.isAttachedToWindow) {
                webView.evaluateJavascript(javaScript, null)
            }
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again; "it's" becomes "it\'s".
     */
    private fun escapeJavaScriptString(value: String): String {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }

    /**
     * Opens the player only when a request is loaded and the activity is still alive; otherwise it
     * reports the URL as unhandled.
     */
    private fun handleShowFullScreen(activity: Activity?): Boolean {
        val audioStatus = audioServiceBridge.boundService?.status() ?: return false
        audioStatus.request ?: return false

        if ((activity == null) || activity.isFinishing) {
            return false
        }

        // show fullscreen audio player
        val intent = Intent(activity, AudioFullscreenPlayerActivity::class.java)
        activity.startActivity(intent)
        return true
    }

    /**
     * Only the part after the first slash is percent-encoded, and Uri.encode also escapes any
     * further slashes: "audio/a b/c.mp3" becomes "audio/a%20b%2Fc.mp3". A name with no slash is
     * returned unchanged.
     */
    private fun encodeFilename(filename: String): String {
        val slashIndex = filename.indexOf("/")
        if (slashIndex != -1) {
            val mediaType = filename.substring(0, slashIndex)
            val mediaFile = filename.substring(slashIndex + 1)
            return "$mediaType/${Uri.encode(mediaFile)}"
        }
        return filename
    }

    /**
     * Routing is by prefix alone, so "place…" ids share the page path and any other prefix is
     * rejected.
     */
    private fun handleControlPlayback(bundleId: String, filename: String, command: PlaybackCommand = PlaybackCommand.TOGGLE, data: Long? = 0): Boolean {
        return when {
            bundleId.startsWith("page") || bundleId.startsWith("place") -> handlePageControlPlayback(bundleId, filename, command, data)
            bundleId.startsWith("trail") -> handleTrailControlPlayback(bundleId, filename, command, data)
            else -> false
        }
    }

    private fun handlePageControlPlayback(bundleId: String, filename: String, command: PlaybackCommand, data: Long?): Boolean {
        // make sure we have a bundle and that it contains the audio we're expecting
        val page = LanbeTroBundleManager.getBundle(webView.context, bundleId, "PageBundles", null, PageBundle::class.java) ?: return false
        val encodedFilename = encodeFilename(filename)
        // Plays only audio the page lists: "audio/" plus an item's first data entry must equal the
        // encoded filename.
        @Suppress("UNCHECKED_CAST")
        val audioItem = page.contentItems.firstOrNull { item -> item.type == ContentType.AUDIO && item.data.isNotEmpty() && "audio/${item.data[0] as String}" == encodedFilename } ?: return false

        // The file path is built from the raw, unencoded filename.
        val audioFilepath = File(page.pathToBundleContent, filename).absolutePath
        val audioStatus = audioServiceBridge.boundService?.status() ?: return false
        // If the bundle or content id differs from the current request, the command itself is
        // ignored and the track is queued instead, so even a "pause" URL for another track starts
        // loading it.
        if ((audioStatus.request == null) || (audioStatus.request.bundleId != bundleId) || (audioStatus.request.contentId != filename)) {
            // new track being asked to play. Make a request for playback then return.
            val page_ref = if (bundleId.startsWith("place")) "wt://place/${bundleId}" else "wt://page/${bundleId}"
            // Uses the first image item that has data; the request gets a null image when the page
            // has none.
            @Suppress("UNCHECKED_CAST")
            val imagePath = page.contentItems.run { firstOrNull { item -> item.type == ContentType.IMAGE && item.data.isNotEmpty() } }?.let { item -> page.getImagePath(item.data[0] as String).absolutePath }
            // A blank caption falls back to the page title; a missing caption falls back to the
            // localised "AudioTrack" string, then to the literal text.
            val caption = audioItem.caption?.ifBlank { page.title }
                ?: Localiser.stringForIdentifier("AudioTrack") ?: "Audio Track"
            val request = AudioPlaybackRequest(audioFilepath, caption, bundleId, filename, page_ref, imagePath)
            // The queue is cleared before adding, so the new track replaces anything already
            // queued.
            audioServiceBridge.boundService?.clearQueue()
            audioServiceBridge.boundService?.addToQueue(request)
            return true
        }

        // the data we are being asked to play is the data we are already playing
        performAudioCommand(command, data, audioStatus)
        // Reports handled even when the command had no effect, such as a seek with no position.
        return true
    }

    /**
     * Unlike pages, the trail file is not checked against the bundle's content, the caption is the
     * trail title, and no image is sent.
     */
    private fun handleTrailControlPlayback(bundleId: String, filename: String, command: PlaybackCommand, data: Long?): Boolean {
        // make sure we have a bundle
        val trail = LanbeTroBundleManager.getBundle(webView.context, bundleId, "Trails", null, TrailBundle::class.java) ?: return false
        val audioFilepath = File(trail.pathToBundleContent, filename).absolutePath
        val audioStatus = audioServiceBridge.boundService?.status() ?: return false
        // Uses the same new-versus-current test as pages, comparing against the raw filename.
        if ((audioStatus.request == null) || (audioStatus.request.bundleId != bundleId) || (audioStatus.request.contentId != filename)) {
            // new track being asked to play. Make a request for playback then return.
            val trail_ref = "wt://trail/${bundleId}"
            val request = AudioPlaybackRequest(audioFilepath, trail.title, bundleId, filename, trail_ref, null)
            audioServiceBridge.boundService?.clearQueue()
            audioServiceBridge.boundService?.addToQueue(request)
            return true
        }

        // the data we are being asked to play is the data we are already playing
        performAudioCommand(command, data, audioStatus)
        return true
    }

    /**
     * TOGGLE chooses pause or resume from the playing flag in the status that was passed in, not
     * from a fresh query.
     */
    private fun performAudioCommand(command: PlaybackCommand, data: Long?, audioStatus: AudioServiceStatus) {
        when (command) {
            PlaybackCommand.TOGGLE -> {
                if (audioStatus.playing) { audioServiceBridge.boundService?.pause(true) }
                else { audioServiceBridge.boundService?.resume() }
            }
            PlaybackCommand.SEEK -> {
                // From handle, SEEK always carries a position, so this null check only matters for
                // other callers.
                data?.let {
                    audioServiceBridge.boundService?.seekTo(it)
                }
            }
            PlaybackCommand.PLAY -> { audioServiceBridge.boundService?.resume() }
            PlaybackCommand.PAUSE -> { audioServiceBridge.boundService?.pause(true) }
        }
    }
}
