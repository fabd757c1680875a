/*
 * Runs the Magnus updater, reached through the section-picking screen, and checks what it requests
 * and what it stores. The `@Before` method edits the theme: it removes the wordpress module,
 * points the updater at the server's Magnus URL with type "stmagnus", and enables partial sync
 * with three sections. `startUpdate` opens the section screen, toggles the given rows, taps Start,
 * confirms the mobile-data warning and returns the updater that was started. `finished` then waits
 * until that updater has started the main screen. The tests check that only the chosen section's
 * files are fetched and stored, and that an unchanged choice asks with HEAD first and reports no
 * update. A later start offers content only once the served data changes.
 */
package uk.co.lanbetro.core.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.theme.Theme;

/** The Magnus protocol (modules.updater.type "stmagnus"): section choice, document GET, resource downloads. */
@RunWith(RobolectricTestRunner.class)
public class MagnusUpdateTest {
    private ContentServer server;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Configured as the README says: the start's legacy check reads the date MagnusUpdater stores. */
    @Before
    public void configureMagnus() throws Exception {
        server = AppDriver.server();
        server.clearReceived();
        // The wordpress module is removed from a parsed copy of the theme JSON, which is then
        // loaded back before the single settings below are applied.
        JSONObject app = new JSONObject(Theme.getInstance().themeJson());
        app.getJSONObject("modules").remove("wordpress");
        Theme.getInstance().configureFromString(app.toString());
        FreshInstall.setTheme("modules.updater.api_version", "1");
        FreshInstall.setTheme("modules.updater.auth_url", "");
        FreshInstall.setTheme("modules.updater.type", "stmagnus");
        FreshInstall.setTheme("modules.updater.download_url", server.url(ContentServer.MAGNUS));
        FreshInstall.setTheme("modules.updater.installing_text", "Installing");
        // The three arrays hold one entry per section in the same order. For example, id "2" goes
        // with the name "Heron".
        FreshInstall.setTheme("modules.partial_sync", new JSONObject().put("enabled", true).put("title", "Sections").put("description", "Pick")
                .put("button_title", "Start").put("cellular_warning", "On mobile data").put("section_ids", new JSONArray(List.of("1", "2", "3")))
                .put("section_names", new JSONArray(List.of("Riverside", "Heron", "Castle")))
                .put("section_icons", new JSONArray(List.of("map_pick_trail", "map_pick_trail", "map_pick_trail"))));
    }

    @Test
    public void onlyTheChosenSectionsMediaIsDownloaded() {
        finished(startUpdate(0, 1)); // the first section is chosen by default: off, and the second on

        assertTrue(server.received("HEAD", ContentServer.MAGNUS).isEmpty()); // a changed choice skips the date check
        // A single GET of the Magnus document, then file GETs that are checked by path.
        assertEquals(1, server.received("GET", ContentServer.MAGNUS).size());
        List<String> files = new ArrayList<>();
        for (ContentServer.Received r : server.received("GET", ContentServer.FILES)) files.add(r.path());
        // The Heron leaflet is fetched but bell.wav is not, which shows that media outside the
        // chosen section was skipped.
        assertTrue(files.toString(), files.contains("/files/docs/heron-leaflet.pdf"));
        assertFalse(files.toString(), files.contains("/files/audio/bell.wav"));

        // place-3 is stored with its title and gallery image. place-1 gets its badge but not its
        // audio, so bundle data is stored while that bundle's media is skipped.
        PageBundle heron = LanbeTroBundleManager.getBundle(AppDriver.app(), "place-3", "PageBundles", "place", PageBundle.class);
        assertEquals("Heron Pool", heron.getTitle());
        assertTrue(new File(heron.getPathToBundleContent(), "images/gallery_2.png").isFile());
        PageBundle cross = LanbeTroBundleManager.getBundle(AppDriver.app(), "place-1", "PageBundles", "place", PageBundle.class);
        assertTrue(new File(cross.getPathToBundleContent(), "badge.png").isFile());
        assertFalse(new File(cross.getPathToBundleContent(), "audio/audio_1-1.mp3").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Trails drawer list shows "Riverside Walk", which shows the stored content is read by
        // the main screen.
        RecyclerView trails = Screens.drawer(main, "Trails").getView().findViewById(R.id.rcvTrailsList);
        assertTrue(Screens.text(trails).contains("Riverside Walk"));
    }

    @Test
    public void unchangedChoiceChecksTheDateFirstAndAnUnchangedServerIsUpToDate() throws IOException {
        // No rows are toggled, so the default choice stands and counts as unchanged.
        finished(startUpdate());
        // The first run takes one HEAD and one GET.
        assertEquals(1, server.received("HEAD", ContentServer.MAGNUS).size());
        assertEquals(1, server.received("GET", ContentServer.MAGNUS).size());

        // A second run with the same choice ends at the up-to-date message, and the GET count
        // stays at 1.
        startUpdate();
        AppDriver.waitUntil("the up-to-date message", () -> AppDriver.showingDialog() != null);
        assertTrue(ContentScreens.shows(AppDriver.showingDialog().getWindow().getDecorView(),
                "No updates are available. You have the latest content."));
        assertEquals(1, server.received("GET", ContentServer.MAGNUS).size());

        // the next start (a new process) asks the same date and offers nothing, until the server's data changes
        Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends on an offer or on the third HEAD: two from the updates above plus one from
        // this start. The next line then shows no offer was made.
        AppDriver.waitUntil("the start's check", () -> offered() || server.received("HEAD", ContentServer.MAGNUS).size() == 3);
        assertFalse(offered());
        server.serveFrom(AppDriver.contentCopy(folder.newFolder()));
        try {
            ((BaseApplication) AppDriver.app()).setUpdateCheckRun(false);
            Robolectric.buildActivity(MainActivity.class).setup();
            AppDriver.waitUntil("the offer", MagnusUpdateTest::offered);
        } finally {
            server.serveFrom(ContentServer.defaultContentDir());
        }
    }

    private static boolean offered() {
        Dialog dialog = AppDriver.showingDialog();
        // Only a dialog that shows the offer text counts, so the up-to-date dialog or any other
        // dialog returns false.
        return dialog != null && ContentScreens.shows(dialog.getWindow().getDecorView(), "New content is available. Download it now?");
    }

    /** The section screen: toggles these rows, taps Start, and opens the updater it starts. */
    private static Activity startUpdate(int... rows) {
        Activity sync = Robolectric.buildActivity(PartialSyncActivity.class,
                new Intent(AppDriver.app(), PartialSyncActivity.class).putExtra(PartialSyncActivity.EXTRA_FIRST_TIME, true)).setup().get();
        RecyclerView sections = sync.findViewById(R.id.rcvSections);
        // The wait lasts until all three section rows are laid out, one per section.
        AppDriver.waitUntil("the section rows", () -> sections.getChildCount() == 3);
        // Each click toggles that row's checkbox. Row 0 starts selected, so clicking it turns it
        // off.
        for (int row : rows) sections.getChildAt(row).findViewById(R.id.chkSelected).performClick();
        sync.findViewById(R.id.btnStartDownload).performClick();
        AppDriver.confirmDialog(); // Robolectric's network is mobile data: "Download" anyway
        Activity updater = AppDriver.followStarted(sync);
        assertTrue(updater instanceof MagnusUpdaterActivity);
        return updater;
    }

    private static void finished(Activity updater) {
        AppDriver.waitUntil("the update to open the main screen", () -> {
            // Each call takes the next started intent off the queue, so intents already read are
            // not seen again on the next poll. Intents with no component are skipped, and the wait
            // succeeds once the main activity's intent appears.
            for (Intent next; (next = shadowOf(updater).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) return true;
            return false;
        });
    }
}
