/*
 * Drives a trail's info screen under Robolectric and checks what it shows and what its buttons and
 * toolbar items do. Each test opens the screen from the main activity through `open`, then reads
 * views through the `button` and `menu` helpers. To see state that an action stored, a test
 * reopens the screen: the active trail held by `TrailCompletionManager`, a PDF placed on disk, or
 * downloaded media. The tests cover starting, continuing and resetting a trail, and sending the
 * start to the explore screen when the theme sets that flag. They also check that the PDF item
 * appears only once the file exists, and that media can be downloaded and then deleted.
 */
package uk.co.lanbetro.core.trails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.explore.ExploreActivity;
import uk.co.lanbetro.core.modules.explore.ExploreFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.updater.OptionalDownloaderActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** A trail's overview: start, continue, reset, and its PDF. */
@RunWith(RobolectricTestRunner.class)
public class TrailInfoTest {

    @Test
    public void startThenContinueThenResetTheTrail() throws Exception {
        MainActivity main = Screens.main();
        // Location is granted before the screen opens, so the start click below runs with the
        // permission already held.
        Screens.grantLocation();
        Activity info = open(main, "trail-1");
        // The title and distance views are looked up from the root view of the start button's
        // window.
        View screen = info.findViewById(R.id.btn_start_trail).getRootView();
        assertEquals("Riverside Walk", ((TextView) screen.findViewById(R.id.txt_trail_title)).getText().toString());
        assertEquals("1.2 km", ((TextView) screen.findViewById(R.id.txt_distance)).getText().toString());
        assertEquals("Start trail", button(info, R.id.btn_start_trail).getText().toString());
        // Before the trail has been started there is nothing to reset, so the reset button is
        // expected to be gone rather than only disabled.
        assertEquals(View.GONE, button(info, R.id.btn_reset_trail).getVisibility());

        // Starting the trail has two effects checked here: the online map is started with the
        // trail id as its route extra, and the trail is recorded as the active one.
        button(info, R.id.btn_start_trail).performClick();
        Intent map = Screens.nextStarted(info);
        assertEquals(OnlineMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("trail-1", map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
        assertEquals("trail-1", new TrailCompletionManager(info).activeTrail());

        // A fresh screen is opened, so its label comes from the stored active trail. It now reads
        // "Continue trail" instead of "Start trail".
        info = open(main, "trail-1");
        assertEquals("Continue trail", button(info, R.id.btn_start_trail).getText().toString());
        button(info, R.id.btn_reset_trail).performClick();
        // Reset takes effect only after its dialog is confirmed. The same screen then shows "Start
        // trail" again and hides reset, with no reopen needed.
        AppDriver.confirmDialog();
        assertEquals(null, new TrailCompletionManager(info).activeTrail());
        assertEquals("Start trail", button(info, R.id.btn_start_trail).getText().toString());
        assertEquals(View.GONE, button(info, R.id.btn_reset_trail).getVisibility());
    }

    @Test
    public void withExploreConfiguredStartingTheTrailOpensExplore() throws Exception {
        // The theme flag is set before the main screen is built, so it is in effect when the trail
        // screen handles the start click.
        FreshInstall.setTheme("modules.trails.use_explore", true);
        MainActivity main = Screens.main();
        Screens.grantLocation();
        Activity info = open(main, "trail-1");
        button(info, R.id.btn_start_trail).performClick();
        Activity explore = Screens.started(info, ExploreActivity.class);
        View screen = Screens.screen(explore, ExploreFragment.class).getView();
        // Reaching the explore fragment's view with its two tabs shows that the start went to
        // explore instead of the map.
        assertEquals(2, ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void pdfIsOfferedOnlyWhenTheTrailHasOne() throws Exception {
        MainActivity main = Screens.main();
        Activity info = open(main, "trail-1");
        // trail-1 ships with no PDF, so the item starts hidden.
        assertFalse(menu(info).findItem(R.id.action_show_pdf).isVisible());

        // The PDF is placed in the English contents' documents folder of trail-1. The screen is
        // then reopened so its menu is built again with the file present.
        File pdf = new File(StorageManager.INSTANCE.getDir(main), "Trails/trail-1/en/contents/documents/trail.pdf");
        Files.copy(Paths.get("stubs/content/files/docs/heron-leaflet.pdf"), pdf.toPath());
        info = open(main, "trail-1");
        assertTrue(menu(info).findItem(R.id.action_show_pdf).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_show_pdf);
        Intent view = Screens.nextStarted(info);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the end of the viewed URI is checked, so the test does not depend on the storage
        // directory's absolute path.
        assertTrue(view.getData().toString().endsWith("trail.pdf"));
    }

    @Test
    public void trailMediaDownloadsOnRequestAndCanBeDeleted() throws Exception {
        MainActivity main = Screens.main();
        Activity info = open(main, "trail-3");
        // trail-3's media is not on the device yet, so the start button offers a download and the
        // delete item is hidden.
        assertEquals("Download trail", button(info, R.id.btn_start_trail).getText().toString());
        assertFalse(menu(info).findItem(R.id.action_delete_downloads).isVisible());

        button(info, R.id.btn_start_trail).performClick();
        // The start click now opens the optional downloader. Its offer dialog states the file
        // count, one file here.
        Activity downloader = Screens.started(info, OptionalDownloaderActivity.class);
        AppDriver.waitUntil("the offer", () -> AppDriver.showingDialog() != null);
        TextView offer = AppDriver.showingDialog().findViewById(android.R.id.message);
        assertEquals("1 file will be downloaded for this trail.", offer.getText().toString());
        // The request log is cleared just before confirming, so the count checked next covers only
        // this download: exactly one GET of pin.png.
        AppDriver.server().clearReceived();
        AppDriver.confirmDialog();
        AppDriver.waitUntil("the downloads", downloader::isFinishing);
        assertEquals(1, AppDriver.server().received("GET", "/files/images/pin.png").size());
        // After the download, a reopened screen offers "Start trail" and shows the delete item.
        info = open(main, "trail-3");
        assertEquals("Start trail", button(info, R.id.btn_start_trail).getText().toString());
        assertTrue(menu(info).findItem(R.id.action_delete_downloads).isVisible());

        shadowOf(info).clickMenuItem(R.id.action_delete_downloads);
        AppDriver.confirmDialog();
        // `shown` is an effectively final copy of `info`, because the lambda below cannot capture
        // `info` after it has been reassigned.
        Activity shown = info;
        // Deletion completes asynchronously, so the test polls until the label goes back to
        // "Download trail". `contentEquals` compares against the `CharSequence` returned by
        // `getText`.
        AppDriver.waitUntil("the deletion", () -> "Download trail".contentEquals(button(shown, R.id.btn_start_trail).getText()));
        assertFalse(menu(info).findItem(R.id.action_delete_downloads).isVisible());
    }

    private static Activity open(MainActivity main, String trail) {
        return Screens.trailInfo(main, trail);
    }

    /**
     * `findViewById` is generic, so the result is cast to `Button` at the call site. A view of
     * another type with that id would throw `ClassCastException`.
     */
    private static Button button(Activity info, int id) {
        return info.findViewById(id);
    }

    /**
     * The menu is read from the toolbar widget rather than the activity's options menu, and is
     * cast to `Toolbar` to get it.
     */
    private static android.view.Menu menu(Activity info) {
        return ((Toolbar) info.findViewById(R.id.toolbar)).getMenu();
    }
}
