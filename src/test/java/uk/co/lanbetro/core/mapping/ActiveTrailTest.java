/*
 * Simulates walking a trail under Robolectric by feeding GPS fixes to the LocationManager shadow
 * and reading the stored progress and the posted notifications. startTrail grants permissions,
 * sets the beacons flag, starts the trail from its info screen, keeps the map activity and runs
 * LocationService. walkTo, tap and tapToolbar then act through these, so startTrail must run
 * first. The tests cover check-in and completion, fix staleness and accuracy, the off-trail alert
 * across pause and resume, and beacon check-in and its notification channel.
 */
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.services.LocationService;

/**
 * Follow the Riverside Walk by walking to its waypoints: auto check-in, progress, the
 * completed dialog and its share, the off-trail alert, and which location fixes count.
 * The Market Cross is a beacon place; with beacons off it is entered by location, with beacons on by its beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTrailTest {
    /**
     * Latitude and longitude pairs for walkTo. ON_THE_PATH lies between the Market Cross and the
     * Old Mill. FAR_AWAY is 0.01 degrees of latitude north of the Market Cross, about 1.1 km.
     */
    private static final double[] MARKET_CROSS = {51.2869, -0.7526};
    private static final double[] OLD_MILL = {51.2859, -0.7566};
    private static final double[] ON_THE_PATH = {51.2865, -0.7541};
    private static final double[] FAR_AWAY = {51.2969, -0.7526};

    /**
     * Both fields are set by startTrail; tap hands LocationService commands to locationService, so
     * neither helper works before a trail is started.
     */
    private Activity mapScreen;
    private LocationService locationService;

    @Test
    public void walkingToEachWaypointChecksInAndCompletesTheTrail() throws Exception {
        startTrail();
        // The survey's availability ties it to trail-1, and it is written before the walk so that
        // completion can unlock it; its notificationTitle is what the last assertion looks for.
        UserActions.writeBundle("Surveys", "survey1", "{\"title\": \"Walk survey\", \"availability\": {\"type\": \"trail\", \"data\": \"trail-1\","
                + " \"notificationTitle\": \"Tell us about the walk\"}}");
        GoogleMap map = Screens.map(Screens.screen(mapScreen, OnlineMapFragment.class), R.id.mapview);
        List<String> pins = new ArrayList<>();
        for (Marker marker : map.getMarkers()) pins.add(marker.getTitle());
        // The map must show both waypoint pins and at least one polyline for the route.
        assertTrue(pins.toString(), pins.containsAll(List.of("Waypoint 1", "Waypoint 2")));
        assertTrue(map.getPolylines().size() > 0);

        // Offset 0 with 5 m accuracy is a current, precise fix. The first waypoint raises progress
        // to 1 and posts "Waypoint 1 of 2 found".
        walkTo(MARKET_CROSS, 0, 5);
        assertEquals(1, progress());
        assertEquals("Waypoint 1 of 2 found", lastNotificationText());

        walkTo(OLD_MILL, 0, 5);
        // Reaching the second waypoint shows the completion dialog, and its neutral button starts
        // the share.
        AlertDialog done = dialogSaying("You have completed the trail!");
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The condition is already true, so this serves only as a settle step before the started
        // activity is read.
        AppDriver.waitUntil("the share", () -> true);
        Intent share = Screens.nextStarted(mapScreen).getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected share text ends with a space.
        assertEquals("I completed Riverside Walk ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new TrailCompletionManager(mapScreen).isTrailCompleted("trail-1"));
        assertTrue(titles().contains("Tell us about the walk")); // completing the walk unlocks its survey
    }

    @Test
    public void aStaleFixIsIgnoredButAnEarlierMoreAccurateOneCounts() throws Exception {
        startTrail();
        // First a current fix far off at 50 m accuracy. The next one is offset by 180,000 ms,
        // beyond two minutes, so it is dropped even at 5 m and progress stays 0.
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
        startTrail(main, false);
        // The first far-off fix comes before any waypoint and raises no alert; the check below
        // still finds none after the Market Cross and a fix on the path.
        walkTo(FAR_AWAY, 0, 5);
        walkTo(MARKET_CROSS, 0, 5);
        walkTo(ON_THE_PATH, 0, 5);
        assertFalse(titles().contains("Trail too far away"));
        walkTo(FAR_AWAY, 0, 5);
        // Only a far-off fix after a waypoint has been found raises "Trail too far away".
        assertTrue(titles().contains("Trail too far away"));

        // Pause, then Resume, from the map's toolbar: off the trail, the alert comes again
        ((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tapToolbar(R.drawable.map_toolbar_pause_trail);
        tapToolbar(R.drawable.map_toolbar_unpause_trail);
        walkTo(ON_THE_PATH, 0, 5);
        walkTo(FAR_AWAY, 0, 5);
        assertTrue(titles().contains("Trail too far away"));

        // Pause from the toolbar, then "Resume trail" in its panel: the alert comes, and the next waypoint checks in
        ((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tapToolbar(R.drawable.map_toolbar_pause_trail);
        ArrayList<View> resume = new ArrayList<>();
        // Finds the view labelled "Resume trail" in the map window; the tap goes to that label's
        // parent view, and tap also delivers any service commands it sends.
        mapScreen.getWindow().getDecorView().findViewsWithText(resume, "Resume trail", View.FIND_VIEWS_WITH_TEXT);
        tap((View) resume.get(0).getParent());
        walkTo(ON_THE_PATH, 0, 5);
        walkTo(FAR_AWAY, 0, 5);
        assertTrue(titles().contains("Trail too far away"));
        // After resuming from the panel, the Old Mill still checks in, bringing progress to 2.
        walkTo(OLD_MILL, 0, 5);
        assertEquals(2, progress());
    }

    @Test
    public void withBeaconsOnTheMarketCrossIsCheckedInByItsBeacon() throws Exception {
        MainActivity main = Screens.main();
        // only the legacy CMS and Magnus deliver a place's beacon, so the Market Cross gets its B1
        Screens.editBundle("PageBundles", "place-1", json -> json.put("beacon", "B1"));
        BeaconManager.INSTANCE.updateAndStart(); // the app's start-up beacon download, now that the server is up
        // Waits until the downloaded configuration lists at least one beacon, so the sighting
        // below can be matched.
        AppDriver.waitUntil("the beacon configuration", () -> !BeaconManager.INSTANCE.getConfiguration().getBeacons().isEmpty());
        startTrail(main, true);
        // With beacons on, standing at the Market Cross by location alone leaves progress at 0.
        walkTo(MARKET_CROSS, 0, 5);
        assertEquals(0, progress());
        // The Estimote SDK BeaconManager is written out in full because the app's own
        // BeaconManager is imported; beaconsInRange reports one beacon with this UUID and these
        // numbers.
        com.estimote.coresdk.service.BeaconManager.beaconsInRange(List.of(new Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 100, 1, -59, -55)));
        AppDriver.waitUntil("the beacon check-in", () -> progress() == 1);
    }

    @Test
    public void nearTheMarketCrossBeaconItsMessageIsPostedOnANotificationChannel() throws Exception {
        Screens.main();
        BeaconManager.INSTANCE.updateAndStart();
        AppDriver.waitUntil("the beacon configuration", () -> !BeaconManager.INSTANCE.getConfiguration().getBeacons().isEmpty());
        com.estimote.coresdk.service.BeaconManager.beaconsInRange(List.of(new Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 100, 1, -59, -55)));
        AppDriver.waitUntil("the beacon's message", () -> !notifications().isEmpty());
        // Picks the notification whose text is the Market Cross message; orElseThrow fails the
        // test if none was posted.
        Notification message = notifications().stream().filter(n ->
                "You are at the Market Cross".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElseThrow();
        // The message's channel id must match a channel registered with the NotificationManager.
        assertTrue("channel " + message.getChannelId(), hasChannel(message.getChannelId()));
    }

    private void startTrail() throws Exception {
        // The short form builds a new MainActivity and starts the trail with beacons off.
        startTrail(Screens.main(), false);
    }

    /**
     * Location and notification permissions are granted, and the beacons flag is set, before the
     * trail info screen opens and Start is tapped. The map activity it starts is kept, and the
     * LocationService start request is run so that later fixes reach it.
     */
    private void startTrail(MainActivity main, boolean beacons) throws Exception {
        Screens.grantLocation();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FreshInstall.setTheme("modules.beacons.enabled", beacons);
        Activity info = Screens.trailInfo(main, "trail-1");
        info.findViewById(R.id.btn_start_trail).performClick();
        mapScreen = Screens.started(info, OnlineMapActivity.class);
        locationService = Screens.runStartedService(LocationService.class);
    }

    /** Taps the map toolbar's button with this icon. */
    private void tapToolbar(int icon) {
        // Checks the five toolbar slots and taps the first visible button whose drawable was
        // created from the given resource. An AssertionError names the icon if none matches.
        for (int id : new int[]{R.id.btn_toolbar_1, R.id.btn_toolbar_2, R.id.btn_toolbar_3, R.id.btn_toolbar_4, R.id.btn_toolbar_5}) {
            ImageButton button = mapScreen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                tap(button);
                return;
            }
        }
        throw new AssertionError("no toolbar button " + icon);
    }

    /** Taps the view, and delivers the location service commands it sends. */
    private void tap(View view) {
        view.performClick();
        // Robolectric queues started services instead of running them; each LocationService
        // command is passed by hand to the kept instance with start id 2, and other queued intents
        // are just removed.
        for (Intent command; (command = shadowOf(AppDriver.app()).getNextStartedService()) != null; )
            if (command.getComponent().getClassName().equals(LocationService.class.getName())) locationService.onStartCommand(command, 0, 2);
        AppDriver.waitUntil("the tap", () -> true);
    }

    /** A fix at this place, taken this many milliseconds from now, this accurate (metres). */
    private static void walkTo(double[] place, long offset, float accuracy) {
        // Advances the main looper by 10 seconds before each fix.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); // the walk
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        // The fix time is the current wall-clock time plus the offset, so a negative offset
        // backdates it, while the elapsed realtime stays current.
        fix.setTime(System.currentTimeMillis() + offset);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow passes the fix to the listeners registered with the LocationManager.
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppDriver.waitUntil("the fix", () -> true);
    }

    private static AlertDialog dialogSaying(String message) {
        // Searches every dialog shown so far for one still showing that is an androidx AlertDialog
        // with exactly this message; an AssertionError names the message if there is none.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
                return (AlertDialog) dialog;
        throw new AssertionError("no dialog saying " + message);
    }

    private static int progress() {
        // A new TrailCompletionManager reads the stored count of completed places for trail-1.
        return new TrailCompletionManager(AppDriver.app()).trailNumberCompletedPlaces("trail-1");
    }

    private static List<Notification> notifications() {
        // Every notification posted through the NotificationManager, as its shadow records them.
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean hasChannel(String id) {
        // True when any registered channel has this id.
        return ((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().stream()
                .anyMatch(channel -> channel.getId().equals(id));
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Notifications with no title are skipped, so titles() holds only the titles that exist.
        for (Notification n : notifications())
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return titles;
    }

    private static String lastNotificationText() {
        // Takes the last notification in the list, which throws if none was posted; String.valueOf
        // turns a missing text into "null".
        List<Notification> all = notifications();
        return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
