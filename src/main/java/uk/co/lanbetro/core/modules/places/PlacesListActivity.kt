/*
 * Activity whose only content is a PlacesListFragment, which it returns from createFragment.
 */
package uk.co.lanbetro.core.modules.places

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class PlacesListActivity : BaseFragmentActivity() {

	override fun createFragment(): Fragment {
		return PlacesListFragment()
	}

}
