/*
 * Opens the Tags screen from the drawer on installed content and reads every row as "name:
 * details". It checks that the tags are listed in alphabetical order with their place counts. It
 * then taps Nature and checks that the places screen it starts is titled Nature and lists that
 * tag's two places.
 */
package uk.co.lanbetro.core.tagslist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import uk.co.lanbetro.core.modules.places.PlacesListActivity;

/** The Tags screen lists the tags A-Z with their place counts; a tag opens its places. */
@RunWith(RobolectricTestRunner.class)
public class TagsListTest {

    @Test
    public void tagOpensTheListOfItsPlaces() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Tags");
        RecyclerView tags = main.findViewById(R.id.rcvTagsList);
        List<String> shown = new ArrayList<>();
        // Each adapter position is fetched through UserActions.row, so rows that are not laid out
        // on screen are still read.
        for (int i = 0; i < tags.getAdapter().getItemCount(); i++) {
            View row = UserActions.row(tags, i);
            shown.add(text(row, R.id.item_name) + ": " + text(row, R.id.item_details));
        }
        // The count text uses the singular for one place ("1 place") and the plural otherwise.
        assertEquals(Arrays.asList("Events: 2 places", "Harbour: 1 place", "History: 3 places", "Markets: 2 places",
                "Nature: 2 places", "Open Days: 2 places"), shown);

        // indexOf finds Nature at position 4, after Events, Harbour, History and Markets.
        UserActions.tapRow(tags, shown.indexOf("Nature: 2 places"));
        Activity places = AppDriver.launch(ContentScreens.started(main, PlacesListActivity.class));
        assertEquals("Nature", places.getTitle().toString());
        ListView list = places.findViewById(R.id.elementList);
        List<String> titles = new ArrayList<>();
        // Passing a null convertView makes the adapter create a fresh view for every position, so
        // every title is read whatever the ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(text(list.getAdapter().getView(i, null, list), R.id.item_name));
        assertEquals(Arrays.asList("Heron Pool", "Old Mill"), titles);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
