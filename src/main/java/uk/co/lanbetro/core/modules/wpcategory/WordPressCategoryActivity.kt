/*
 * Hosts a WordPressCategoryFragment as its single fragment via the createFragment hook.
 */
package uk.co.lanbetro.core.modules.wpcategory

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class WordPressCategoryActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return WordPressCategoryFragment()
    }

}
