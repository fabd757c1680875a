/*
 * Activity whose content is a new PlaceFragment, supplied through the createFragment override.
 */
package uk.co.lanbetro.core.modules.places;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class PlaceActivity extends BaseFragmentActivity {
    @Override
    public Fragment createFragment() {
        return new PlaceFragment();
    }
}
