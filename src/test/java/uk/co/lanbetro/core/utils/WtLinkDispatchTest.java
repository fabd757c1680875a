/*
 * Drives MainActivity under Robolectric with route URLs and in-page link taps, then checks which
 * Activity or fragment each link produces. The started Intents are read from the Activity shadows.
 * Every test starts from the content that install() sets up. linkFromMain and moduleShown both
 * build a MainActivity whose launch Intent carries the URL in EXTRA_ROUTE_URL. The first returns
 * the Intent picked out for the expected screen, and the second returns the fragment left in
 * content_frame.
 */
package uk.co.lanbetro.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity;
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.search.SearchActivity;
import uk.co.lanbetro.core.modules.search.SearchFragment;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;

/** wt:// links handed to MainActivity (its ROUTE_URL extra) open the screen their host names. */
@RunWith(RobolectricTestRunner.class)
public class WtLinkDispatchTest {

    @Before
    public void install() throws Exception {
        // Runs before each test, so every test begins after a content install.
        AppDriver.installContent();
    }

    @Test
    public void pagePlaceAndTrailLinksOpenTheirScreens() {
        // Each link goes through its own MainActivity, and the Intent it started is then launched
        // on its own, so the title checked is the target screen's, not MainActivity's.
        Activity page = AppDriver.launch(linkFromMain("wt://page/page-4", RichContentActivity.class));
        assertEquals("About the Town", page.getTitle().toString());
        Activity place = AppDriver.launch(linkFromMain("wt://place/place-1", PlaceActivity.class));
        assertEquals("Market Cross", place.getTitle().toString());
        Activity trail = AppDriver.launch(linkFromMain("wt://trail/trail-1", TrailInfoActivity.class));
        // The trail screen is checked by searching its view tree for the trail name rather than by
        // its title.
        assertTrue(ContentScreens.shows(trail.getWindow().getDecorView(), "Riverside Walk"));
    }

    @Test
    public void moduleHostLinksShowTheModuleInMainActivity() {
        // A link with only a module host stays inside MainActivity, so the check is on the
        // fragment in content_frame rather than on a started Intent.
        assertTrue(moduleShown("wt://places") instanceof PlacesListFragment);
        assertTrue(moduleShown("wt://search") instanceof SearchFragment);
    }

    @Test
    public void moduleLinksInAPageOpenTheModulesOwnScreens() {
        Activity page = AppDriver.launch(linkFromMain("wt://page/page-4", RichContentActivity.class));
        WebView web = page.findViewById(R.id.webViewMain);
        // links and screens are parallel arrays: links[i] must open screens[i], so reordering one
        // without the other breaks the test.
        String[] links = {"wt://search", "wt://feedback", "wt://friends"};
        Class<?>[] screens = {SearchActivity.class, ExpertIntroActivity.class, NatureFriendsActivity.class};
        for (int i = 0; i < links.length; i++) {
            // The link doubles as the failure message, so a failing assertion names the link that
            // did not work.
            assertTrue(links[i], ContentScreens.tapLink(web, links[i]));
            // getNextStartedActivity removes the Intent it returns, so each pass of the loop reads
            // only the screen the current tap started.
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Launching the started Intent and checking isFinishing shows that the target screen
            // accepts the Intent and stays open.
            assertFalse(links[i], AppDriver.launch(next).isFinishing());
        }
    }

    @Test
    public void reuseviewAndForcereuseviewLinksInAPageLoadTheLinkedPageInTheSameScreen() {
        Activity page = AppDriver.launch(linkFromMain("wt://page/page-4", RichContentActivity.class));
        WebView web = page.findViewById(R.id.webViewMain);
        while (shadowOf(page).getNextStartedActivity() != null) ;
        // With ?reuseview, page-1 loads into this same RichContentActivity: both the title and the
        // WebView's last loaded HTML change.
        assertTrue(ContentScreens.tapLink(web, "wt://page/page-1?reuseview"));
        assertEquals("Welcome", page.getTitle().toString());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Welcome to Riverford"));
        // ?forcereuseview brings page-4 back in place, restoring the title checked at launch, and
        // the assertNull below shows that neither tap started a new Activity.
        assertTrue(ContentScreens.tapLink(web, "wt://page/page-4?forcereuseview"));
        assertEquals("About the Town", page.getTitle().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void linkToMissingPageOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // For an id with no page, handleUrl must return false and start nothing.
        assertFalse(IntentBuilderKt.handleUrl(main, false, "wt://page/page-99", null, null, null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Intent linkFromMain(String url, Class<? extends Activity> expected) {
        // setup() takes the Activity through create, start and resume, so any Intent it starts for
        // the URL is already queued when ContentScreens.started is given the Activity and the
        // expected class.
        Intent launch = new Intent(AppDriver.app(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return ContentScreens.started(main, expected);
    }

    private static Fragment moduleShown(String url) {
        Intent launch = new Intent(AppDriver.app(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppDriver.waitUntil("the module", () -> true);
        // Gives null when content_frame holds no fragment, and then the caller's instanceof check
        // fails.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
