package uk.co.lanbetro.core.modules.gallery

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts GalleryFragment. Start it with the extras from GalleryFragment.createBundle.
 */
class GalleryActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = GalleryFragment()
}
