package uk.co.lanbetro.core.modules.soundimage

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts SoundImageAudioPlayerFragment; createIntent puts the sound image id under its name key.
 */
class SoundImageActivity : BaseFragmentActivity() {

    companion object {
        /**
         * Create an intent to launch the sound image viewer
         */
        fun createIntent(context: Context, soundImageId: String): Intent =
            Intent(context, SoundImageActivity::class.java)
                .putExtra(SoundImageAudioPlayerFragment.ARG_SOUND_IMAGE_NAME, soundImageId)
    }

    override fun createFragment(): Fragment =
        SoundImageAudioPlayerFragment()

    // Hide the toolbar
    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so the toolbar stays hidden on return.
        hideToolbar()
    }

}
