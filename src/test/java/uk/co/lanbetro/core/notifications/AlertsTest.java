/*
 * Installs content before each test and delivers alerts as the host would. It hands the messaging
 * service a RemoteMessage, launches MainActivity with a URL extra, starts LocationService and
 * feeds simulated GPS fixes, and fires a scheduled alarm's PendingIntent. The countdown test
 * changes the JVM's default time zone, so the zone in place at construction is kept in a field and
 * put back after each test.
 */
package uk.co.lanbetro.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.services.LocationService;

/** Push messages, notification links, place proximity alerts and the countdown reminder. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void install() throws Exception {
        AppDriver.installContent();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void pushMessageShowsItsBodyAndViewOpensTheLinkedPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle message = new Bundle();
        // gcm.n.e set to 1 makes RemoteMessage treat the bundle as a notification message whose
        // text is gcm.n.body; url is a data field.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "The market opens early today");
        message.putString("url", "wt://place/place1");
        Robolectric.buildService(LanbeTroMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        AppDriver.waitUntil("the message", () -> AppDriver.showingDialog() != null);
        assertTrue(ContentScreens.shows(AppDriver.showingDialog().getWindow().getDecorView(), "The market opens early today"));

        AppDriver.confirmDialog();
        Intent place = ContentScreens.started(main, PlaceActivity.class);
        // The link id place1 resolves to page place-1, while the URL-extra test below passes
        // place-3 through unchanged.
        assertEquals("place-1", place.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    @Test
    public void dataOnlyPushMessageStillOffersToViewTheLinkedPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle message = new Bundle();
        // This bundle has only a data field and no notification keys, yet the same dialog is
        // expected.
        message.putString("url", "wt://place/place1");
        Robolectric.buildService(LanbeTroMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        AppDriver.waitUntil("the message", () -> AppDriver.showingDialog() != null);

        AppDriver.confirmDialog();
        Intent place = ContentScreens.started(main, PlaceActivity.class);
        assertEquals("place-1", place.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    @Test
    public void notificationUrlOpensItsScreenWhenTheAppStarts() {
        // The link arrives as the URL extra on the launching intent, which is how a tapped
        // notification would deliver it.
        Intent intent = new Intent(AppDriver.app(), MainActivity.class).putExtra("URL", "wt://place/place-3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("place-3", ContentScreens.started(main, PlaceActivity.class).getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    @Test
    public void arrivingAtAPlaceRaisesItsAlert() {
        allowLocation();
        // The service is built and started directly, without waiting for a screen to start it.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        arriveAt(51.2829, -0.7596); // Heron Pool
        // Polled until one notification has both this title and text naming the pool.
        AppDriver.waitUntil("the place alert", () -> notifications().stream().anyMatch(n ->
                "You are near a place".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Heron Pool")));
    }

    @Test
    public void countdownIsScheduledNearTheMeetingPointAndPostsItsReminder() throws Exception {
        // Minutes since UTC midnight, 0 to 1439. An offset of 720 minus that makes local time
        // noon. At 09:15 UTC the value is 555, so the offset is 165 minutes and local time is
        // 12:00. At 18:00 UTC the offset is -360.
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinutes) * 60000, "GMT")); // it is now about 12:00
        // The weekday is read after the zone is set, so it is the day in the shifted zone and
        // matches the schedule key set next.
        String today = new SimpleDateFormat("EEEE", Locale.UK).format(new java.util.Date()).toLowerCase(Locale.UK);
        // One tour time, half an hour after the shifted noon.
        FreshInstall.setTheme("modules.location_countdown_notifier.times." + today, new JSONArray().put("12:30"));
        allowLocation();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A position near the meeting point, reported before the screen is paused; the alarm is
        // looked for after the pause.
        arriveAt(51.2870, -0.7530);
        main.pause();

        ShadowAlarmManager alarms = shadowOf(AppDriver.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 12:30 less 10 minutes gives 12:20, formatted in the shifted default zone.
        assertEquals("12:20", new SimpleDateFormat("HH:mm").format(new java.util.Date(alarm.triggerAtTime))); // 10 minutes before
        // Sending the alarm's PendingIntent does what the alarm manager would do at the trigger
        // time.
        alarm.operation.send();
        AppDriver.waitUntil("the reminder", () -> !notifications().isEmpty());
        // The reminder is expected under notification id 10, and its channel must be registered
        // with the NotificationManager.
        Notification reminder = shadowOf(AppDriver.app().getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals("The next tour starts at 12:30", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue("channel " + reminder.getChannelId(), AppDriver.app().getSystemService(NotificationManager.class)
                .getNotificationChannels().stream().anyMatch(c -> c.getId().equals(reminder.getChannelId())));
    }

    @Test
    public void closingTheAppLetsGoOfTheLocationServiceItBound() {
        allowLocation();
        // A copy of the bound connections before the screen starts. After destroy the list must
        // equal it again, so every connection the screen bound has been unbound.
        List<ServiceConnection> before = new ArrayList<>(shadowOf(AppDriver.app()).getBoundServiceConnections());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.waitUntil("the location service", () -> true);
        assertTrue(shadowOf(AppDriver.app()).getAllStartedServices().stream().anyMatch(i ->
                LocationService.class.getName().equals(i.getComponent().getClassName())));
        main.pause().stop().destroy();
        assertEquals(before, shadowOf(AppDriver.app()).getBoundServiceConnections());
    }

    private static List<Notification> notifications() {
        return shadowOf(AppDriver.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void allowLocation() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void arriveAt(double latitude, double longitude) {
        AppDriver.waitUntil("the location request", () -> true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A 5-metre accuracy and the current time make this a fresh, precise GPS fix.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(AppDriver.app().getSystemService(LocationManager.class)).simulateLocation(here);
        AppDriver.waitUntil("the location", () -> true);
    }
}
