/*
 * Hosts the fullscreen audio player fragment and, unlike the default, asks the base activity to
 * disable its persistent audio button.
 */
package uk.co.lanbetro.core.modules.audio

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class AudioFullscreenPlayerActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return AudioFullscreenPlayerFragment()
    }

    /**
     * Returning true hides the persistent audio control, which the fullscreen player already
     * replaces.
     */
    override fun disablePersistentAudioButton(): Boolean {
        return true
    }
}
