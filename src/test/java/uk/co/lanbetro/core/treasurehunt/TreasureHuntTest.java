package uk.co.lanbetro.core.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * Only the legacy CMS update writes the TreasureHunts bundle: two items, locked until
 * beacons B1 and B2 are in range; finding both unlocks the hunt's reward.
 */
@RunWith(RobolectricTestRunner.class)
public class TreasureHuntTest {
    /**
     * The alert text shown when a locked item is tapped.
     */
    private static final String LOCKED = "Find the beacon near this item to unlock it.";
    /**
     * Both simulated beacons use this UUID. They differ only in the third `Beacon` constructor
     * argument, 1 for the first item and 2 for the second.
     */
    private static final UUID ESTIMOTE = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

    @Test
    public void itemsUnlockNearTheirBeaconsAndFindingAllGivesTheReward() throws Exception {
        UserActions.installLegacyContent();
        // the app's start-up beacon download, now that the server is up
        uk.co.lanbetro.core.modules.beacons.BeaconManager.INSTANCE.updateAndStart();
        // The wait lasts until the download has filled the configuration with at least one beacon.
        AppDriver.waitUntil("the beacon configuration", () -> !uk.co.lanbetro.core.modules.beacons.BeaconManager.INSTANCE.getConfiguration().getBeacons().isEmpty());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The hunt is opened by link, as a user's tap on such a link would. The dismiss button
        // only exists once the hunt screen has appeared, which is why the test waits for it.
        IntentBuilderKt.handleUrl(main, false, "wt://hunt/hunt1", null, null, null);
        AppDriver.waitUntil("the hunt", () -> main.findViewById(R.id.btn_dismiss) != null);
        main.findViewById(R.id.btn_dismiss).performClick();
        RecyclerView items = main.findViewById(R.id.llt_treasure_items);
        // `VISIBLE` padlock means the item is still locked.
        assertEquals(View.VISIBLE, padlock(items, 0));

        tap(items, 0);
        assertEquals(LOCKED, alert());

        // After the first beacon is reported in range, tapping item 0 opens its place instead of
        // showing the locked alert.
        BeaconManager.beaconsInRange(List.of(new Beacon(ESTIMOTE, 100, 1, -59, -55)));
        tap(items, 0);
        assertEquals("wt://place/place1", placeOpened(main));
        // The padlock icons change only after the grid refreshes. Item 1 stays locked because its
        // beacon has not been seen yet.
        refresh();
        assertEquals(View.INVISIBLE, padlock(items, 0));
        assertEquals(View.VISIBLE, padlock(items, 1));

        BeaconManager.beaconsInRange(List.of(new Beacon(ESTIMOTE, 100, 2, -59, -55)));
        tap(items, 1);
        assertEquals("wt://place/place4", placeOpened(main));
        // Pausing and resuming the main activity comes before the wait for the hunt-complete
        // dialog. Confirming that dialog leads to the reward screen, which is then launched from
        // its intent.
        controller.pause().resume();
        AppDriver.waitUntil("the hunt to be complete", () -> AppDriver.showingDialog() != null);
        AppDriver.confirmDialog();
        Activity reward = AppDriver.launch(ContentScreens.started(main, RewardDescriptionActivity.class));
        assertEquals("Redeem now", ((TextView) reward.findViewById(R.id.btn_redeem)).getText().toString());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reset, 0);
        AppDriver.confirmDialog();
        assertEquals(View.VISIBLE, padlock(items, 0));
    }

    private static String alert() {
        // The message is read before dismissing, so a later `showingDialog` check does not see
        // this alert.
        String message = ((TextView) AppDriver.showingDialog().findViewById(android.R.id.message)).getText().toString();
        AppDriver.showingDialog().dismiss();
        return message;
    }

    private static void tap(RecyclerView items, int position) {
        UserActions.row(items, position).performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }

    /** Lets two of the grid's 5 s refreshes run (the beacon scan pauses in one and resumes in the next). */
    private static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static int padlock(RecyclerView items, int position) {
        // Padlock visibility is the lock state: `VISIBLE` means locked and `INVISIBLE` means
        // unlocked.
        return UserActions.row(items, position).findViewById(R.id.img_padlock).getVisibility();
    }

    /** The place page the item opened, as the wt:// link that leads to it. */
    private static String placeOpened(Activity main) {
        Intent intent = ContentScreens.started(main, PlaceActivity.class);
        return "wt://place/" + intent.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID");
    }
}
