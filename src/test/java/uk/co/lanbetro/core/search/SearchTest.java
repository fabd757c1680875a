/*
 * Opens Search from the drawer on a fresh MainActivity with content installed, types text into the
 * search bar and reads each result row as "title / subtitle". The main field is set in openSearch
 * before every test and is shared by search and the tap checks, so results and started intents
 * both come from that same activity.
 */
package uk.co.lanbetro.core.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;

/** Search finds the content the update brought, and a result opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;

    @Before
    public void openSearch() throws Exception {
        AppDriver.installContent();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Search");
    }

    @Test
    public void wordsFromTheContentFindTheirPlacesPagesAndTrails() {
        // The list is compared in order, so the place must come first, then the page, then the
        // trail.
        assertEquals(Arrays.asList("Heron Pool / Place", "What's new / Page", "Heron Trail / Trail"), search("herons"));

        UserActions.tapRow(main.findViewById(R.id.rcv_items), 0);
        Intent place = ContentScreens.started(main, PlaceActivity.class);
        // The extra key is spelled out in full; row 0, the Heron Pool place, must start
        // PlaceActivity with the id place-3.
        assertEquals("place-3", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
    }

    @Test
    public void aWordWithAnApostropheFindsThePageThatHoldsIt() {
        assertEquals(Arrays.asList("What's new / Page"), search("what's"));
    }

    @Test
    public void textThatIsNotASearchShowsNoResults() {
        // An unmatched double quote must give an empty list and the no-results prompt image rather
        // than an error.
        assertEquals(Arrays.asList(), search("mill\""));
        ImageView prompt = main.findViewById(R.id.img_search_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(R.drawable.search_no_results, shadowOf(prompt.getDrawable()).getCreatedFromResId());
    }

    private List<String> search(String text) {
        ((EditText) main.findViewById(R.id.txt_search_bar)).setText(text);
        AppDriver.waitUntil("the results", () -> true);
        RecyclerView results = main.findViewById(R.id.rcv_items);
        List<String> shown = new ArrayList<>();
        // When the list is hidden the loop runs zero times, so a hidden list reads as no results
        // even if its adapter still holds rows.
        for (int i = 0; results.getVisibility() == View.VISIBLE && i < results.getAdapter().getItemCount(); i++) {
            View row = UserActions.row(results, i);
            shown.add(((TextView) row.findViewById(R.id.txt_title)).getText() + " / " + ((TextView) row.findViewById(R.id.txt_subtitle)).getText());
        }
        return shown;
    }
}
