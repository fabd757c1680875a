/*
 * Supplies a new OnlineMapFragment through createFragment and returns true from the
 * handlePlaceFound hook of BaseFragmentActivity.
 */
package uk.co.lanbetro.core.modules.mapping;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Allows an online map to be shown.
 */
public class OnlineMapActivity extends BaseFragmentActivity {
    @Override
    public Fragment createFragment() {
        return new OnlineMapFragment();
    }

    @Override
    public boolean handlePlaceFound() {
        return true;
    }
}
