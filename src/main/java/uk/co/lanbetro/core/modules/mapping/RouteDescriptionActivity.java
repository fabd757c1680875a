package uk.co.lanbetro.core.modules.mapping;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Allows a route description to be shown.
 */
public class RouteDescriptionActivity extends BaseFragmentActivity {
    /**
     * Supplies the fragment that renders a trail's route description.
     */
    @Override
    public Fragment createFragment() {
        return new RouteDescriptionFragment();
    }
}
