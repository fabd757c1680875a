/*
 * Hosts a SearchFragment as the only fragment of a BaseFragmentActivity screen.
 */
package uk.co.lanbetro.core.modules.search

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class SearchActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return SearchFragment()
    }
}
