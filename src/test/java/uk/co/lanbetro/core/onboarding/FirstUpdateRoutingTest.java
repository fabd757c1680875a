package uk.co.lanbetro.core.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;

/** Where the launcher sends the user. */
@RunWith(RobolectricTestRunner.class)
public class FirstUpdateRoutingTest {
    private static Intent launcher() {
        FirstUpdateActivity launcher = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToOnboarding() {
        assertEquals(OnboardingActivity.class.getName(), launcher().getComponent().getClassName());
    }

    @Test
    public void withOnboardingOffAFreshInstallGoesStraightToTheInitialUpdate() throws Exception {
        FreshInstall.setTheme("modules.onboarding.enabled", false);
        Intent next = launcher();
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UpdaterFragment.ARG_INITIAL_UPDATE, false));
    }

    @Test
    public void onceContentIsInstalledTheLauncherOpensMain() throws Exception {
        AppDriver.installContent();
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
    }
}
