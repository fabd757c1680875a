/*
 * Checks the completed screen of a trail. On trail-1's overview the show-completed menu item is
 * hidden until the trail is force-completed. Once it is completed, the menu item opens
 * CompletedTrailActivity, titled with the trail name. Share starts nothing while the page has no
 * share text. After share_text is added to page-6's metadata, a newly launched completed screen
 * shares that text.
 */
package uk.co.lanbetro.core.trails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.trails.CompletedTrailActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** A completed trail's overview offers its completed screen (the page tagged _trailcompleted_), which shares its text. */
@RunWith(RobolectricTestRunner.class)
public class CompletedTrailTest {

    @Test
    public void completedTrailScreenShowsItsPageAndSharesItsText() throws Exception {
        MainActivity main = Screens.main();
        // Before completion, the overview's toolbar menu keeps the completed-trail item hidden.
        assertFalse(menu(Screens.trailInfo(main, "trail-1")).findItem(R.id.action_show_completed_trail).isVisible());

        // The trail is marked completed before a new overview is built, so that overview's menu
        // shows the item.
        new TrailCompletionManager(main).forceCompleteTrail("trail-1");
        Activity info = Screens.trailInfo(main, "trail-1");
        shadowOf(info).clickMenuItem(R.id.action_show_completed_trail);
        Activity done = Screens.started(info, CompletedTrailActivity.class);
        // The toolbar title is the trail name followed by " completed".
        assertEquals("Riverside Walk completed", ((Toolbar) done.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(Screens.text(done.findViewById(R.id.btn_share).getRootView()).contains("Share"));
        // the served page has no share text, so Share does nothing
        done.findViewById(R.id.btn_share).performClick();
        // A null here means that Share started no activity at all.
        assertNull(Screens.nextStarted(done));

        // After the edit, a new completed screen is launched with the trail id in TRAIL_ARG, so
        // the share text is read from the edited bundle.
        Screens.editBundle("PageBundles", "page-6", json -> json.put("metadata", new JSONObject().put("share_text", "I walked the Riverside Walk")));
        done = AppDriver.launch(new Intent(main, CompletedTrailActivity.class).putExtra("TRAIL_ARG", "trail-1"));
        done.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        Intent share = Screens.nextStarted(done).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I walked the Riverside Walk", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads the menu from the toolbar view, where the overview's actions are placed.
     */
    private static android.view.Menu menu(Activity info) {
        return ((Toolbar) info.findViewById(R.id.toolbar)).getMenu();
    }
}
