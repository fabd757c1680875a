/*
 * Tests the drawer's Map screen on the map that Screens.map returns. One test checks the place
 * pins, the title and the switch to the satellite style from the toolbar. Another ticks only the
 * Nature tag in the filter dialog and compares the remaining pins. A third turns on location
 * debugging and checks the nearest place that the debug screen names. The pins helper turns
 * markers into a sorted set of titles, so comparisons ignore marker order.
 */
package uk.co.lanbetro.core.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.mapping.LocationDebugActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.services.LocationService;

/** The drawer's Map shows the places as pins; its toolbar filters them and switches the map style. */
@RunWith(RobolectricTestRunner.class)
public class ExploreMapTest {

    @Test
    public void mapShowsThePlacesAndTheToolbarSwitchesToSatellite() throws Exception {
        MainActivity main = Screens.main();
        Fragment screen = Screens.drawer(main, "Map");
        assertTrue(screen instanceof OnlineMapFragment);
        GoogleMap map = Screens.map(screen, R.id.mapview);
        // containsAll allows other pins beyond these five.
        assertTrue(pins(map).containsAll(Set.of("Market Cross", "Old Mill", "Heron Pool", "Castle Keep", "Info Point")));
        assertEquals("Map", main.getSupportActionBar().getTitle().toString());

        // btn_toolbar_2 opens the style options. There are exactly two, and the second sets
        // MAP_TYPE_SATELLITE.
        screen.getView().findViewById(R.id.btn_toolbar_2).performClick();
        ViewGroup styles = screen.getView().findViewById(R.id.lyt_configurator_options);
        assertEquals(2, styles.getChildCount());
        styles.getChildAt(1).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void filterKeepsOnlyThePlacesOfTheChosenTags() throws Exception {
        MainActivity main = Screens.main();
        Fragment screen = Screens.drawer(main, "Map");
        GoogleMap map = Screens.map(screen, R.id.mapview);

        screen.getView().findViewById(R.id.btn_toolbar_5).performClick();
        AppDriver.waitUntil("the filter to show", () -> true);
        AlertDialog dialog = (AlertDialog) AppDriver.showingDialog();
        // The loop taps a row when its ticked state differs from whether it is Nature: ticked tags
        // other than Nature are unticked, and Nature is ticked if it was not.
        ListView tags = dialog.getListView();
        // a tap on each ticked tag but Nature unticks it
        for (int i = 0; i < tags.getCount(); i++)
            if (tags.isItemChecked(i) != "Nature".equals(tags.getItemAtPosition(i))) tags.performItemClick(null, i, i);
        // Confirming the dialog applies the new tag selection to the pins.
        AppDriver.confirmDialog();

        // the Info Point is a pin-only place, which a tag filter keeps
        assertEquals(Set.of("Old Mill", "Heron Pool", "Info Point"), pins(map));
    }

    private static Set<String> pins(GoogleMap map) {
        // A TreeSet removes duplicate titles and sorts them, so the equality check with Set.of
        // does not depend on marker order.
        Set<String> titles = new TreeSet<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    /** With modules.map.location_debug_enabled, the map's debug button opens a screen that explains the nearest place's alert. */
    @Test
    public void locationDebugScreenNamesTheNearestPlace() throws Exception {
        // The debug flag is set before MainActivity is built.
        FreshInstall.setTheme("modules.map.location_debug_enabled", true);
        Screens.grantLocation();
        MainActivity main = Screens.main();
        // Running the started LocationService lets the position from standAt reach the app.
        Screens.runStartedService(LocationService.class);
        Fragment screen = Screens.drawer(main, "Map");
        // 51.2870 is 0.0001 degrees north of the Market Cross, about 11 m, so it is the nearest
        // place.
        UserActions.standAt(51.2870, -0.7526);
        screen.getView().findViewById(R.id.btnLocationDebug).performClick();
        Activity debug = Screens.started(main, LocationDebugActivity.class);
        // btnUpdate refreshes the screen; the nearest-place text starts with the place's name
        // followed by a comma.
        debug.findViewById(R.id.btnUpdate).performClick();
        String nearest = ((TextView) debug.findViewById(R.id.txtNearestPlace)).getText().toString();
        assertTrue(nearest, nearest.startsWith("Market Cross, "));
    }
}
