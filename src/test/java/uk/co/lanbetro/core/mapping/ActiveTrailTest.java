package uk.co.lanbetro.core.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.services.LocationService;

/**
 * Job 17: follow the Riverside Walk by walking to its waypoints: auto check-in, progress, the
 * completed dialog and its share (job 18), the off-trail alert, and which location fixes count.
 * The Market Cross is a beacon place; with beacons off (no beacon hardware) it is entered by location.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTrailTest {
    private static final double[] MARKET_CROSS = {51.2869, -0.7526};
    private static final double[] OLD_MILL = {51.2859, -0.7566};
    private static final double[] ON_THE_PATH = {51.2865, -0.7541};
    private static final double[] FAR_AWAY = {51.2969, -0.7526};

    private Activity mapScreen;

    @Test
    public void walkingToEachWaypointChecksInAndCompletesTheTrail() throws Exception {
        startTrail();
        GoogleMap map = Screens.map(Screens.screen(mapScreen, OnlineMapFragment.class), R.id.mapview);
        List<String> pins = new ArrayList<>();
        for (Marker marker : map.getMarkers()) pins.add(marker.getTitle());
        assertTrue(pins.toString(), pins.containsAll(List.of("Waypoint 1", "Waypoint 2")));
        assertTrue(map.getPolylines().size() > 0);

        walkTo(MARKET_CROSS, 0, 5);
        assertEquals(1, progress());
        assertEquals("Waypoint 1 of 2 found", lastNotificationText());

        walkTo(OLD_MILL, 0, 5);
        AlertDialog done = dialogSaying("You have completed the trail!");
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.waitUntil("the share", () -> true);
        Intent share = Screens.nextStarted(mapScreen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I completed Riverside Walk ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new TrailCompletionManager(mapScreen).isTrailCompleted("trail-1"));
    }

    @Test
    public void aStaleFixIsIgnoredButAnEarlierMoreAccurateOneCounts() throws Exception {
        startTrail();
        walkTo(FAR_AWAY, 0, 50);
        // a fix taken over two minutes before the last one is stale, however accurate
        walkTo(MARKET_CROSS, -3 * 60_000, 5);
        assertEquals(0, progress());
        // one taken a minute before, but more accurate, replaces it
        walkTo(MARKET_CROSS, -60_000, 5);
        assertEquals(1, progress());
    }

    @Test
    public void leavingTheTrailAlertsOnceAWaypointIsFound() throws Exception {
        MainActivity main = Screens.main();
        // of the served trails only the unpaid Heron Trail has the off-trail alarm, so the walk gets it
        Screens.editBundle("Trails", "trail-1", json -> json.put("veerAlarm", true));
        startTrail(main);
        walkTo(FAR_AWAY, 0, 5);
        walkTo(MARKET_CROSS, 0, 5);
        walkTo(ON_THE_PATH, 0, 5);
        assertFalse(titles().contains("Trail too far away"));
        walkTo(FAR_AWAY, 0, 5);
        assertTrue(titles().contains("Trail too far away"));
    }

    private void startTrail() throws Exception {
        startTrail(Screens.main());
    }

    private void startTrail(MainActivity main) throws Exception {
        Screens.grantLocation();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FreshInstall.setTheme("modules.beacons.enabled", false);
        Activity info = Screens.trailInfo(main, "trail-1");
        info.findViewById(R.id.btn_start_trail).performClick();
        mapScreen = Screens.started(info, OnlineMapActivity.class);
        Screens.runStartedService(LocationService.class);
    }

    /** A fix at this place, taken this many milliseconds from now, this accurate (metres). */
    private static void walkTo(double[] place, long offset, float accuracy) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); // the walk
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() + offset);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppDriver.waitUntil("the fix", () -> true);
    }

    private static AlertDialog dialogSaying(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
                return (AlertDialog) dialog;
        throw new AssertionError("no dialog saying " + message);
    }

    private static int progress() {
        return new TrailCompletionManager(AppDriver.app()).trailNumberCompletedPlaces("trail-1");
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : notifications())
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return titles;
    }

    private static String lastNotificationText() {
        List<Notification> all = notifications();
        return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
