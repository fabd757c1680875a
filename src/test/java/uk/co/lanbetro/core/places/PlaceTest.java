/*
 * Checks a place screen that is opened through Main's link handling for place-1 (Market Cross),
 * with trail-1 as the source in one test. Where the user stands decides whether the share item is
 * offered. Pressing share first checks in and shows the badge message; after OK, the share goes
 * out through a chooser with text and an image from the app's provider. The map item offers a
 * choice dialog whose entries start the app's map screen or a navigation intent. A place opened
 * from a trail steps through that trail's stops.
 */
package uk.co.lanbetro.core.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** A place page: check in and earn a badge, share, show on map, directions, the trail's next stop. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    @Before
    public void install() throws Exception {
        // Every test needs installed content. Location is granted here so the tests that call
        // UserActions.standAt run with the permission held.
        AppDriver.installContent();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void checkInAtThePlaceAwardsItsBadgeThenSharesTheVisitWithItsImage() throws Exception {
        FreshInstall.setTheme("modules.page.share_includes_image", true);
        // These coordinates are the place's own, as the directions URI in the map test shows
        // (51.286900,-0.752600), so the user is on the spot.
        UserActions.standAt(51.2869, -0.7526);
        Activity place = open("wt://place/place-1", null);
        Menu menu = shadowOf(place).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_share).isVisible());

        shadowOf(place).clickMenuItem(R.id.action_share);
        // Pressing share checks in first: the badge message must show before any share intent
        // exists.
        assertEquals("You got the Market Cross badge!", checkInMessage());
        tapOk();

        // The share is wrapped in a chooser started for a result; the share intent itself is the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(place).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I visited Market Cross", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("uk.co.lanbetro.core.provider", image.getAuthority());
        // read returns -1 at the end of a stream, so zero or more proves there is at least one
        // byte behind the shared image URI.
        assertTrue(place.getContentResolver().openInputStream(image).read() >= 0);

        CheckInManager checkIns = new CheckInManager(place);
        PageBundle marketCross = bundle("place-1");
        assertTrue(checkIns.userHasBadgeForPlace(marketCross));
        // A single share press must record exactly one check-in.
        assertEquals(1, checkIns.numberOfCheckIns(marketCross));
    }

    @Test
    public void checkInIsNotOfferedAwayFromThePlace() {
        // This spot is 0.005 degrees north and 0.003 degrees west of the place, roughly 556 m and
        // 209 m, about 594 m in all. The screen treats that as away and hides share.
        UserActions.standAt(51.2919, -0.7556);
        Activity place = open("wt://place/place-1", null);
        assertFalse(shadowOf(place).getOptionsMenu().findItem(R.id.action_share).isVisible());
    }

    @Test
    public void mapMenuShowsThePlaceOnTheMapAndGivesDrivingDirections() {
        Activity place = open("wt://place/place-1", null);
        shadowOf(place).clickMenuItem(R.id.action_show_map);
        chooseInDialog("Show on map");
        Intent map = ContentScreens.started(place, OnlineMapActivity.class);
        assertEquals("place-1", map.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        shadowOf(place).clickMenuItem(R.id.action_show_map);
        chooseInDialog("Directions");
        Intent directions = shadowOf(place).getNextStartedActivity();
        // Each coordinate is written with six decimals, so 51.2869 becomes 51.286900.
        assertEquals("google.navigation:q=51.286900,-0.752600", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }

    @Test
    public void placeOpenedFromATrailStepsToTheTrailsNextStop() {
        // With trail-1 as the source bundle, the screen shows the trail's waypoint bar. Market
        // Cross is stop 1 of 2, so Previous is disabled.
        Activity place = open("wt://place/place-1", "trail-1");
        TextView stop = place.findViewById(R.id.txt_waypoint_bar_stop);
        assertEquals("Stop 1 of 2: Market Cross", stop.getText().toString());
        assertFalse(place.findViewById(R.id.btn_waypoint_previous).isEnabled());

        place.findViewById(R.id.btn_waypoint_next).performClick();
        AppDriver.waitUntil("the next stop", () -> true);
        assertEquals("Stop 2 of 2: Old Mill", stop.getText().toString());
        assertEquals("Old Mill", place.getTitle().toString());
        // On the last stop Next is disabled, and the screen's title has followed the new place.
        assertFalse(place.findViewById(R.id.btn_waypoint_next).isEnabled());
    }

    /** Opens a place link the way a page or trail does: through MainActivity's link handling. */
    private static Activity open(String url, String fromBundleId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // handleUrl must report the link as handled; otherwise no place screen is started.
        assertTrue(IntentBuilderKt.handleUrl(main, false, url, null, fromBundleId, null));
        return AppDriver.launch(ContentScreens.started(main, PlaceActivity.class));
    }

    private static PageBundle bundle(String id) {
        return LanbeTroBundleManager.getBundle(AppDriver.app(), id, "PageBundles", "place", PageBundle.class);
    }

    private static String checkInMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // R.id.message is the app's own id, not android.R.id.message, so this reads the message
        // from the app's dialog layout.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private static void tapOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppDriver.waitUntil("the next message", () -> true);
    }

    private static void chooseInDialog(String item) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Matches an entry by its shown text rather than its position, and clicks the first match
        // with both position and id set to its index.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (item.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                dialog.getListView().performItemClick(null, i, i);
                AppDriver.waitUntil("the choice", () -> true);
                return;
            }
        // Reached only when no entry's text matched.
        throw new AssertionError("no " + item + " in the dialog");
    }
}

