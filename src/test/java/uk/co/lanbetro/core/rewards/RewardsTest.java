/*
 * Drives the Rewards screen through MainActivity's drawer after the legacy content install. It
 * checks the list rows, the reward detail screen and the redeem dialog, both before and after the
 * linked trail's stops are checked in. The helpers share no state: openRewards builds a fresh
 * MainActivity each time, so every reopening reads stored trail completions and redemptions again.
 * openReward always taps row 1, because row 0 holds the completed-trail count.
 */
package uk.co.lanbetro.core.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.TrailCompletionManager;

/**
 * Only the legacy CMS update writes the Rewards bundle; its one reward is linked to the
 * Riverside Walk (trail1) and can be redeemed once.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    @Test
    public void aTrailRewardUnlocksWithItsTrailAndIsRedeemedOnce() throws Exception {
        UserActions.installLegacyContent();
        RecyclerView list = openRewards();
        // Row 0 is the summary of completed trails; the reward itself is row 1.
        assertEquals("0 trails completed", text(UserActions.row(list, 0), R.id.txt_number_completed));
        assertEquals("Free cup of tea", text(UserActions.row(list, 1), R.id.txt_name));
        assertEquals("0% complete", text(UserActions.row(list, 1), R.id.txt_percent_complete));
        Activity reward = openReward(list);
        assertEquals("Show this at the mill cafe.", text(reward.getWindow().getDecorView(), R.id.txt_summary));
        // redeem returns the label read before the tap, so this checks the locked button text, and
        // the tap then raises the explanatory dialog.
        assertEquals("This reward is not available yet.", redeem(reward));
        assertEquals("You need to complete the trail 'Riverside Walk' before this reward is available.", dialogMessage());

        // the Riverside Walk's two stops checked in on the trail, as an active trail records them
        new TrailCompletionManager(AppDriver.app()).storeTrailCheckin("place1", "trail1");
        new TrailCompletionManager(AppDriver.app()).storeTrailCheckin("place2", "trail1");
        // A new MainActivity is built so the list is rebuilt from the stored check-ins rather than
        // reused from the earlier screen.
        list = openRewards();
        assertEquals("1 trail completed", text(UserActions.row(list, 0), R.id.txt_number_completed));
        assertEquals(View.VISIBLE, UserActions.row(list, 1).findViewById(R.id.img_see_reward).getVisibility());
        reward = openReward(list);
        assertEquals("Redeem now", redeem(reward));
        assertEquals("You can only redeem this once. Only do so when with a member of staff.", dialogMessage());
        // Confirming the once-only dialog is what reveals the code container checked next.
        AppDriver.confirmDialog();
        assertEquals(View.VISIBLE, reward.findViewById(R.id.llt_code_container).getVisibility());
        assertEquals("TEA-2024", text(reward.getWindow().getDecorView(), R.id.txt_code));

        // A third, freshly built screen shows that the redeemed state persists, and tapping it now
        // opens no dialog.
        assertEquals("Already redeemed", redeem(openReward(openRewards())));
        assertEquals(null, AppDriver.showingDialog());
    }

    @Test
    public void rewardsWhoseMetadataFileIsMissingAreShownAsNone() throws Exception {
        UserActions.installLegacyContent();
        // delete() returns false when the file is absent, so this assertion also proves the legacy
        // install wrote it.
        assertTrue(FreshInstall.stored("Rewards/reward1/en/metadata.json").delete());
        RecyclerView list = openRewards();
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.llt_no_rewards).getVisibility());
    }

    private static RecyclerView openRewards() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Rewards");
        return main.findViewById(R.id.rcv_list);
    }

    private static Activity openReward(RecyclerView list) {
        UserActions.row(list, 1).performClick();
        // The list's context is the MainActivity that started the reward screen for the tap, so it
        // is cast to Activity to follow that start.
        return AppDriver.followStarted((Activity) list.getContext());
    }

    /** Taps the redeem button, giving the text it showed. */
    private static String redeem(Activity reward) {
        TextView button = reward.findViewById(R.id.btn_redeem);
        String label = button.getText().toString();
        button.performClick();
        AppDriver.waitUntil("the tap", () -> true);
        return label;
    }

    private static String dialogMessage() {
        // Casts to the AndroidX AlertDialog; with no dialog showing this ends in a
        // NullPointerException, and with another dialog type in a ClassCastException.
        AlertDialog dialog = (AlertDialog) AppDriver.showingDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
