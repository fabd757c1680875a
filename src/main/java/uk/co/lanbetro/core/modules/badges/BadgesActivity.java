package uk.co.lanbetro.core.modules.badges;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Allows badges for places to be viewed.
 */
public class BadgesActivity extends BaseFragmentActivity {
    /**
     * Supplies the fragment listing the places of a single badge group.
     */
    @Override
    public Fragment createFragment() {
        return new BadgesFragment();
    }
}
