package uk.co.lanbetro.core.mapping;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.storage.StorageManager;

/** The steps the map, trail and audio tests share: content, the drawer, the map, rows, bundles on disk. */
public final class Screens {
    private Screens() {}

    /** Installs the served content and opens the main screen (its terms screen is left unopened). */
    public static MainActivity main() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Taps the drawer item with this title and returns the screen it shows. */
    public static Fragment drawer(MainActivity main, String title) {
        UserActions.drawer(main, title);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The map a screen's SupportMapFragment shows, once it is ready and loaded. */
    public static GoogleMap map(Fragment screen, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        AppDriver.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The activity's fragment of this type. */
    public static <T extends Fragment> T screen(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the list row at this adapter position (a down and an up in its middle). */
    public static void tapRow(RecyclerView list, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a person's pause between taps
        UserActions.tapRow(list, position);
    }

    public interface Change {
        void apply(JSONObject metadata) throws Exception;
    }

    /** Changes a downloaded bundle's metadata, for content shapes the served content lacks. */
    public static void editBundle(String container, String bundleId, Change change) throws Exception {
        File file = new File(StorageManager.INSTANCE.getDir(AppDriver.app()), container + "/" + bundleId + "/en/metadata.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        change.apply(json);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        LanbeTroBundleManager.clearCache();
    }

    public static void grantLocation() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Does the host's part for a service the app started: creates it and delivers the start. */
    public static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(AppDriver.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                AppDriver.waitUntil("the service to start", () -> true);
                return service;
            }
        }
        throw new AssertionError("the app started no " + type.getSimpleName());
    }

    /** Opens a trail's overview by its wt:// link, as a page's link does; what the overview itself starts is dropped. */
    public static Activity trailInfo(Activity from, String trail) {
        uk.co.lanbetro.core.utils.IntentBuilderKt.handleUrl(from, false, "wt://trail/" + trail, null, null, null);
        Activity info = started(from, uk.co.lanbetro.core.modules.trails.TrailInfoActivity.class);
        while (shadowOf(info).getNextStartedActivity() != null) ;
        return info;
    }

    /** Every text the view shows, one per line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) text.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The first view of this type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The next screen of the app's own this one started (the host's permission prompts are skipped). */
    public static Intent nextStarted(Activity from) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null
                && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) ;
        return next;
    }

    public static Activity started(Activity from, Class<? extends Activity> type) {
        Intent next = nextStarted(from);
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
        return AppDriver.launch(next);
    }
}
