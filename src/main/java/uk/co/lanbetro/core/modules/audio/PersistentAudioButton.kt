/*
 * Controls a floating action button that is visible only while the audio service reports playback,
 * and opens the full-screen player when tapped. The theme flag and the disable argument decide
 * once, in init, whether the button is enabled. When it is not, no bridge is stored and no
 * receiver is registered, so updateButton finds no status and leaves the button hidden. The owner
 * supplies the bridge and calls onResume and onPause to register and unregister the AUDIO_UPDATE
 * receiver. buttonShown records what playback wants, separately from disableTemporarily, so that
 * lifting a temporary hide restores the correct state.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import uk.co.lanbetro.core.audio.AudioServiceBridge
import uk.co.lanbetro.core.theme.Theme

class PersistentAudioButton(private val button: FloatingActionButton?, disable: Boolean = false) {

    private val theme = Theme.getInstance()
    private var audioServiceBridge: AudioServiceBridge? = null
    private var enabled = false
    private var buttonShown = false

    init {
        if(button != null) {
            if (theme.getBoolean("modules.nxaudioplayer.persistent_button") && !disable) {
                enabled = true
                button.backgroundTintList = theme.generateColorStateList("colors.primary", "colors.primary_highlighted")
                button.setRippleColor(theme.getColor("colors.primary_highlighted"))
                button.imageTintList = theme.generateColorStateList("colors.background", "colors.background")

                button.setOnClickListener {
                    showAudioPlayer()
                }
            }

            // Starts hidden whether or not it is enabled; only a playing status later reveals it.
            hideButton()
        }
    }

    fun onResume(context: android.content.Context) {
        if(enabled) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
            updateButton()
        }
    }

    fun onPause(context: android.content.Context) {
        if(enabled) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            updateButton()
        }
    }

    fun setAudioServiceBridge(audioServiceBridge: AudioServiceBridge) {
        if(enabled) {
            this.audioServiceBridge = audioServiceBridge
            updateButton()
        }
    }

    /**
     * A temporary hide leaves buttonShown untouched, so setting this back to false shows the
     * button again only if playback still calls for it.
     */
    var disableTemporarily: Boolean = false
        set(value) {
            field = value
            if(value && buttonShown) {
                button?.visibility = View.GONE
            }
            else if(!value && buttonShown) {
                button?.visibility = View.VISIBLE
            }
        }

    private fun showButton() {
        // buttonShown is set even while temporarily disabled, so clearing disableTemporarily later
        // makes the button appear.
        if(!disableTemporarily) {
            button?.visibility = View.VISIBLE
        }
        buttonShown = true
    }

    private fun hideButton() {
        button?.visibility = View.GONE
        buttonShown = false
    }

    fun updateButton() {
        val status = audioServiceBridge?.boundService?.status()
        // A null status, from a missing bridge or no bound service, leaves visibility as it is.
        if(status != null) {
            if(status.playing) {
                showButton()
            }
            else {
                hideButton()
            }
        }
    }

    private fun showAudioPlayer() {
        // The button's context is needed to start the activity, so a null button does nothing.
        val button = button ?: return
        val intent = Intent(button.context, AudioFullscreenPlayerActivity::class.java)
        button.context.startActivity(intent)
    }
}
