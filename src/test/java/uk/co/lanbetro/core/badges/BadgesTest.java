/*
 * Drives the badge flow under Robolectric in three phases: earn the Harbour badge by checking in
 * at its one place, confirm the count, then reset the group and confirm the count again. Each
 * phase builds a new MainActivity and reopens Badges from the drawer, so the grid's counts are
 * read afresh from stored state. The private helpers find a grid cell by its label and read its
 * visited caption, or read the message of whichever dialog is showing.
 */
package uk.co.lanbetro.core.badges;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;

/** Earn a badge by checking in at the only place of a group, see it counted, reset the group. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    @Test
    public void checkingInEarnsTheBadgeAndResettingTheGroupTakesItBack() throws Exception {
        AppDriver.installContent();
        // setup() takes the activity through create, start and resume, so the drawer and its views
        // exist before they are used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Badges");
        GridView groups = main.findViewById(R.id.badges_grid);
        // Before any check-in, the Harbour group reads 0 of its 1 place.
        assertEquals("0 of 1", visited(groups, "Harbour"));

        groups.performItemClick(null, position(groups, "Harbour"), 0);
        Activity badges = AppDriver.followStarted(main);
        assertEquals("Harbour", badges.getTitle().toString());
        // Standing at the Old Mill comes before the place screen opens, and the place grid is
        // tapped at index 0 as the group's only place; the wait below then polls until the share
        // action is visible.
        UserActions.standAt(51.2859, -0.7566);
        ((GridView) badges.findViewById(R.id.places_grid)).performItemClick(null, 0, 0);
        Activity place = AppDriver.followStarted(badges);
        Menu menu = ((Toolbar) place.findViewById(R.id.toolbar)).getMenu();
        AppDriver.waitUntil("check-in to be offered at the place", () -> menu.findItem(R.id.action_share).isVisible());
        menu.performIdentifierAction(R.id.action_share, 0);
        // Two dialogs come in order, the badge and then the group completion. Each must be
        // dismissed with OK before the next message can be read, and before the share activity is
        // read from the queue.
        assertEquals("You got the Old Mill badge!", checkInMessage());
        AppDriver.showingDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("You completed Harbour!", checkInMessage());
        AppDriver.showingDialog().findViewById(R.id.btn_ok).performClick();
        // The started activity carries the share intent in its EXTRA_INTENT extra, as a chooser
        // does, so the text is read from that inner intent.
        Intent share = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I visited Old Mill", share.getStringExtra(Intent.EXTRA_TEXT));

        // A new MainActivity rebuilds the grid, so the count now reflects the stored check-in: 1
        // of 1.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Badges");
        groups = main.findViewById(R.id.badges_grid);
        assertEquals("1 of 1", visited(groups, "Harbour"));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reset_badge_groups, 0);
        Activity reset = AppDriver.followStarted(main);
        RecyclerView choices = reset.findViewById(R.id.rcvList);
        // The reset screen lists four groups. The loop ticks only the row whose name is Harbour,
        // matching by text rather than by position.
        assertEquals(4, choices.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            TextView name = UserActions.row(choices, i).findViewById(R.id.txtBadgeGroupName);
            if (name.getText().toString().equals("Harbour")) ((CheckBox) UserActions.row(choices, i).findViewById(R.id.chkSelected)).setChecked(true);
        }
        TextView button = reset.findViewById(R.id.btnReset);
        // The button label follows the number of ticked rows, so one ticked box gives "Reset 1
        // group".
        assertEquals("Reset 1 group", button.getText().toString());
        button.performClick();
        ((AlertDialog) AppDriver.showingDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The reset is confirmed with the dialog's neutral button. This wait lets the reset screen
        // finish before the grid is built again.
        AppDriver.waitUntil("the reset screen to close", reset::isFinishing);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Badges");
        // After the reset, the count falls back to 0 of 1.
        assertEquals("0 of 1", visited(main.findViewById(R.id.badges_grid), "Harbour"));
    }

    /**
     * Builds each cell with getView(i, null, groups) and returns the first index whose label
     * matches. An AssertionError names the missing group, so a renamed group fails plainly instead
     * of tapping a wrong index.
     */
    private static int position(GridView groups, String label) {
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            TextView name = groups.getAdapter().getView(i, null, groups).findViewById(R.id.grid_item_label);
            if (name.getText().toString().equals(label)) return i;
        }
        throw new AssertionError("no badge group " + label);
    }

    /**
     * Reads the grid_item_visited caption of the cell that position finds, for example "1 of 1".
     */
    private static String visited(GridView groups, String label) {
        return ((TextView) groups.getAdapter().getView(position(groups, label), null, groups).findViewById(R.id.grid_item_visited)).getText().toString();
    }

    /**
     * Reads the R.id.message text of the dialog AppDriver reports as showing, so it fails if no
     * dialog has that view.
     */
    private static String checkInMessage() {
        return ((TextView) AppDriver.showingDialog().findViewById(R.id.message)).getText().toString();
    }
}
