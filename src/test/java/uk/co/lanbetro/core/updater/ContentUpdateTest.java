/*
 * Runs the content updater against the local content server and checks what it stores and what it
 * requests. The first test installs content and checks several things: each bundle's metadata on
 * disk, a page's images, removal of a bundle the server does not serve, and the start page's text.
 * The second sets a wrong key and checks that the error leads back to onboarding, with no keyed
 * content stored and the first update still required. The third checks that a second check sends
 * one HEAD and no GET. `startUpdater` builds `UpdaterActivity` with the initial-update flag passed
 * through as given.
 */
package uk.co.lanbetro.core.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;

/** The content update through UpdaterActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    @Test
    public void initialUpdateStoresTheServedContentAndTheStartPageShowsIt() throws Exception {
        FreshInstall.stored("PageBundles/page-99").mkdirs(); // left over from content the server no longer serves
        AppDriver.installContent();
        for (String bundle : new String[]{"PageBundles/page-1", "PageBundles/page-5", "PageBundles/place-1",
                "PageBundles/place-5", "Trails/trail-1", "Trails/trail-3"})
            assertTrue(bundle, FreshInstall.stored(bundle + "/en/metadata.json").isFile());
        // `list()` returns null when the path is not a directory. A missing images folder
        // therefore fails here with a `NullPointerException` rather than an assertion.
        assertTrue(FreshInstall.stored("PageBundles/page-1/en/contents/images").list().length > 0);
        assertFalse(FreshInstall.stored("PageBundles/page-99").exists());

        ContentServer server = AppDriver.server();
        // Clearing the log before building the main screen ties the WordPress HEAD awaited below
        // to this start.
        server.clearReceived();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitUntil("the start page", () -> main.findViewById(R.id.webViewMain) != null);
        WebView page = main.findViewById(R.id.webViewMain);
        // The check uses the last HTML loaded into the start page's web view.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to Riverford"));
        // the start's update check ends with the WordPress date check, which must not reach the next test's counts
        AppDriver.waitUntil("the start's update check", () -> !server.received("HEAD", ContentServer.WORDPRESS).isEmpty());
    }

    @Test
    public void aRefusedKeyEndsBackInOnboardingWithNothingStored() throws Exception {
        // The wrong key is set before the updater is built, so the first request already uses it.
        FreshInstall.setTheme("modules.updater.key", "not-the-key");
        UpdaterActivity updater = startUpdater(true);
        AppDriver.waitUntil("the error", () -> AppDriver.showingDialog() != null);
        ((AlertDialog) AppDriver.showingDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.waitUntil("the tap", () -> true);

        // The next started activity is the one the updater launched after the tap.
        Intent next = shadowOf(updater).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // (the WordPress items, which need no key, are fetched first, into PageBundles/*__wp__)
        assertFalse(FreshInstall.stored("PageBundles/page-1").exists());
        assertFalse(FreshInstall.stored("Trails").exists());
        // A new registry is loaded from stored preferences, so the check reads what the failed
        // update left persisted.
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(AppDriver.app());
        registry.load();
        assertTrue(registry.isFirstUpdateRequired());
    }

    @Test
    public void aSecondCheckAsksWithHeadAndReportsNoUpdate() throws Exception {
        AppDriver.installContent();
        // The log is cleared after the install, so the counts below cover only the second check.
        AppDriver.server().clearReceived();
        startUpdater(false);
        AppDriver.waitUntil("the answer", () -> AppDriver.showingDialog() != null);
        TextView message = AppDriver.showingDialog().findViewById(android.R.id.message);
        assertEquals("You already have the latest content.", message.getText().toString());
        // One HEAD and no GET of the content endpoint show that the answer came from the HEAD
        // alone.
        assertEquals(1, AppDriver.server().received("HEAD", "/api/v2/content").size());
        assertTrue(AppDriver.server().received("GET", "/api/v2/content").isEmpty());
    }

    private static UpdaterActivity startUpdater(boolean initial) {
        Intent intent = new Intent(AppDriver.app(), UpdaterActivity.class).putExtra(UpdaterFragment.ARG_INITIAL_UPDATE, initial);
        return Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
    }
}
