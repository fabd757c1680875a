/*
 * Sets the theme's tabs to five modules with tab bar colours, builds the main screen and expects a
 * bottom bar with one item per tab in place of the drawer. Selecting each item in turn must put
 * the matching fragment type into the content frame, with item i checked against entry i of the
 * shown array.
 */
package uk.co.lanbetro.core.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.modules.webpage.WebPageFragment;

/** Tabs mode (app.json "tabs"): a bottom bar in place of the drawer, each tab showing its module. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void eachTabShowsItsModule() throws Exception {
        AppDriver.installContent();
        FreshInstall.setTheme("general.ui_tabbar_background_color", "#ffffff");
        FreshInstall.setTheme("general.ui_tabbar_icon_color", "#757575");
        FreshInstall.setTheme("general.ui_tabbar_selected_icon_color", "#00695c");
        // Tab order here is the order of the shown array below. The page and web tabs carry their
        // own config, and the web one points at the local test server.
        FreshInstall.setTheme("tabs", new JSONArray("["
                + "{\"module\": \"trails\", \"title\": \"Trails\", \"icon\": \"map_pick_trail\"},"
                + "{\"module\": \"map\", \"title\": \"Map\", \"icon\": \"map_pin_default\"},"
                + "{\"module\": \"page\", \"title\": \"About\", \"icon\": \"search_result_page\", \"config\": {\"id\": \"page-4\"}},"
                + "{\"module\": \"web\", \"title\": \"Web\", \"icon\": \"additional_web\", \"config\": {\"url\": \"http://127.0.0.1:8765/wp/\", \"title\": \"Web\"}},"
                + "{\"module\": \"settings\", \"title\": \"Settings\", \"icon\": \"ic_settings_black_24dp\"}]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null here means the drawer view is not in the layout at all, not just hidden.
        assertNull(main.findViewById(R.id.left_drawer));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        Class<?>[] shown = {TrailCardsFragment.class, OnlineMapFragment.class, RichContentFragment.class, WebPageFragment.class, SettingsFragment.class};
        // One menu item per tab entry, so the index loop below lines up with the JSON.
        assertEquals(shown.length, bar.getMenu().size());
        for (int i = 0; i < shown.length; i++) {
            bar.setSelectedItemId(bar.getMenu().getItem(i).getItemId());
            AppDriver.waitUntil("the tab", () -> true);
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The message names the tab and what was shown, for a mismatch.
            assertTrue(bar.getMenu().getItem(i).getTitle() + " shows " + screen, shown[i].isInstance(screen));
        }
    }
}
