/*
 * Checks the home screen of banner links when "home" is the only enabled module under the legacy
 * CMS. The test reads each child of home_container as either a header's text or a button's content
 * description and compares them in order. It then taps the Market Cross button and checks that the
 * started intent opens PlaceActivity for place1.
 */
package uk.co.lanbetro.core.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;

/** The home screen of banner links, built from the link screen bundle (legacy CMS "home"). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before
    public void setUp() throws Exception {
        FreshInstall.useLegacyCms();
        FreshInstall.setTheme("enabled_modules", new org.json.JSONArray("[\"home\"]"));
        AppDriver.installContent();
    }

    @Test
    public void homeShowsTheLinkGroupsAndOpensAnItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait is needed because home_container is not there as soon as setup returns.
        AppDriver.waitUntil("the home screen", () -> main.findViewById(R.id.home_container) != null);
        ViewGroup home = main.findViewById(R.id.home_container);
        List<String> shown = new ArrayList<>();
        View market = null;
        for (int i = 0; i < home.getChildCount(); i++) {
            View row = home.getChildAt(i);
            TextView header = row.findViewById(R.id.header);
            View button = row.findViewById(R.id.home_button);
            // A row with no header is read as a button row, so a row with neither view fails here
            // with a NullPointerException.
            shown.add(header != null ? header.getText().toString() : button.getContentDescription().toString());
            if (button != null && "Market Cross".contentEquals(button.getContentDescription())) market = button;
        }
        // Expected order: one header, then two link buttons.
        assertEquals(List.of("Explore", "Riverside Walk", "Market Cross"), shown);

        // Drains every activity already queued by start-up, so the next read returns only the one
        // the tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the start asked for
        market.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        // The place's page id travels as EXTRA_PAGE_ID.
        assertEquals("place1", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }
}
