/*
 * Checks three kinds of network traffic that the app sends without the user asking, by reading the
 * requests recorded by a shared ContentServer. One test views a page and finds its analytics event
 * in the batch for this install's user id. It then checks that the local event queue has emptied.
 * Another starts LocationService, simulates a fix, and checks the heatmap POST and the cleared
 * location cache. The last test forces a beacon update and checks, in order, the auth request, the
 * check-then-download beacon posts, and the cached file's timestamp. Because the server is shared,
 * each test calls clearReceived before it acts.
 */
package uk.co.lanbetro.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.modules.analytics.PTAnalyticsDatabase;
import uk.co.lanbetro.core.modules.analytics.PTAnalyticsService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.services.LocationService;

/** What the app sends on its own: PT analytics events, heatmap locations, and the beacon configuration it fetches. */
@RunWith(RobolectricTestRunner.class)
public class DeliveriesTest {
    /**
     * One server is shared by every test in the class, and it keeps every request it receives
     * until clearReceived is called.
     */
    private static ContentServer server;

    /** Before the app starts, so that its own start-up beacon update reaches the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void viewedPageIsDeliveredAsAnAnalyticsEventAndThenDeleted() throws Exception {
        // Content is installed before the requests are cleared, so the installer's own traffic is
        // not counted as a delivery.
        AppDriver.installContent();
        server.clearReceived();
        AppDriver.launch(new Intent(AppDriver.app(), RichContentActivity.class).putExtra(RichContentFragment.EXTRA_PAGE_ID, "page-4"));

        // Analytics batches are matched by this install's user id, so batches sent for any other
        // user are ignored by delivery().
        String user = PTAnalyticsService.Companion.getUserId(AppDriver.app());
        // delivery() returns null until a matching batch has arrived, so this wait polls until the
        // event is sent.
        AppDriver.waitUntil("the delivery", () -> delivery(user) != null);
        JSONObject event = delivery(user).getJSONArray("events").getJSONObject(0);
        assertEquals("PageViewed", event.getString("event_name"));
        assertEquals("page-4", event.getString("id"));
        PTAnalyticsDatabase queue = new PTAnalyticsDatabase(AppDriver.app());
        // The event table must reach zero rows, which shows the app removes an event once it has
        // been delivered.
        AppDriver.waitUntil("the queue to empty", () -> DatabaseUtils.queryNumEntries(queue.getReadableDatabase(), "event") == 0);
    }

    @Test
    public void locationNearTheCentreIsDeliveredToTheHeatmap() throws Exception {
        server.clearReceived();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service is started directly, with flags 0 and start id 1, instead of through the
        // app.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        AppDriver.waitUntil("the service", () -> true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3);
        here.setLongitude(-0.75);
        // The fix is given an accuracy of 5 metres, which may matter if the service filters fixes
        // by accuracy.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(AppDriver.app().getSystemService(LocationManager.class)).simulateLocation(here);

        AppDriver.waitUntil("the delivery", () -> !server.received("POST", ContentServer.HEATMAP).isEmpty());
        ContentServer.Received delivery = server.received("POST", ContentServer.HEATMAP).get(0);
        // The heatmap POST carries a bearer token; only the "Bearer " prefix is checked, not the
        // token itself.
        assertTrue(delivery.header("Authorization").startsWith("Bearer "));
        JSONObject location = new JSONObject(delivery.body()).getJSONArray("locations").getJSONObject(0);
        // A tolerance of 1e-9 still demands the exact coordinates, while allowing for the JSON
        // double round trip.
        assertEquals(51.3, location.getDouble("lat"), 1e-9);
        assertEquals(-0.75, location.getDouble("lng"), 1e-9);
        // After a successful POST, the locations kept in HeatMapPrefs are reset to an empty JSON
        // array.
        AppDriver.waitUntil("the cache to clear", () -> "[]".equals(AppDriver.app()
                .getSharedPreferences("HeatMapPrefs", Context.MODE_PRIVATE).getString("locations", null)));
    }

    @Test
    public void beaconConfigurationIsCheckedThenDownloadedAndCached() {
        File cache = new File(AppDriver.app().getCacheDir(), "beacons.json");
        // This waits for the update the app runs at start-up to finish writing its cache. That way
        // its requests are over before clearReceived, and none of them are counted below.
        AppDriver.waitUntil("the start-up beacon update", cache::isFile);
        // The cache file is deleted so the timestamp checked at the end comes from the update this
        // test starts.
        cache.delete();
        server.clearReceived();
        // An array is used because the anonymous receiver can only capture effectively final
        // locals. The array holds a flag that can change.
        boolean[] ready = {false};
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready[0] = true;
            }
        }, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_BEACONS_READY()));
        // The receiver is registered before the update starts, so a ready broadcast that arrives
        // quickly is not missed.
        BeaconManager.INSTANCE.updateAndStart();

        AppDriver.waitUntil("the beacons to be ready", () -> ready[0]);
        // The first auth POST must name the local instance in its JSON body.
        assertTrue(server.received("POST", ContentServer.AUTH).get(0).body().contains("\"instance\":\"local\""));
        List<ContentServer.Received> posts = server.received("POST", ContentServer.BEACONS);
        assertTrue(posts.size() >= 2); // the date check, then the download
        // Every beacon POST, both the date check and the download, sends the same fixed user body.
        for (ContentServer.Received post : posts) assertEquals("{\"user\":\"1\"}", post.body());
        // The served file's time is cut down to whole seconds, for example 12,345 ms becomes
        // 12,000 ms. The assertion below therefore expects the cache's time to carry only whole
        // seconds of the served file's time.
        long served = new File(ContentServer.defaultContentDir(), "beacons.json").lastModified() / 1000 * 1000;
        assertEquals(served, cache.lastModified());
        // The parsed configuration is checked through its first beacon's internal id.
        assertEquals("B1", BeaconManager.INSTANCE.getConfiguration().getBeacons().get(0).getInternalID());
    }

    /**
     * Returns the body of the first analytics POST whose user_id matches, or null if there is
     * none. Android's JSONException is checked, so any failure is rethrown as an AssertionError,
     * which lets this method be called from the waitUntil lambda.
     */
    private JSONObject delivery(String user) {
        try {
            for (ContentServer.Received r : server.received("POST", ContentServer.ANALYTICS)) {
                JSONObject body = new JSONObject(r.body());
                if (body.getString("user_id").equals(user)) return body;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
