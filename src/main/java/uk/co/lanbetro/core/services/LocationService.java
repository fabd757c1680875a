/*
 * Runs a foreground location service that turns position fixes into place alerts. The service is
 * its own LocationHelper delegate, so each fix arrives in locationUpdated. Every fix first goes to
 * the optional heatmap and nature-friend modules and to trail distance tracking. A fix that beats
 * the last accepted one is then matched against the place bundles reloaded on each start command,
 * and every nearby place goes through placeEntered. placeEntered applies theme flags, records the
 * visit, runs any auto check-in and decides whether to notify. Beacon broadcasts reach the same
 * placeEntered path by matching a place's beacon id, and both paths share mPlaces, mLastKnown and
 * mLocationHelper.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.AutoCheckInResult;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.ContentItem;
import uk.co.lanbetro.core.model.ContentType;
import uk.co.lanbetro.core.model.HeatmapManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.model.TrailHelper;
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsDatabase;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Bound clients reach this instance through LocalBinder, and started clients control it with the
 * stop and GPS extras read in onStartCommand.
 */
public class LocationService extends Service implements LocationHelper.LocationHelperDelegate {

    private static final String TAG = LocationService.class.getName();
    /**
     * Local broadcast action sent after each accepted fix, carrying latitude and longitude as
     * doubles under the two extras below; the class-name prefix keeps the action distinct from
     * other apps' actions.
     */
    public static final String LOCATION_UPDATE_EVENT =
            LocationService.class.getName() + ".LOCATION_UPDATE_EVENT";
    public static final String LOCATION_UPDATE_LATITUDE_EXTRA =
            LocationService.class.getName() + ".latitude";
    public static final String LOCATION_UPDATE_LONGITUDE_EXTRA =
            LocationService.class.getName() + ".longitude";
    public static final String TRAIL_STARTED_EVENT =
            LocationService.class.getName() + ".trailStarted";
    /**
     * Sent by createNotification with the place title and bundle id, and only when the place page
     * isn't disabled.
     */
    public static final String INTENT_PLACE_FOUND = "PLACE_FOUND";
    public static final String EXTRA_PLACE_NAME = "PLACE_NAME";
    public static final String EXTRA_PLACE_ID = "PLACE_ID";
    /**
     * The service both listens for this action and sends it from placeEntered without a beacon
     * extra, and the receiver ignores intents with no beacon id, so its own broadcast doesn't
     * re-enter a place.
     */
    public static final String BROADCAST_PLACE_ENTERED = "BROADCAST_PLACE_ENTERED";
    public static final String EXTRA_BEACON_ID = "BEACON_ID";
    private static final int NOTIFY_ID = 1;
    /**
     * Provider name given to Location objects built from place coordinates, used only so
     * distanceTo can measure against a fix.
     */
    private static final String FAKE_LOCATION_PROVIDER = "geocoded";
    /**
     * When true, onStartCommand pauses the helper and stops the service instead of starting it.
     */
    public static final String EXTRA_STOP_SERVICE = "EXTRA_STARTED_FROM_NOTIFICATION";
    /**
     * Read only in the stop branch, where it switches off the check-alert-at-places preference.
     */
    public static final String EXTRA_DISABLE_GPS = "EXTRA_DISABLE_GPS";
    /**
     * Id of the ongoing notification passed to startForeground.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;
    /**
     * Replaced wholesale on each start command; while it is still null, both fixes and beacons
     * skip place matching.
     */
    private List<PageBundle> mPlaces;
    private LocationHelper mLocationHelper;
    /**
     * Set at the end of a full start; together with the null check on the helper, it stops later
     * start commands from building a second helper.
     */
    private boolean mInitialised;
    /**
     * Baseline for isBetterLocation, updated only when a fix passes that check.
     */
    private Location mLastKnown;
    private NotificationManager mNotificationManager;
    private CheckInManager mCheckInManager;
    /**
     * Stays null unless the heatmap module is enabled in the theme, and every use checks for null.
     */
    private HeatmapManager mHeatmapManager;
    /**
     * Stays null unless the friends module is enabled in the theme.
     */
    private NatureFriendsDatabase mNatureFriendsDatabase;
    /**
     * Registered in onCreate and unregistered in onDestroy, so beacon ids are only handled while
     * the service exists.
     */
    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            @Nullable String beaconId = intent.getStringExtra(EXTRA_BEACON_ID);
            if (beaconId != null) {
                beaconTriggered(beaconId);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Creating location service");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCheckInManager = new CheckInManager(this);

        // The theme flags are read once per service instance, so toggling a module takes effect
        // only after the service is recreated.
        if (Theme.getInstance().getBoolean("modules.heatmap.enabled")) {
            mHeatmapManager = new HeatmapManager(this);
        }
        if (Theme.getInstance().getBoolean("modules.friends.enabled")) {
            mNatureFriendsDatabase = new NatureFriendsDatabase(this);
        }

        // Listen for beacon triggers
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBeaconReceiver,
                new IntentFilter(BROADCAST_PLACE_ENTERED));
    }

    /**
     * Lifecycle methods
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding no state of its own; getService hands back this same
        // service.
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopping LocationService (onDestroy)");
        // The helper is still null if the service is destroyed before any start command created
        // it.
        if (mLocationHelper != null) {
            mLocationHelper.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so both flags are
        // false and the restart takes the normal start path.
        boolean stopService = intent != null && intent.getBooleanExtra(EXTRA_STOP_SERVICE, false);
        boolean disableGps = intent != null
                && intent.getBooleanExtra(EXTRA_DISABLE_GPS, false);

        // Requires at least one of fine or coarse location permission; without either, the service
        // neither goes foreground nor starts updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return START_NOT_STICKY;
        }

        if (stopService) {
            Log.d(TAG, "Being asked to stop location service");

            if (mLocationHelper != null) {
                mLocationHelper.pause();
            }
            stopSelf();
            // The int overload of stopForeground exists only from API 24, so older devices skip
            // this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }

            // If GPS disable is requested (i.e. user has selected GPS off)
            if (disableGps) {
                Log.d(TAG, "Disabling GPS via location service onStartCommand");
                // Writing false here turns off place alerts, so the Stop action also disables
                // them.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean(getString(R.string.pref_check_alert_at_places), false).apply();
            }

            // Not sticky, so the system won't recreate the service after this stop.
            return START_NOT_STICKY;
        }

        // Start being a foreground service
        Log.d(TAG, "Starting location service");
        Notification notification = getNotification();
        // From API 31, starting a foreground service from the background throws
        // ForegroundServiceStartNotAllowedException; it is caught and logged, and initialisation
        // continues without foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(NOTIFY_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                Log.d(TAG, "Started foreground service");
            } catch (ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
                Log.e(TAG, "Couldn't start as foreground service");
            }
        } else {
            startForeground(NOTIFY_SERVICE_ID, notification);
            Log.d(TAG, "Started foreground service");
        }

        // Only initialise once
        if (!mInitialised || mLocationHelper == null) {
            Log.d(TAG, "Initialising location helper in location service");
            createLocationHelper();
        }

        // Refresh places
        refreshPlaces();

        // Start location request
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled")) {
            // With the location alerts module disabled, the helper is created but never connected
            // here, so locationUpdated isn't fed by this call.
            Log.d(TAG, "Connecting location helper");
            mLocationHelper.connect();
        }

        mInitialised = true;
        Log.d(TAG, "Location service initialised");
        // Sticky, so the system recreates the service after killing it and delivers a null intent,
        // handled above.
        return START_STICKY;
    }

    /**
     * The service serves as both the context and the delegate. The theme keys are optional, and
     * when a key is absent the helper keeps the interval it was constructed with.
     */
    private void createLocationHelper() {
        mLocationHelper = new LocationHelper(this, this);
        // Set up update interval
        Theme theme = Theme.getInstance();
        if (theme.has("modules.location_alerts.request_interval")) {
            mLocationHelper.setLocationRequestInterval(theme.getInt("modules.location_alerts.request_interval"));
        }
        if (theme.has("modules.location_alerts.request_fastest_interval")) {
            mLocationHelper.setLocationRequestInterval(theme.getInt("modules.location_alerts.request_fastest_interval"));
        }
    }

    /**
     * Intended for bound clients through LocalBinder. It does nothing until a start command has
     * created the helper, and it logs only when connect reports true.
     */
    public void renewLocationRequest() {
        if (mLocationHelper != null) {
            if (mLocationHelper.connect()) {
                Log.d(TAG, "New location request created");
            }
        }
    }

    /**
     * Creates notification to show in the status bar which allows the user to
     * stop the location service
     *
     * @return Notification
     */
    private Notification getNotification() {
        // Both extras are true, so tapping Stop runs the stop branch of onStartCommand and also
        // turns place alerts off.
        Intent stopIntent = new Intent(this, LocationService.class);
        stopIntent.putExtra(EXTRA_STOP_SERVICE, true);
        // We also want to turn GPS off if we're clicking the stop button
        stopIntent.putExtra(EXTRA_DISABLE_GPS, true);
        PendingIntent pending;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE replaces
        // FLAG_UPDATE_CURRENT there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Open the app but don't stop location service
        PendingIntent pendingShowUserLocation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingShowUserLocation = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingShowUserLocation = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id, so an empty string is enough.
        String channel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }

        // Show App opens MainActivity and leaves the service running, while Stop sends the stop
        // intent. Ongoing keeps the user from swiping it away, and the same localised text fills
        // both the collapsed and the expanded views.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceShowApp"), pendingShowUserLocation)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceStop"), pending)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification")
                ))
                .setContentText(Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification"))
                .setContentTitle(Theme.getInstance().getString("app_name"))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_location_service)
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Runs on every start command; re-creating a channel with an existing id doesn't change
        // the importance already set. VISIBILITY_PRIVATE hides the content on a secure lock
        // screen.
        String CHANNEL_ID = "location_service";

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Location Service",
                NotificationManager.IMPORTANCE_NONE
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);

        return CHANNEL_ID;
    }

    /**
     * Place methods
     */

    private void refreshPlaces() {
        Log.d(TAG, "Refreshing places for location service");
        // Loads every bundle of type place from PageBundles as PageBundle objects, replacing the
        // previous list.
        mPlaces = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
    }

    /**
     * Required by the delegate interface; connection needs no extra setup here.
     */
    @Override
    public void onLocationHelperConnected() {
        // Nothing to do here
    }

    /**
     * Required by the delegate interface; permission loss is already guarded in onStartCommand.
     */
    @Override
    public void userDeniedAccessToLocation() {
        // Nothing to do here
    }

    /**
     * Returns true when a nature friend is triggered or the place check reports an entry, and
     * false for rejected fixes. The heatmap and friends see every fix, including ones later
     * rejected as not better.
     */
    @Override
    public boolean locationUpdated(Location location) {
        // Update heatmap
        if (location != null && mHeatmapManager != null) {
            mHeatmapManager.locationUpdate(location.getLongitude(), location.getLatitude());
        }
        // Update friends if user is close to them
        if (location != null && mNatureFriendsDatabase != null) {
            boolean triggeredNatureFriend = mNatureFriendsDatabase.updateFriendsAtLocation(location);
            // Don't show any other alerts if we have a Nature Friend
            if (triggeredNatureFriend) {
                return true;
            }
        }
        TrailDistanceHelper.INSTANCE.locationUpdated(
                this,
                new LatLng(location.getLatitude(), location.getLongitude()),
                location.getAccuracy()
        );
        // A rejected fix leaves mLastKnown as it was and sends no broadcast, so the next fix is
        // compared with the same baseline.
        if (!LocationUtil.isBetterLocation(location, mLastKnown)) {
            return false;
        }

        boolean placeEntered = false;

        if (mPlaces != null) {
            // With beacons enabled, places that have a beacon id are skipped here and triggered
            // only through beaconTriggered. With beacons disabled, beacon places trigger by
            // distance like any other place.
            boolean onlyEnterBeacons = Theme.getInstance().getBoolean("modules.beacons.enabled");
            for (PageBundle place : mPlaces) {
                if (place.getBeaconId() != null && onlyEnterBeacons) {
                    // Places with a beacon are triggered by the beacon instead
                    continue;
                }
                // Pin-only places and places with triggering disabled never trigger by distance.
                if (place.isPinOnly() || place.disableTriggering) {
                    continue;
                }

                Location loc = new Location(FAKE_LOCATION_PROVIDER);
                loc.setLatitude(place.getLatitude());
                loc.setLongitude(place.getLongitude());

                // distanceTo returns metres and the comparison is strict. With a trigger radius of
                // 50, a fix 30 m from the place enters it, and one exactly 50 m away does not.
                if (location.distanceTo(loc) < place.getTriggerRadius()) {
                    placeEntered = placeEntered(place);
                }
            }
        }

        // The static copy on BaseApplication lets other code read the last accepted fix without
        // binding.
        mLastKnown = location;
        BaseApplication.mLastKnownLocation = location;
        Intent intent = new Intent(LOCATION_UPDATE_EVENT);
        intent.putExtra(LOCATION_UPDATE_LATITUDE_EXTRA, location.getLatitude());
        intent.putExtra(LOCATION_UPDATE_LONGITUDE_EXTRA, location.getLongitude());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return placeEntered;
    }

    /**
     * Returns false when the place is hidden, when active-trail-only mode suppresses it with no
     * trail active, or when place alerts are disabled. Otherwise it returns true, even if no
     * notification is shown.
     */
    private boolean placeEntered(PageBundle place) {

        Log.d("Found place nearby " + place.getTitle());

        // Is this place marked as hidden?
        if (place.hasBadge("_hidden")) {
            Log.d("Place has _hidden tag so ignoring");
            return false;
        }

        TrailHelper trailHelper = new TrailHelper(this);

        // These theme flags are read on every call, unlike the module flags in onCreate.
        boolean activeTrailOnly = Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only");
        boolean anyTrailIsActive = trailHelper.isAnyTrailActive();
        boolean notifyWhenNoTrailIsActive = Theme.getInstance().getBoolean("modules.location_alerts.place_notifications_when_no_trail");
        boolean checkInsEnabled = Theme.getInstance().getBoolean("modules.trails.auto_checkin");
        boolean disablePlaceAlerts = Theme.getInstance().getBoolean("modules.location_alerts.disable_place_alerts");
        boolean placeIsRelatedToActiveTrail = isPlaceRelatedToActiveTrail(this, place);

        // Example: with active-trail-only on, a trail active and the place unrelated, the method
        // returns true at once, without recording a visit, checking in or broadcasting.
        if (activeTrailOnly && anyTrailIsActive && !placeIsRelatedToActiveTrail) {
            // Don't display anything related to places not on current trail
            Log.d("Place is not related to current active trail or no trail is active");
            return true;
        } else if (activeTrailOnly && !anyTrailIsActive && !notifyWhenNoTrailIsActive) {
            Log.d("Notifications only for active trail, but no trail is active");
            return false;
        }

        // Read before the visit below is recorded, so it reflects earlier visits only.
        boolean placeVisitedToday = mCheckInManager.visitedToday(place);

        // Mark user as having been at this place
        mCheckInManager.trackUserVisitedPlace(place);

        AutoCheckInResult checkInResult = null;
        // With auto check-in off, checkInResult stays null and only the place-alert branches below
        // apply.
        if (checkInsEnabled) {
            Log.d("Auto check-in enabled");
            TrailCompletionManager manager = trailHelper.getTrailCompletionManager();
            checkInResult = manager.handleAutoCheckIn(this, place);
        }
        // Sent without a beacon extra; see the note on BROADCAST_PLACE_ENTERED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PLACE_ENTERED));

        // Checked in order: a check-in that made its own notification shows nothing more and
        // returns true, even when place alerts are disabled. Disabled alerts return false. A
        // check-in without a notification always notifies, even if the place was visited today. A
        // place on the trail, or visited today, stays silent. Any other place notifies.
        if (checkInResult != null && checkInResult.getCheckedIn() && checkInResult.getNotificationCreated()) {
            // The check-in was successful and has resulted in the creation of a notification
            // so we don't want to display another one
            Log.d(TAG, "Check-in notification so not creating place notification");
        } else if (disablePlaceAlerts) {
            Log.d(TAG, "Place alerts disabled");
            return false;
        } else if (checkInResult != null && checkInResult.getCheckedIn() && !checkInResult.getNotificationCreated()) {
            // Check-in was successful but didn't create a notification
            createNotification(place);
        } else if (trailHelper.isPlaceOnThisTrail(place) || placeVisitedToday) {
            if (placeVisitedToday) {
                Log.d(TAG, "Already visited this place today so ignoring");
            }
            // Place is on this trail or was already visited today, so do nothing
        } else {
            createNotification(place);
        }

        return true;
    }

    /**
     * Static, so it can be called without a service instance. A place counts as related if its
     * bundle id is among the active trail's place ids with linked waypoints, or if it shares any
     * badge group with the trail. For example, trail groups [birds] and place groups [birds,
     * trees] match on birds.
     */
    public static boolean isPlaceRelatedToActiveTrail(Context context, PageBundle place) {
        // Is there an active trail?
        TrailCompletionManager completionManager = new TrailCompletionManager(context);
        String activeTrailId = completionManager.activeTrail();
        if (activeTrailId == null) {
            return false;
        }

        // Yes, so lets examine further
        TrailBundle trail = LanbeTroBundleManager.getBundle(context, activeTrailId, "Trails", null,
                TrailBundle.class);
        // An active id that resolves to no trail bundle is treated as having no related places.
        if (trail == null) {
            // An active trail ID, but that trail doesn't exist?!
            return false;
        }

        // Is this place part of the current active trail walk?
        if (Arrays.asList(trail.getPlaceIdsWithLinkedWaypoints()).contains(place.getBundleId())) {
            return true;
        }

        // Does trail have a badge relevant to this place?
        List<String> placeBadges = Arrays.asList(place.getBadgeGroups());
        for (String trailBadge : trail.getBadgeGroups()) {
            if (placeBadges.contains(trailBadge)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Public, and also called by mBeaconReceiver. Only the first place in list order whose beacon
     * id equals the given id is entered. The result of placeEntered is discarded, and the
     * pin-only, trigger and better-fix checks of locationUpdated don't apply here.
     */
    public void beaconTriggered(@NonNull String beaconId) {
        Log.d("Beacon triggered in location service");
        if (mPlaces != null) {
            for (PageBundle place : mPlaces) {
                if (place.getBeaconId() == null) {
                    continue;
                }

                String placeId = place.getBeaconId();

                if (placeId != null && placeId.equals(beaconId)) {
                    placeEntered(place);
                    return;
                }
            }
        }
    }

    /**
     * Notification methods
     */

    private void createNotification(PageBundle place) {

        // We'll auto-play audio when user walks into a trail checkin that isn't
        // currently active. If checkin is active instead, rely on notification
        // buttons so that we don't have the delay of the app to be loaded before
        // the audio is started.
        boolean autoplayAudio = true;
        // Autoplay is turned off only when all of these hold: a trail is active, the
        // checkin_autoplay_audio theme flag is on, the place is linked to a waypoint of that
        // trail, and the place has at least one audio content item.
        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(this);
        String activeTrailId = trailCompletionManager.activeTrail();
        if (activeTrailId != null && Theme.getInstance().getBoolean("modules.trails.checkin_autoplay_audio")) {
            TrailBundle trailBundle = LanbeTroBundleManager.getBundle(this, activeTrailId, "Trails", null,
                    TrailBundle.class);
            // An index of -1 means the place isn't linked to any waypoint on the active trail.
            if (trailBundle != null && trailBundle.getWaypointIndexForLinkedPlace(place) != -1) {
                for (ContentItem contentItem : place.getContentItems()) {
                    if (contentItem.getType() == ContentType.AUDIO) {
                        autoplayAudio = false;
                        break;
                    }
                }
            }
        }

        // Only show a notification if the place page isn't disabled
        if (!place.disablePlacePage) {
            // Both the notification and the INTENT_PLACE_FOUND broadcast are skipped when the
            // place page is disabled, though the visit and check-in have already been recorded by
            // then.
            NotificationHelper.INSTANCE.showPlaceVisitedNotification(this, place, autoplayAudio);

            Intent intent = new Intent(INTENT_PLACE_FOUND);
            intent.putExtra(EXTRA_PLACE_NAME, place.getTitle());
            intent.putExtra(EXTRA_PLACE_ID, place.getBundleId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Hands back the service object itself, so it is usable only by clients bound within the same
     * process.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }
}
