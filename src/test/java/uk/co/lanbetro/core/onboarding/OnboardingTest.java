/*
 * Walks onboarding from a fresh launch by pressing each page's primary button and granting any
 * permission the page asks for, recording every page heading in order. The walk ends when
 * onboarding starts a screen named by component, and the tests check which one: the initial update
 * by default, or Main when the theme makes the content download optional. Permissions already held
 * make their pages drop out of the sequence.
 */
package uk.co.lanbetro.core.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Headings seen by goThroughOnboarding, in order. JUnit creates a new instance for each test,
     * so each test starts with an empty list.
     */
    private final List<String> headings = new ArrayList<>();

    @Test
    public void pagesFromTheScreensListEndInTheInitialUpdate() {
        Intent next = goThroughOnboarding();
        assertEquals(Arrays.asList("Welcome", "Your location", "Notifications", "Storage"), headings);
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UpdaterFragment.ARG_INITIAL_UPDATE, false));
    }

    @Test
    public void permissionPagesAreSkippedWhenTheirPermissionIsHeld() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        goThroughOnboarding();
        // With all four permissions granted up front, the location, notifications and storage
        // pages are skipped, leaving only Welcome.
        assertEquals(Arrays.asList("Welcome"), headings);
    }

    @Test
    public void withOptionalContentDownloadOnboardingOpensMainAndCountsAsUpdated() throws Exception {
        FreshInstall.setTheme("modules.onboarding.screens", new org.json.JSONArray("[\"welcome\"]"));
        FreshInstall.setTheme("modules.onboarding.content_download_optional", true);
        // With only the welcome screen configured and the download optional, the first primary tap
        // leaves onboarding straight for Main. The registry must then record that no first update
        // is needed.
        assertEquals(MainActivity.class.getName(), goThroughOnboarding().getComponent().getClassName());
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(AppDriver.app());
        registry.load();
        assertFalse(registry.isFirstUpdateRequired());
    }

    /** Launches the app and presses each page's main button, allowing what it asks; returns the screen after onboarding. */
    private Intent goThroughOnboarding() {
        Activity launcher = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        shadowOf((AlertDialog) AppDriver.showingDialog()).clickOnItem(0); // English, on the language screen
        Activity onboarding = AppDriver.followStarted(launcher);
        ShadowActivity.PermissionsRequest answered = null;
        // Ten headings is a cap that turns a flow that never ends into the AssertionError below
        // instead of an endless loop.
        while (headings.size() < 10) {
            Intent next = shadowOf(onboarding).getNextStartedActivity();
            // An intent naming a component is the screen onboarding hands over to, so the walk is
            // done.
            if (next != null && next.getComponent() != null) return next;
            // An intent without a component is not a page, so no heading is read.
            // getNextStartedActivity pops one intent per call, so the loop polls the next one.
            if (next != null) continue; // the system's permission screen
            headings.add(((TextView) onboarding.findViewById(R.id.txtHeading)).getText().toString());
            onboarding.findViewById(R.id.btnPrimary).performClick();
            AppDriver.waitUntil("the tap", () -> true);
            ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request object after it has been
            // answered. Comparing by reference stops one request from being answered again on
            // later pages.
            if (request != null && request != answered) {
                answered = request;
                // Robolectric does not deliver a permission result by itself. The test grants the
                // permissions on the shadow application so later checks report them held, then
                // calls onRequestPermissionsResult with all codes GRANTED.
                shadowOf(onboarding.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                AppDriver.waitUntil("the permission result", () -> true);
            }
        }
        throw new AssertionError("onboarding did not end: " + headings);
    }
}
