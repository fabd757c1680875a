package uk.co.lanbetro.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import contentserver.ContentServer;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

/** What a person (and the host) does in the tests: drawer items, list rows, extra content, location; and content set-up. */
public final class UserActions {
    private UserActions() {}

    /** Chooses the drawer item with this title, as a tap in the navigation drawer does. */
    public static void drawer(MainActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        MenuItem item = find(menu, title);
        if (item == null) throw new AssertionError("no drawer item " + title);
        main.selectDrawerItem(item);
        AppDriver.waitUntil("the drawer item", () -> true);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : title.contentEquals(item.getTitle()) ? item : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The list row at this adapter position, laid out as on a 480x800 screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) throw new AssertionError("no row " + position);
        return row;
    }

    /** Taps the list row at this adapter position (a down and an up in its middle). */
    public static void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitUntil("the tap", () -> true);
    }

    /** The app's configuration, app.json, for a test to change and apply with Theme.configureFromString. */
    public static JSONObject appJson() throws Exception {
        try (InputStream in = AppDriver.app().getAssets().open("app.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Downloads the content through the app's legacy CMS update (app.json set to api_version 1),
     * the one protocol whose updater writes Rewards and TreasureHunts bundles. The legacy CMS
     * names bundles page1, place1, so app.json's page-1, place-1 become those.
     */
    public static void installLegacyContent() throws Exception {
        String server = AppDriver.server().baseUrl();
        JSONObject config = appJson();
        config.getJSONObject("modules").getJSONObject("updater").put("api_version", "1")
                .put("download_url", server + ContentServer.V1_CONTENT).put("localisation_url", server + ContentServer.V1_LOCALISATION);
        Theme.getInstance().configureFromString(config.toString().replaceAll("\"(page|place)-(\\d+)\"", "\"$1$2\""));
        AppDriver.installContent();
    }

    /** A place page's extra content, as its bar opens it: the chooser of items (more than one). */
    public static Activity extraContentOf(String placeId) {
        Activity place = AppDriver.launch(new Intent(AppDriver.app(), PlaceActivity.class)
                .putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", placeId));
        View bar = place.findViewById(R.id.lytAdditionalContentBar);
        if (bar.getVisibility() != View.VISIBLE) throw new AssertionError("no extra content bar");
        bar.performClick();
        return AppDriver.followStarted(place);
    }

    /** Taps the item with this title in the extra content chooser. */
    public static void tapItem(Activity chooser, String title) {
        ViewGroup items = chooser.findViewById(R.id.lytContentContainer);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (text(items.getChildAt(i), R.id.txtTitle).equals(title)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The person is at this spot: location granted, and GPS reports it. */
    public static void standAt(double latitude, double longitude) {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppDriver.waitUntil("the location", () -> true);
    }

    /**
     * Writes a bundle's metadata.json where the app's bundle reader looks
     * (storage/container/bundleId/metadata.json), for bundle types no content protocol delivers.
     */
    public static void writeBundle(String container, String bundleId, String json) throws Exception {
        File dir = new File(StorageManager.INSTANCE.getDir(AppDriver.app()), container + "/" + bundleId);
        dir.mkdirs();
        Files.write(new File(dir, "metadata.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        LanbeTroBundleManager.clearCache();
    }

    /**
     * A two-question quiz, quiz1, where the Quizzes list finds it, and a drawer item "Quiz" that opens
     * it (the shipped app.json has none, as no content protocol writes quizzes).
     */
    public static void writeTownQuiz() throws Exception {
        JSONObject menu = new JSONObject(Theme.getInstance().themeJson()).getJSONObject("menu");
        FreshInstall.setTheme("menu.modules", menu.getJSONArray("modules").put(new JSONObject(
                "{\"module\": \"quiz\", \"title\": \"Quiz\", \"icon\": \"correct\", \"config\": {\"quiz_id\": \"quiz1\"}}")));
        UserActions.writeBundle("Quizzes", "quiz1", "{\"title\": \"Town quiz\", \"intro_title\": \"How well do you know the town?\","
                + " \"intro_dismiss\": \"Start\", \"overview_instructions\": \"Tap a question to try again.\","
                + " \"all_correct_body\": \"Top marks!\", \"questions\": ["
                + "{\"text\": \"Where do herons fish?\", \"options\": [\"Heron Pool\", \"Old Mill\", \"Market Cross\", \"Castle Keep\"], \"correct\": 0},"
                + "{\"text\": \"What grinds corn?\", \"options\": [\"Castle Keep\", \"Old Mill\", \"Heron Pool\", \"Market Cross\"], \"correct\": 1}]}");
    }
}
