/*
 * Feeds a two-page pager: position 0 builds an ExploreMapFragment, and any other position builds
 * an ExploreListFragment.
 */
package uk.co.lanbetro.core.modules.explore

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ExploreAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) ExploreMapFragment() else ExploreListFragment()
    }
}
