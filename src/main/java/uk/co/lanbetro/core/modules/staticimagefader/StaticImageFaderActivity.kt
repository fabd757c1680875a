/*
 * Full-screen host for the image fader. On every resume it hides the status bar and the toolbar
 * again, and it returns true from disablePersistentAudioButton.
 */
package uk.co.lanbetro.core.modules.staticimagefader

import android.view.View

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class StaticImageFaderActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = StaticImageFaderFragment()

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        hideToolbar()
    }

    override fun disablePersistentAudioButton() = true
}
