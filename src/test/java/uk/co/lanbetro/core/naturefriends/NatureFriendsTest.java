/*
 * Gives Heron Pool (place-3) the nature and friend groups in both its stored metadata and the
 * database, then drives the friends map. Tapping the pin while standing elsewhere shows the
 * not-found panel. Standing at the pool with the location service running posts a found
 * notification, and tapping the pin again starts the souvenir screen for place-3.
 */
package uk.co.lanbetro.core.naturefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.CmsDatabaseUpdater;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * The served content has no nature main, so after the install the Heron Pool is given
 * the _nature and _friend badge groups the way the importer stores a place's groups (its
 * metadata.json and CmsDatabaseUpdater's tag rows).
 */
@RunWith(RobolectricTestRunner.class)
public class NatureFriendsTest {

    @Test
    public void walkingNearAFriendFindsIt() throws Exception {
        AppDriver.installContent();
        File meta = FreshInstall.stored("PageBundles/place-3/en/metadata.json");
        JSONObject json = new JSONObject(Files.readString(meta.toPath()));
        json.getJSONArray("badgeGroups").put("_nature").put("_friend");
        Files.writeString(meta.toPath(), json.toString());
        // Cleared after the write and before getBundle, so the bundle handed to the updater is
        // read after the edit.
        LanbeTroBundleManager.clearCache();
        // Updates place-3's database rows from the edited bundle, so the groups are in the
        // database as well as the file.
        new CmsDatabaseUpdater().updateBundle(LanbeTroBundleManager.getBundle(AppDriver.app(), "place-3", "PageBundles", "place", PageBundle.class), false);

        // This first position is away from the pool, so the first pin tap is expected to show the
        // not-found panel.
        UserActions.standAt(51.2900, -0.7400);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentBuilderKt.handleUrl(main, false, "wt://friends", null, null, null);
        AppDriver.waitUntil("the friends map", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NatureFriendsFragment);
        Marker heron = marker(main, "Heron Pool");
        map(main).clickMarker(heron);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_friend_not_found).getVisibility());

        // the host starts the location service the screens asked for
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(LocationService.class.getName())) service = shadowOf(AppDriver.app()).getNextStartedService();
        // Robolectric only records started services, so the location service is created and handed
        // its start intent here, before the next position is reported.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // This position is next to the pool, close enough for the service to post the found
        // notification checked below.
        UserActions.standAt(51.2830, -0.7597);
        assertTrue(shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> "You found Heron Pool".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        map(main).clickMarker(marker(main, "Heron Pool"));
        Intent souvenir = ContentScreens.started(main, SouvenirActivity.class);
        assertEquals("place-3", souvenir.getStringExtra("FRAME"));
    }

    /**
     * Assumes the content frame holds the friends screen, with its map fragment under
     * R.id.mapView. The one-element array lets the callback pass the map out of the lambda, and
     * waitUntil holds until it has.
     */
    private static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().findFragmentById(R.id.mapView);
        fragment.getMapAsync(m -> map[0] = m);
        AppDriver.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    private static Marker marker(FragmentActivity screen, String title) {
        GoogleMap map = map(screen);
        // Pins can appear after the map is ready, so this waits until one carries the title and
        // returns the first match.
        AppDriver.waitUntil("the " + title + " pin", () -> map.getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }
}
