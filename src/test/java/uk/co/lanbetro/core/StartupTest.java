/*
 * Starts MainActivity under Robolectric and checks the toolbar and the order of the drawer's first
 * sub-menu.
 */
package uk.co.lanbetro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.lanbetro.core.activities.base.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void mainActivityShowsTheDrawer() throws Exception {
        // setup() takes the activity through create, start and resume, so the drawer menu is
        // inflated before it is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        Menu menu = ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu();
        // The first drawer item holds a sub-menu; the test pins "Trails" at index 2 and "Map" at
        // index 4, so reordering those items breaks it.
        Menu explore = menu.getItem(0).getSubMenu();
        assertEquals("Trails", explore.getItem(2).getTitle().toString());
        assertEquals("Map", explore.getItem(4).getTitle().toString());
    }
}
