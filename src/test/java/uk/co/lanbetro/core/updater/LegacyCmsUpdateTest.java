/*
 * Runs the legacy CMS update and checks the requests it makes, the bundles it writes and the
 * dialogs it shows. Before each test, `configureLegacyCms` clears the server's request log and
 * switches the install to the legacy CMS. The first test checks the auth POST, the HEAD date
 * check, the localisation and content POSTs, every bundle kind on disk and the badge images. The
 * second checks that a current install offers nothing, and the third that a changed file on the
 * server is offered and its text reaches the About page. `changed` builds an edited copy of the
 * content in a temporary folder, and the server is pointed back at the default content in a
 * `finally` block.
 */
package uk.co.lanbetro.core.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.LinkScreenBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TreasureHuntBundle;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;

/** The legacy CMS protocol (api_version other than "2") run through UpdaterActivity. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCmsUpdateTest {
    /**
     * Set from `AppDriver` before each test, so each test reads the same server's request log.
     */
    private ContentServer server;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void configureLegacyCms() throws Exception {
        server = AppDriver.server();
        server.clearReceived();
        FreshInstall.useLegacyCms();
    }

    @Test
    public void updateAuthorisesChecksDateDownloadsAndWritesEveryBundleKind() throws Exception {
        AppDriver.installContent();

        ContentServer.Received auth = server.received("POST", ContentServer.AUTH).get(0);
        // The request body doubles as the assertion message, so a failure shows what was sent. It
        // must name the instance "local".
        assertTrue(auth.body(), auth.body().contains("\"instance\":\"local\""));
        assertEquals(1, server.received("HEAD", ContentServer.V1_CONTENT).size());
        ContentServer.Received english = server.received("POST", ContentServer.V1_LOCALISATION + "eng").get(0);
        // The localisation request for "eng" must carry a Bearer token in its `Authorization`
        // header.
        assertTrue(english.header("Authorization").startsWith("Bearer "));
        assertEquals(1, server.received("POST", ContentServer.V1_CONTENT).size());

        // Pages, places and trails may have several bundles, so `contains` is used. The other
        // kinds must match a single-id list exactly.
        assertTrue(ids("PageBundles", "page", PageBundle.class).contains("page1"));
        assertTrue(ids("PageBundles", "place", PageBundle.class).contains("place1"));
        assertTrue(ids("Trails", null, TrailBundle.class).contains("trail1"));
        assertEquals(List.of("reward1"), ids(RewardBundle.Companion.getCONTAINER(), RewardBundle.Companion.getTYPE(), RewardBundle.class));
        assertEquals(List.of("theme1"), ids(ContentThemeBundle.Companion.getCONTAINER(), ContentThemeBundle.Companion.getTYPE(), ContentThemeBundle.class));
        assertEquals(List.of("hunt1"), ids(TreasureHuntBundle.Companion.getCONTAINER(), TreasureHuntBundle.Companion.getTYPE(), TreasureHuntBundle.class));
        assertEquals(List.of("linkscreen1"), ids(LinkScreenBundle.Companion.getCONTAINER(), LinkScreenBundle.Companion.getTYPE(), LinkScreenBundle.class));
        // the first install runs before the main screen ever starts
        assertEquals("The latest content has been downloaded.", message(ShadowDialog.getLatestDialog()));
        // Each tag needs its own badge image in the media library. The tag doubles as the
        // assertion message.
        for (String tag : new String[]{"harbour", "history", "markets", "nature", "open-days", "walks"})
            assertTrue(tag, MediaLibrary.INSTANCE.pathForImageNamed("badge_" + tag + ".png").isFile());
    }

    @Test
    public void afterTheInstallNoUpdateIsOfferedAndUpdateContentHasTheLatest() throws Exception {
        UserActions.installLegacyContent();
        server.clearReceived();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // when the content is current, the start goes on to ask WordPress
        AppDriver.waitUntil("the check", () -> AppDriver.showingDialog() != null || !server.received("HEAD", ContentServer.WORDPRESS).isEmpty());
        assertNull(AppDriver.showingDialog());
        // Choosing "Update content" in the drawer runs the check on demand and answers in a
        // dialog.
        UserActions.drawer(main, "Update content");
        AppDriver.waitUntil("the answer", () -> AppDriver.showingDialog() != null);
        assertEquals("You already have the latest content.", message(AppDriver.showingDialog()));
    }

    @Test
    public void aChangeOnTheServerIsOfferedAndAcceptingBringsItsText() throws Exception {
        UserActions.installLegacyContent();
        server.serveFrom(changed("pages/4-about.json", "grew up around a ford", "grew up around a bridge"));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppDriver.waitUntil("the offer", () -> AppDriver.showingDialog() != null);
            assertEquals("New content is available. Download it now?", message(AppDriver.showingDialog()));
            AppDriver.confirmDialog();
            // Accepting the offer starts `UpdaterActivity`. Its own dialog is then confirmed
            // before the About page is read.
            AppDriver.launch(ContentScreens.started(main, UpdaterActivity.class));
            AppDriver.waitUntil("the update", () -> AppDriver.showingDialog() != null);
            AppDriver.confirmDialog();
            UserActions.drawer(main, "About");
            WebView page = main.findViewById(R.id.webViewMain);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("grew up around a bridge"));
        } finally {
            // Restoring the default content in `finally` keeps a failed assertion from leaving the
            // edited copy served to later tests.
            server.serveFrom(ContentServer.defaultContentDir());
        }
    }

    /**
     * A copy of the served content, newer than the install, with one item's text changed. Its files
     * are new too: an update whose files are all unchanged ends off the main thread here (README).
     */
    private File changed(String item, String from, String to) throws Exception {
        // `changed` is the edited file's path inside the fresh copy.
        File copy = AppDriver.contentCopy(folder.newFolder()), changed = new File(copy, item);
        Files.writeString(changed.toPath(), Files.readString(changed.toPath()).replace(from, to));
        // The modification time is set 1000 ms after the current time, so the edited file is dated
        // later than the install.
        changed.setLastModified(System.currentTimeMillis() + 1000);
        return copy;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> ids(String container, String prefix, Class<? extends LanbeTroBundle> type) {
        List<String> ids = new ArrayList<>();
        // A null prefix, as used for trails, is passed straight to `LanbeTroBundleManager`. Ids
        // are collected in the order `getBundles` returns them.
        for (LanbeTroBundle bundle : LanbeTroBundleManager.getBundles(AppDriver.app(), container, prefix, type)) ids.add(bundle.getBundleId());
        return ids;
    }
}
