/*
 * Supplies a new BadgeGroupsFragment through the createFragment override of BaseFragmentActivity.
 */
package uk.co.lanbetro.core.modules.badges;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class BadgeGroupsActivity extends BaseFragmentActivity {
    @Override
    public Fragment createFragment() {
        return new BadgeGroupsFragment();
    }
}
