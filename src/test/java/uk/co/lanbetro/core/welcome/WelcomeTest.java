/*
 * Checks the screen that follows a content install. It must be a WelcomeActivity that shows its
 * page in a WebView. Its Go button must start MainActivity, or the theme selector once the theme
 * turns content themes on.
 */
package uk.co.lanbetro.core.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.welcome.WelcomeActivity;

/** The page shown after a content update (modules.post_update_welcome). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private static Activity welcomeAfterUpdate() throws Exception {
        // The welcome screen is reached through whatever installContent starts, so each test
        // installs content afresh instead of building WelcomeActivity directly.
        Activity welcome = AppDriver.followStarted(AppDriver.installContent());
        assertTrue(welcome instanceof WelcomeActivity);
        return welcome;
    }

    @Test
    public void theWelcomePageLeadsToMain() throws Exception {
        Activity welcome = welcomeAfterUpdate();
        assertEquals("Welcome", welcome.getTitle().toString());
        WebView page = welcome.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("New this season"));
        Button go = welcome.findViewById(R.id.btnGo);
        assertEquals("Go", go.getText().toString());
        // The click is expected to start a new Activity, which getNextStartedActivity then
        // returns.
        go.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested as a single bit because the Intent may carry other flags. CLEAR_TASK
        // means MainActivity starts in a cleared task, with no welcome screen left behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void withContentThemesGoLeadsToTheThemeSelector() throws Exception {
        // The setting is changed before welcomeAfterUpdate installs content, so the welcome screen
        // is built with content themes on.
        FreshInstall.setTheme("modules.content_theme.enabled", true);
        Activity welcome = welcomeAfterUpdate();
        welcome.findViewById(R.id.btnGo).performClick();
        assertEquals(ContentThemeSelectorActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
