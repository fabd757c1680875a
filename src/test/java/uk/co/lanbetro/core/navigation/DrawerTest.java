/*
 * Opens the main screen and works its navigation drawer. Every enabled item must open something, a
 * page item loads its page, and an activity item from a themed group starts its activity. The
 * header follows the reported position to the closest place and opens it. Items sit one level
 * down, in the submenus of the top-level entries, which is where both tap and the full sweep look.
 */
package uk.co.lanbetro.core.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;

/** The drawer: one item per dispatch branch, and the closest-place header. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Builds MainActivity through its full create, start and resume and returns it.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the drawer item with this title. */
    private static void tap(MainActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            // Top-level entries without a submenu are skipped by the null check; the first item
            // whose title matches exactly is the one tapped.
            for (int j = 0; section != null && j < section.size(); j++) {
                MenuItem item = section.getItem(j);
                if (item.getTitle().toString().equals(title)) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    AppDriver.waitUntil("the tap", () -> true);
                    return;
                }
            }
        }
        // Reaching here means no submenu item had the title, and the failure names it.
        throw new AssertionError("no drawer item " + title);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Every item of the drawer opens a screen: a fragment in the content frame, or an activity
     * that starts and stays. The legacy CMS is the one that delivers rewards and treasure hunts;
     * the person has allowed the camera and location.
     */
    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        UserActions.installLegacyContent();
        MainActivity main = main();
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the start asked for
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            for (int j = 0; section != null && j < section.size(); j++)
                if (section.getItem(j).isEnabled()) items.add(section.getItem(j)); // not the bottom space
        }
        // A floor on the count, so a drawer that failed to fill cannot pass by looping over
        // nothing.
        assertTrue(items.size() > 15);
        for (MenuItem item : items) {
            // The shown fragment and dialog are captured before the tap so the checks below can
            // tell what changed.
            Fragment before = shown(main);
            Dialog dialogBefore = AppDriver.showingDialog();
            menu.performIdentifierAction(item.getItemId(), 0);
            AppDriver.waitUntil("the tap", () -> true);
            Intent next = shadowOf(main).getNextStartedActivity();
            String title = item.getTitle().toString();
            // An activity must survive its own start without finishing. Otherwise the content
            // frame must now hold a different fragment instance, which a fresh instance of the
            // same screen also satisfies. The item's title is the failure message.
            if (next != null) assertFalse(title, AppDriver.launch(next).isFinishing());
            else assertNotSame(title, before, shown(main));
            // a person waits for the content check to end before going on
            if (shown(main) instanceof UpdaterFragment) AppDriver.waitUntil("the update", () -> AppDriver.showingDialog() != dialogBefore);
        }
    }

    @Test
    public void aPageItemOpensThatPage() throws Exception {
        AppDriver.installContent();
        MainActivity main = main();
        // About is a page item, and the expected phrase comes from the installed content's page.
        tap(main, "About");
        assertTrue(shown(main) instanceof RichContentFragment);
        WebView page = main.findViewById(R.id.webViewMain);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("grew up around a ford"));
    }

    @Test
    public void anActivityItemOfAGroupedMenuStartsItsScreen() throws Exception {
        AppDriver.installContent();
        // The theme's menu is given one group holding a single updater item, which is expected to
        // start UpdaterActivity instead of filling the content frame.
        FreshInstall.setTheme("menu.groups", new JSONArray(
                "[{\"title\":\"Content\",\"items\":[{\"module\":\"updater\",\"title\":\"Update content\",\"icon\":\"ic_content_update\"}]}]"));
        MainActivity main = main();
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the start asked for
        tap(main, "Update content");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theHeaderShowsTheClosestPlaceAndOpensIt() throws Exception {
        AppDriver.installContent();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = main();
        AppDriver.waitUntil("the start", () -> true);
        // This position is closest to Market Cross. The header is polled until that name shows,
        // and the distance text is expected to open with a bracket.
        UserActions.standAt(51.2870, -0.7526);
        AppDriver.waitUntil("the header", () -> ((TextView) main.findViewById(R.id.textPOI)).getText().toString().equals("Market Cross"));
        assertTrue(((TextView) main.findViewById(R.id.textDistance)).getText().toString().startsWith("("));

        // Starts queued so far are drained so that the next one read is the header's.
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the start asked for
        ((NavigationView) main.findViewById(R.id.left_drawer)).getHeaderView(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        // The header opens Market Cross as page place-1 in PlaceActivity.
        assertEquals("place-1", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }
}
