/*
 * Ties each screen's lifecycle to location tracking, beacon detection and app-wide alert dialogs.
 * onCreate builds the LocationHelper and restores the persisted closest beacon place. onResume
 * connects location, starts and binds LocationService when location alerts or beacons are enabled
 * and permission is held, registers three local broadcast receivers and starts a 10-second beacon
 * timeout loop. onPause undoes those steps and decides whether the location service keeps running
 * in the background. Beacon sightings from BeaconFinder pass through onBeaconFound into
 * mClosestBeaconPlace, and closestBeaconPlaceUpdated saves each change to SharedPreferences so
 * getClosestPlace can weigh it against the nearest GPS place.
 */
package uk.co.lanbetro.core.activities.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.PlaceHelper;
import uk.co.lanbetro.core.model.SurveyBundle;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragmentActivity;
import uk.co.lanbetro.core.modules.LocationCountdownNotifier;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.survey.SurveyActivity;
import uk.co.lanbetro.core.modules.trails.CompletedTrailFragment;
import uk.co.lanbetro.core.modules.treasurehunt.BeaconFinder;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.services.LocationServiceHelper;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.MenuTintUtils;

/**
 * Acts as its own LocationHelper delegate, so the helper calls back into
 * onLocationHelperConnected, locationUpdated and userDeniedAccessToLocation here.
 */
public class BaseActivity extends AppCompatActivity implements LocationHelper.LocationHelperDelegate {

    public static final String TAG = BaseActivity.class.getName();
    /**
     * Set by createLocationHelper from onCreate, so it is null until onCreate has run; the
     * lifecycle methods and getClosestPlaceFromLocation rely on it being set.
     */
    public LocationHelper mLocationHelper;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper.
     */
    private Handler mBeaconTimeoutHandler = new Handler();
    /**
     * Reschedules itself each time it runs; onResume posts it and onPause removes it, so it only
     * ticks while the activity is resumed.
     */
    private Runnable mBeaconTimeoutRunnable = new Runnable() {

        @Override
        public void run()
        {
            // Every 10 seconds check whether the closest beacon place
            // has timed out and, if so, clear it.
            if (shouldTimeoutBeaconPlace())
            {
                mClosestBeaconPlace = null;

                // The field is already null, so onBeaconFound in this class sees no change and
                // will not clear the stored prefs itself; they are cleared directly here, and the
                // null call below lets subclass overrides of onBeaconFound hear of the loss.
                closestBeaconPlaceUpdated(null);
                onBeaconFound(null, false);
            }

            // Re-posts with the same 10000 ms delay to keep the loop going.
            mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);
        }
    };
    /**
     * Place linked to the most recently matched beacon; null when none has been seen or the last
     * one timed out.
     */
    private PageBundle mClosestBeaconPlace;
    /**
     * Wall-clock milliseconds of the last matching sighting, compared against the timeout in
     * shouldTimeoutBeaconPlace.
     */
    private long mClosestBeaconPlaceLastUpdated;
    /**
     * Holds at most one finder; startBeaconFinder stops any previous one before creating a new
     * one.
     */
    private BeaconFinder mBeaconFinder;
    /**
     * Filled only by locationUpdated; getLastLocation instead asks the helper each time.
     */
    protected Location mLastLocation;
    /**
     * SharedPreferences file and keys used by restoreSavedBeaconState to read, and
     * closestBeaconPlaceUpdated to write, the closest beacon place.
     */
    public static String PREFS_BEACON = "beacons";
    public static String PREF_CLOSEST_BEACON_PLACE_ID = "PREF_CLOSEST_BEACON_PLACE_ID";
    public static String PREF_CLOSEST_BEACON_LAST_UPDATED = "PREF_CLOSEST_BEACON_LAST_UPDATED";

    /**
     * When BeaconManager announces its beacons are ready, the finder is rebuilt from the current
     * configuration.
     */
    private final BroadcastReceiver beaconsReadyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startBeaconFinder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLocationHelper();
        // Restores the beacon place so getClosestPlace can use it before any new sighting arrives.
        restoreSavedBeaconState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        configureStatusBar();

        // Subclasses can return false from isLocationManagerEnabled to skip connecting the helper.
        if (isLocationManagerEnabled()) {
            mLocationHelper.connect();
        }

        // The service is started only if a module that needs it is enabled and it is not already
        // running; otherwise an existing binding just renews its location request.
        if ((Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) && !isLocationServiceRunning())
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                Intent intent = new Intent(this, LocationService.class);
                // From Android O a background-capable start needs startForegroundService; from S
                // that call can throw ForegroundServiceStartNotAllowedException, which is logged
                // and the binding below is still attempted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        try {
                            startForegroundService(intent);
                        } catch (ForegroundServiceStartNotAllowedException e) {
                            Log.e(TAG, "Couldn't start as foreground service");
                        }
                    } else {
                        startForegroundService(intent);
                    }
                } else {
                    startService(intent);
                }

                // bind to the location service to get updates
                if (locationService == null) {
                    // BIND_AUTO_CREATE creates the service if needed; locationService is only
                    // filled later, in onServiceConnected, so repeated resumes before it connects
                    // bind again.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    locationService.renewLocationRequest();
                }
            }
        } else if (locationService != null) {
            locationService.renewLocationRequest();
        }

        // Registered here and unregistered in onPause so these dialogs only appear on the resumed
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(placeFoundReceiver, new IntentFilter("PLACE_FOUND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(LanbeTroMessagingService.NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconsReadyReceiver, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_BEACONS_READY()));

        // The first timeout check runs 10 seconds after resume.
        mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);

        // Runs on every resume, so a survey prompt or completed-trail screen appears whenever the
        // user returns.
        checkForRecentlyCompletedTrails();
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeFoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconsReadyReceiver);

        // Schedules the countdown from the last known fix before location work is paused.
        new LocationCountdownNotifier(this, getLastLocation()).setupCountdown();

        // Beacon scanning stops while paused; it restarts when the helper reconnects or beacons
        // are announced ready.
        stopBeaconFinder();

        PageBundle closestPlace = getClosestPlace();
        // Default is 50000; the theme value is multiplied by 1000, so a setting of 20 gives 20000,
        // in the same units getDistance returns.
        int turnOffDistance = 50000;
        if (Theme.getInstance().has("modules.location_alerts.turn_off_distance")) {
            turnOffDistance = Theme.getInstance().getInt("modules.location_alerts.turn_off_distance") * 1000;
        }

        // The first matching reason stops the service; if none matches, the service keeps running
        // after the activity pauses. The null check on closestPlace must come before the distance
        // test, which calls getDistance on it.
        if (!mLocationHelper.isAlertAtPlacesOn()) {
            // turn off the location if location alerting is turned off
            Log.d("Disabling location as alerting turned off");
            Log.d("BaseActivity.onPause");
            LocationServiceHelper.INSTANCE.stopService(this);
        } else if (closestPlace == null) {
            // turn off the location service due to no places available
            Log.d("Disabling location as no places nearby");
            Log.d("BaseActivity.onPause");
            LocationServiceHelper.INSTANCE.stopService(this);
        } else if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only") && !trailIsActiveAndNotComplete()) {
            Log.d("Disabling location as no active trail or active trail is completed");
            Log.d("BaseActivity.onPause");
            LocationServiceHelper.INSTANCE.stopService(this);
        } else if (closestPlace.getDistance(getLastLocation()) > turnOffDistance) {
            Log.d("Disabling location as closest place too far away");
            Log.d("BaseActivity.onPause");
            LocationServiceHelper.INSTANCE.stopService(this);
        }

        // The helper is paused after the stop decision, which reads its last known location.
        mLocationHelper.pause();

        mBeaconTimeoutHandler.removeCallbacks(mBeaconTimeoutRunnable);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // The helper is disconnected later than the pause, at onStop, matching connect in
        // onResume.
        mLocationHelper.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The binding made in onResume is released here, so the connection does not leak and a
        // stopped location service can end.
        if (locationService != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    public void createLocationHelper() {
        mLocationHelper = new LocationHelper(this, this);
    }

    /**
     * True only when a trail is active, not yet completed and not paused; used by onPause for the
     * active-trail-only setting.
     */
    private boolean trailIsActiveAndNotComplete() {
        TrailCompletionManager manager = new TrailCompletionManager(this);
        String trail = manager.activeTrail();

        return trail != null && manager.isTrailCompleted(trail) == false && manager.isActiveTrailPaused() == false;
    }

    /**
     * Scans the running services for LocationService by class name; on recent Android versions
     * getRunningServices still lists the app's own services, which is all this needs.
     */
    private boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The automatic completed-trail screen wins; otherwise a scheduled survey request and a trail
     * survey must both exist for the survey prompt.
     */
    protected void checkForRecentlyCompletedTrails() {
        if (CompletedTrailFragment.Companion.showAutomaticallyForLastCompletedTrail(this)) {
            return;
        }

        final String schedulesId = SurveyBundleManager.Companion.scheduledSurveyRequest(this);
        if (schedulesId == null) {
            return;
        }

        SurveyBundleManager surveyManager = new SurveyBundleManager(this);
        final SurveyBundle survey = surveyManager.trailSurvey();
        if (survey == null) {
            return;
        }

        // The request is cancelled before the SurveyActivity check, so on that screen it is used
        // up without a dialog.
        SurveyBundleManager.Companion.cancelScheduledSurveyRequest(this);

        if (this instanceof SurveyActivity) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("SurveyTrailCompletedTitle"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("SurveyTrailCompletedMessage"))
                .setPositiveButton(
                        Localiser.INSTANCE.stringForIdentifier("SurveyTrailCompletedPositiveButton"),
                        (dialog, which) -> {
                            Intent intent = new Intent(this, SurveyActivity.class);
                            intent.putExtra("SURVEY_ID", survey.getBundleId());
                            intent.putExtra("RELATED_ITEMS", schedulesId);
                            startActivity(intent);
                        }
                )
                .setNeutralButton(
                        Localiser.INSTANCE.stringForIdentifier("SurveyTrailCompletedNeutralButton"),
                        (dialog, which) -> {
                        })
                .show();
    }

    /**
     * Colours the toolbar back arrow; returns quietly if there is no action bar or the drawable is
     * missing.
     */
    protected void tintUpArrow() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        Drawable upArrow;
        try {
            upArrow = getDrawable(R.drawable.abc_ic_ab_back_material);
        } catch (Resources.NotFoundException ex) {
            return;
        }

        int color;
        // A non-zero colour from BaseFragmentActivity overrides the theme; 0 means no override.
        if (this instanceof BaseFragmentActivity && ((BaseFragmentActivity)this).overrideUpArrowColor() != 0) {
            color = ((BaseFragmentActivity)this).overrideUpArrowColor();
        } else {
            color = Theme.getInstance().getColor("general.ui_nav_button_tint_color");
        }
        // SRC_ATOP keeps the arrow's shape and alpha while replacing its colour.
        upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Calls super first so the menu is fully prepared before its icons are tinted.
        boolean result = super.onPrepareOptionsMenu(menu);

        int color = Theme.getInstance().getColor("general.ui_nav_button_tint_color");

        MenuTintUtils.tintAllIcons(menu, color);

        return result;
    }

    /**
     * Only reads when the id key exists, so the "-1" default is never actually used; a restored
     * place older than the timeout is dropped from memory, though its prefs remain until the next
     * update.
     */
    public void restoreSavedBeaconState() {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);
        if (sharedPreferences.contains(PREF_CLOSEST_BEACON_PLACE_ID)) {
            mClosestBeaconPlace = LanbeTroBundleManager.getBundle(
                    this,
                    sharedPreferences.getString(PREF_CLOSEST_BEACON_PLACE_ID, "-1"),
                    "PageBundles", "place", PageBundle.class);
            mClosestBeaconPlaceLastUpdated = sharedPreferences.getLong(PREF_CLOSEST_BEACON_LAST_UPDATED, (long)0);

            if (shouldTimeoutBeaconPlace()) {
                mClosestBeaconPlace = null;
            }
        }
    }

    @Override
    public void onLocationHelperConnected() {
        startBeaconFinder();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The helper handles the result first, then other components listening for
        // BROADCAST_PERMISSION_CHANGED are told to re-check.
        mLocationHelper.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PERMISSION_CHANGED));
    }

    /**
     * With closest_place_use_beacons only, the result is the beacon place or null; with the
     * if-available flag, a missing beacon place falls back to GPS; with neither flag, GPS alone
     * decides.
     */
    public PageBundle getClosestPlace() {

        PageBundle place = null;

        if (Theme.getInstance().getBoolean("menu.closest_place_use_beacons") || Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) {

            place = getClosestPlaceFromBeacon();

            // If using beacons if available and one didn't exist, fallback to using location
            if (place == null && Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) {
                place = getClosestPlaceFromLocation();
            }
        } else {
            place = getClosestPlaceFromLocation();
        }

        return place;
    }

    /**
     * True as soon as any place has no beacon id, meaning it can be reached through location
     * alerting.
     */
    public boolean isGpsPlacesAvailable() {
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);

        for (PageBundle place : places) {
            if (place.getBeaconId() == null) {
                // We've got a place that is available via location alerting mode
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the place held by this activity; otherwise asks BeaconManager for its current place
     * id and loads that bundle, or returns null.
     */
    private PageBundle getClosestPlaceFromBeacon() {

        if (getClosestBeaconPlace() == null) {
            String currentPlaceId = BeaconManager.INSTANCE.getCurrentPlaceId();
            if (currentPlaceId != null) {
                return LanbeTroBundleManager.getBundle(this, currentPlaceId, "PageBundles", "place", PageBundle.class);
            } else {
                return null;
            }
        } else {
            return getClosestBeaconPlace();
        }
    }

    /**
     * Linear scan for the smallest distance to the helper's last known location, skipping pin-only
     * places; ties keep the earlier place, and null is returned if no place qualifies.
     */
    private PageBundle getClosestPlaceFromLocation() {
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);

        Location userLocation = mLocationHelper.getLastKnownLocation();

        PageBundle closestPlace = null;
        for (PageBundle place : places) {
            if (place.isPinOnly()) {
                continue;
            }

            if (closestPlace == null || place.getDistance(userLocation) < closestPlace.getDistance(userLocation)) {
                closestPlace = place;
            }
        }
        return closestPlace;
    }

    public void configureStatusBar() {
        // Reads the same theme colour used for the toolbar background in setupToolbar.
        int statusBarColour = Theme.getInstance().getColor("general.ui_nav_background_color");

        Window window = getWindow();
        // let the window draw the status bar background so its colour can be set
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColour);
    }

    public void setupToolbar(Toolbar toolbar) {
        Theme theme = Theme.getInstance();
        // Applies the theme's nav background and font colours to a toolbar supplied by the
        // subclass.
        theme.applyColorToView("general.ui_nav_background_color", toolbar);
        toolbar.setTitleTextColor(theme.getColor("general.ui_nav_font_color"));
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTextAppearance);
    }

    /**
     * Shows a "you are near" dialog for a place found by the location service, unless a subclass's
     * handlePlaceFound returns false.
     */
    private final BroadcastReceiver placeFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!handlePlaceFound()) {
                return;
            }

            String title = Theme.getInstance().getString("modules.location_alerts.notification_title");
            // Fills the %s in the localised text with the place name, e.g. "You are near %s"
            // becomes "You are near Castle" when PLACE_NAME is "Castle".
            String message = Localiser.INSTANCE.stringForIdentifier("LocationYouAreNear").replace("%s", intent.getStringExtra("PLACE_NAME"));
            final String placeId = intent.getStringExtra("PLACE_ID");

            // No dialog when the place has audio, a trail is active and the theme enables check-in
            // autoplay audio.
            if (PlaceHelper.INSTANCE.isPlaceContainsAudio(BaseActivity.this, placeId) && new TrailCompletionManager(BaseActivity.this).activeTrail() != null && Theme.getInstance().getBoolean("modules.trails.checkin_autoplay_audio")) {
                return;
            }

            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A place on the active trail opens the map at its waypoint unless the
                            // theme sets waypoints to open their places; everything else opens the
                            // place page.
                            if (new TrailCompletionManager(BaseActivity.this).placeIDLinkedToActiveTrail(placeId) && !Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
                                showMapWithWaypointFromLocationTrigger(placeId);
                            } else {
                                showPlaceFromLocationTrigger(placeId);
                            }
                        }
                    })
                    .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                    .show();
        }
    };

    /**
     * Hook for subclasses; returning false suppresses the place-found dialog.
     */
    public boolean handlePlaceFound() {
        return true;
    }

    /**
     * Shows the body of a message delivered through LanbeTroMessagingService and, on View, opens
     * its URL inside the app.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(intent.getStringExtra("BODY"))
                    .setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The URL is adjusted by fixUpNotificationUrl and turned into an
                                // intent; any exception on the way, such as a malformed URI, ends
                                // the click without navigating or logging the analytics event.
                                String url = IntentBuilderKt.fixUpNotificationUrl(intent.getStringExtra("URL"));

                                Intent urlIntent = IntentBuilderKt.buildIntentFromUrl(BaseActivity.this, new URI(url), null);

                                startActivity(urlIntent);

                                AnalyticsManager.INSTANCE.event(new AnalyticsEvent("NotificationViewed", url, null));
                            } catch (Exception e) {

                            }
                        }
                    })
                    .setNeutralButton(getString("BaseCancel"), null)
                    .show();
        }
    };

    /**
     * Opens the place page for the given id through PageActivity's page-id extra.
     */
    public void showPlaceFromLocationTrigger(String placeID) {
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", placeID);

        startActivity(intent);
    }

    /**
     * Opens the online map showing only the active trail's route, centred on the waypoint index of
     * the given place.
     */
    public void showMapWithWaypointFromLocationTrigger(String placeID) {
        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(this);

        Intent intent = new Intent(this, OnlineMapActivity.class);
        intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailCompletionManager.activeTrail());
        intent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true);
        intent.putExtra("SHOW_WAYPOINT_EXTRA", trailCompletionManager.indexOfWaypointOfPlaceOnActiveTrail(placeID));
        startActivity(intent);
    }

    /**
     * Asks the helper each time, unlike mLastLocation, which only changes when locationUpdated is
     * called.
     */
    public Location getLastLocation() {
        return mLocationHelper.getLastKnownLocation();
    }

    /**
     * Hook; subclasses return false to keep onResume from connecting the location helper.
     */
    public boolean isLocationManagerEnabled() {
        return true;
    }

    @Override
    public boolean locationUpdated(Location location) {
        // Keeps the newest fix for subclasses to read.
        mLastLocation = location;

        return true;
    }

    /**
     * For each place with a beacon id, adds the first configured beacon whose internal id matches;
     * places with no matching beacon are skipped, and two places sharing one beacon add it twice.
     */
    @NonNull
    public List<Beacon> getBeaconsToFind() {
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
        List<Beacon> beaconsToFind = new ArrayList<Beacon>();
        for (PageBundle place : places) {
            if (place.getBeaconId() != null) {
                for (Beacon beacon : BeaconManager.INSTANCE.getConfiguration().getBeacons()) {
                    if (beacon.getInternalID().equals(place.getBeaconId())) {
                        beaconsToFind.add(beacon);
                        break;
                    }
                }
            }
        }

        return beaconsToFind;
    }

    /**
     * Does nothing unless the beacons module is enabled in the theme.
     */
    public void startBeaconFinder() {
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            startBeaconFinder(getBeaconsToFind());
        }
    }

    /**
     * Any running finder is stopped first, so at most one scans; a null or empty list leaves none
     * running.
     */
    public void startBeaconFinder(List<Beacon> list) {
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
            mBeaconFinder = null;
        }

        if (list != null && list.size() > 0) {
            mBeaconFinder = new BeaconFinder(this, list);

            // Bridges the Kotlin callback; returning null satisfies the Unit return type from
            // Java.
            mBeaconFinder.start(new Function2<Beacon, Boolean, Unit>() {

                @Override
                public Unit invoke(Beacon beacon, Boolean inRange) {
                    onBeaconFound(beacon, inRange);

                    return null;
                }
            });
        }
    }

    public void stopBeaconFinder() {
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
            mBeaconFinder = null;
        }
    }

    /**
     * Maps a sighted beacon to the first place whose beacon id matches and refreshes the
     * timestamp. A null or unlinked beacon keeps the old place until it times out. Changes are
     * then reported: none to A, A to B, or A to none each call closestBeaconPlaceUpdated; seeing A
     * again refreshes the in-memory time but writes nothing.
     */
    public void onBeaconFound(Beacon beacon, boolean inRange) {
        PageBundle lastBeaconPlace = mClosestBeaconPlace;

        boolean placeFound = false;
        if (beacon != null) {
            ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
            for (PageBundle place : places) {
                if (place.getBeaconId() != null && place.getBeaconId().equals(beacon.getInternalID())) {
                    mClosestBeaconPlace = place;
                    mClosestBeaconPlaceLastUpdated = System.currentTimeMillis();
                    placeFound = true;
                    break;
                }
            }
        }

        if (!placeFound) {
            if (mClosestBeaconPlace != null && shouldTimeoutBeaconPlace()) {
                mClosestBeaconPlace = null;
            }
        }

        if ((lastBeaconPlace == null && mClosestBeaconPlace != null) ||
            (lastBeaconPlace != null && mClosestBeaconPlace != null && !lastBeaconPlace.getBundleId().equals(mClosestBeaconPlace.getBundleId()))) {
            closestBeaconPlaceUpdated(mClosestBeaconPlace);
        } else if (lastBeaconPlace != null && mClosestBeaconPlace == null) {
            closestBeaconPlaceUpdated(null);
        }
    }

    /**
     * Default timeout is one hour, 3600000 ms; the theme value is in seconds times 1000, so 300
     * gives 300000 ms, five minutes. Only a gap strictly greater than the limit counts.
     */
    private boolean shouldTimeoutBeaconPlace() {
        if (mClosestBeaconPlace == null) {
            return false;
        }

        int ms = 60 * 60 * 1000;
        if (Theme.getInstance().has("modules.beacons.place_timeout")) {
            ms = Theme.getInstance().getInt("modules.beacons.place_timeout") * 1000;
        }

        if (System.currentTimeMillis() - mClosestBeaconPlaceLastUpdated > ms) {
            return true;
        }

        return false;
    }

    /**
     * Null removes both keys; otherwise the bundle id and the current time are written. apply()
     * saves in the background.
     */
    public void closestBeaconPlaceUpdated(PageBundle place) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);
        if (place == null) {
            sharedPreferences.edit().remove(PREF_CLOSEST_BEACON_PLACE_ID).remove(PREF_CLOSEST_BEACON_LAST_UPDATED).apply();
        } else {
            sharedPreferences.edit()
                    .putString(PREF_CLOSEST_BEACON_PLACE_ID, place.getBundleId())
                    .putLong(PREF_CLOSEST_BEACON_LAST_UPDATED, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * An overload taking a string identifier, separate from Context.getString(int); it looks the
     * text up through Localiser.
     */
    public String getString(String id) {
        return Localiser.INSTANCE.stringForIdentifier(id);
    }

    public PageBundle getClosestBeaconPlace() {
        return mClosestBeaconPlace;
    }

    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    @Override
    public void userDeniedAccessToLocation() {
        // The denial dialog is shown only once: the flag is saved before the dialog appears, so
        // dismissing it still counts.
        AppPreferences preferences = new AppPreferences(this);

        if (preferences.isLocationDeniedAlertShown()) {
            return;
        }
        preferences.setLocationDeniedAlertShown(true);

        new AlertDialog.Builder(this)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("location_denied_title"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("location_denied_message"))
                .setPositiveButton(
                        Localiser.INSTANCE.stringForIdentifier("location_denied_show_settings"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system details page for this app's package so location
                                // permission can be granted there.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                )
                .setNegativeButton(
                        Localiser.INSTANCE.stringForIdentifier("BaseCancel"),
                        null
                )
                .show();
    }

    /**
     * On connect the location request is renewed before the service is stored; on disconnect it is
     * cleared, so the next onResume binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            LocationService ls = binder.getService();
            ls.renewLocationRequest();
            locationService = ls;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };
    /**
     * Action sent by onRequestPermissionsResult for other components to re-check permissions.
     */
    public static final String BROADCAST_PERMISSION_CHANGED = "BROADCAST_PERMISSION_CHANGED";
    /**
     * Null until onServiceConnected runs; onResume and onDestroy test it to choose between
     * binding, renewing and unbinding.
     */
    private LocationService locationService;
}
