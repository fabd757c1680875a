/*
 * Drives the launcher screen three times across one install and checks where each launch routes.
 * The first launch shows a two-item language picker and, once Français is picked, starts
 * onboarding. The second launch, with the language already stored, skips the picker but still
 * onboards because no content is installed. The third, after content is installed, starts Main,
 * whose titles come out in the chosen language.
 */
package uk.co.lanbetro.core.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;

/** The launcher: on a fresh install it asks for the language once, then onboards; with content it opens Main. */
@RunWith(RobolectricTestRunner.class)
public class FirstUpdateRoutingTest {
    @Test
    public void aFreshInstallAsksTheLanguageOnceAndTheFirstUpdateBringsTheChosenOne() throws Exception {
        Activity launcher = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        AlertDialog selector = (AlertDialog) AppDriver.showingDialog();
        assertEquals("Choose your language", shadowOf(selector).getTitle().toString());
        assertEquals("[English, Français]", Arrays.toString(shadowOf(selector).getItems()));
        // Index 1 is Français in the item list asserted just above; every French title checked at
        // the end depends on this choice.
        shadowOf(selector).clickOnItem(1);
        ContentScreens.started(launcher, OnboardingActivity.class);

        launcher = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        // A null dialog shows that the language choice survived into a new launcher instance.
        assertNull(AppDriver.showingDialog());
        ContentScreens.started(launcher, OnboardingActivity.class);

        AppDriver.installContent(); // the initial update that onboarding ends in
        launcher = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        // Main is reached only once content exists; the two earlier launches went to onboarding.
        MainActivity main = (MainActivity) AppDriver.launch(ContentScreens.started(launcher, MainActivity.class));
        AppDriver.waitUntil("the start page", () -> main.findViewById(R.id.webViewMain) != null);
        assertEquals("Bienvenue", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // This title is read from a stored place bundle, not the UI strings, so it shows that the
        // installed content itself followed the chosen language.
        assertEquals("Croix du marche", LanbeTroBundleManager.getBundle(main, "place-1", "PageBundles", "place", PageBundle.class).getTitle());
    }
}
