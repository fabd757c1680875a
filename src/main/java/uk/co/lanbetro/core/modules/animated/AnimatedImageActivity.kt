/*
 * Hosts AnimatedImageFragment with the toolbar hidden on each resume, and passes runtime
 * permission results on to every attached fragment.
 */
package uk.co.lanbetro.core.modules.animated

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class AnimatedImageActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return AnimatedImageFragment()
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The fragment requests through ActivityCompat with this activity, so results arrive here
        // and reach the fragment only through this forwarding.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

}
