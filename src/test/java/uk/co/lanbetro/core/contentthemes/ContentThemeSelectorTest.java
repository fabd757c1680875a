/*
 * Tests choosing a tour from the tours screen that a route link opens. Before each test, setUp
 * switches to the legacy CMS, enables the content theme module and installs content. toursScreen
 * launches MainActivity with the route and waits for the list. One test checks the stored theme
 * id, the places kept and the restart of MainActivity; the other checks the confirmation shown
 * when a tour is chosen again.
 */
package uk.co.lanbetro.core.contentthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;

/** Choosing a tour (content theme) from the wt://tours link; tours come from the legacy CMS. */
@RunWith(RobolectricTestRunner.class)
public class ContentThemeSelectorTest {
    @Before
    public void setUp() throws Exception {
        FreshInstall.useLegacyCms();
        FreshInstall.setTheme("modules.content_theme.enabled", true);
        // The CMS choice and the theme flag are both set before content is installed.
        AppDriver.installContent();
    }

    private static ViewGroup toursScreen() {
        // The route travels as the EXTRA_ROUTE_URL extra. The wait is needed because llt_themes is
        // not yet present right after launch.
        Intent link = new Intent(AppDriver.app(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, "wt://tours");
        Activity main = AppDriver.launch(link);
        AppDriver.waitUntil("the tours", () -> main.findViewById(R.id.llt_themes) != null);
        return main.findViewById(R.id.llt_themes);
    }

    @Test
    public void choosingATourStoresItAndKeepsItsPlaces() {
        ViewGroup tours = toursScreen();
        // Exactly one tour is served, and its name must be Heritage Tour.
        assertEquals(1, tours.getChildCount());
        assertEquals("Heritage Tour", ((TextView) tours.getChildAt(0).findViewById(R.id.txt_theme_name)).getText().toString());
        tours.getChildAt(0).performClick();

        // The tap stores the tour's id, theme1, as the selected content theme.
        assertEquals("theme1", LanbeTroBundleManager.getSelectedContentThemeId(AppDriver.app()));
        List<String> places = new ArrayList<>();
        // Gathers the id of every page bundle of type place, so the check below can see that both
        // places of the tour remain.
        for (PageBundle place : LanbeTroBundleManager.getBundles(AppDriver.app(), "PageBundles", "place", PageBundle.class))
            places.add(place.getBundleId());
        // places.toString() is the failure message, so a failure shows which ids were found.
        assertTrue(places.toString(), places.contains("place1") && places.contains("place2"));
        // The tap also starts MainActivity again, read from the shadow of the activity that hosts
        // the tours list.
        assertEquals(MainActivity.class.getName(),
                shadowOf((Activity) tours.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingTheTourIsConfirmed() {
        // Each call launches a new tours screen. The second tap, made with a tour already stored,
        // brings up the dialog whose message is checked.
        toursScreen().getChildAt(0).performClick();
        toursScreen().getChildAt(0).performClick();
        TextView message = AppDriver.showingDialog().findViewById(android.R.id.message);
        assertEquals("You are now following Heritage Tour.", message.getText().toString());
    }
}
