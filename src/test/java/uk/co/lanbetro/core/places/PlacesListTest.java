/*
 * Opens the places list from a places link and checks the order of the row titles read from the
 * list adapter. With a running location service and a known position, rows come nearest first, and
 * the sort menu item switches them to A-Z. With no location they are A-Z; when distance is the
 * only configured sort, all six rows are at least still present. Tapping a row starts the place
 * screen for that row's place.
 */
package uk.co.lanbetro.core.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * The list of places, sorted nearest first or A-Z, and filtered by tag. The What's on
 * (WordPress) events held at the Market Cross and the Old Mill are places too, so those two show twice.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesListTest {

    @Before
    public void install() throws Exception {
        AppDriver.installContent();
    }

    @Test
    public void placesAreListedNearestFirstThenAToZAndARowOpensItsPlace() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Main's setup starts the location service. The test builds the service from that same
        // intent and runs create and one start command (flags 0, start id 1), so the service is
        // running before standAt and before the list opens.
        Robolectric.buildService(LocationService.class, shadowOf(AppDriver.app()).getNextStartedService()).create().startCommand(0, 1);
        AppDriver.waitUntil("the location service", () -> true);
        UserActions.standAt(51.2829, -0.7596);
        Activity list = open("wt://places");
        // From this spot Heron Pool is nearest and Castle Keep farthest. The events held at Old
        // Mill and Market Cross make each of those places appear twice, side by side.
        assertEquals(Arrays.asList("Heron Pool", "Old Mill", "Old Mill", "Market Cross", "Market Cross", "Castle Keep"), rows(list));

        MenuItem sort = shadowOf(list).getOptionsMenu().findItem(R.id.action_sort_distance);
        // Despite the item's name, pressing it here moves the list to alphabetical order, as the
        // next assertion shows.
        shadowOf(list).clickMenuItem(sort.getItemId());
        assertEquals(Arrays.asList("Castle Keep", "Heron Pool", "Market Cross", "Market Cross", "Old Mill", "Old Mill"), rows(list));

        ListView view = list.findViewById(R.id.elementList);
        // Position 1 in the A-Z list is Heron Pool, so Heron Pool's place id is place-3.
        view.performItemClick(null, 1, 1);
        Intent place = ContentScreens.started(list, PlaceActivity.class);
        assertEquals("place-3", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
    }

    @Test
    public void withoutALocationThePlacesAreListedAToZ() {
        assertEquals(Arrays.asList("Castle Keep", "Heron Pool", "Market Cross", "Market Cross", "Old Mill", "Old Mill"), rows(open("wt://places")));
    }

    @Test
    public void withOnlyDistanceSortingAndNoLocationThePlacesAreStillListed() throws Exception {
        FreshInstall.setTheme("modules.places.sort_by", new JSONArray().put("dist"));
        List<String> shown = rows(open("wt://places"));
        // Without a location there is no distance order to check, so the titles are sorted before
        // comparing. This only proves that none of the six rows is dropped.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Castle Keep", "Heron Pool", "Market Cross", "Market Cross", "Old Mill", "Old Mill"), shown);
    }

    /** Follows a places link as a content page does (preferring the module's own screen). */
    private static Activity open(String url) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is not asserted here; the check is that PlacesListActivity is started.
        IntentBuilderKt.handleUrl(main, true, url, null, null, null);
        return AppDriver.launch(ContentScreens.started(main, PlacesListActivity.class));
    }

    /** The titles the list shows, top to bottom. */
    private static List<String> rows(Activity list) {
        AppDriver.waitUntil("the list", () -> true);
        ListView view = list.findViewById(R.id.elementList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.item_name)).getText().toString());
        return titles;
    }

}
