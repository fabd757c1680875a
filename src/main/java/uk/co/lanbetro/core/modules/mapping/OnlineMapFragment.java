package uk.co.lanbetro.core.modules.mapping;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.alternativevision.gpx.beans.Waypoint;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.audio.AudioPlaybackRequest;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.cms.OptionalDownloads;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.map.MapPinDrawable;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.Bundles;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.QuizBundle;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.Section;
import uk.co.lanbetro.core.model.StoreTrailCheckinStatus;
import uk.co.lanbetro.core.model.TagHelper;
import uk.co.lanbetro.core.model.TagImageType;
import uk.co.lanbetro.core.model.TagManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.model.TrailHelper;
import uk.co.lanbetro.core.model.TrailTracks;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.audio.MapAudioPlayerFragment;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.quiz.QuizActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.survey.SurveyActivity;
import uk.co.lanbetro.core.modules.trails.PasswordProtectedTrail;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.services.TrailDistanceHelper;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.ColorUtils;

public class OnlineMapFragment extends BaseFragment implements MapToolbarListener, MapRotationListener, MapControllerListener, TrailMapBehaviourListener {

    /**
     * Child SupportMapFragment looked up in setupMap. Its view size feeds the bounds camera
     * updates, and onListShown and onMapShow hide and show it when the waypoint list is toggled.
     */
    private SupportMapFragment mMapView;
    /**
     * Stays null until onMapReady runs, so methods that can be reached earlier, such as
     * updateMarkers and setZoom, check it before use.
     */
    private GoogleMap mMap;

    private static final String TAG = OnlineMapFragment.class.getSimpleName();
    /**
     * Progress dialog shown while showWayPointInformation waits for the asynchronous check-in
     * availability result; it is dismissed in that callback.
     */
    private ProgressDialog mProgressDialog;

    private TrailBundle mRouteBundle;
    private PageBundle mSinglePlace;
    /**
     * Markers for places and for trail starts, filled by updateMarkers. Each marker's tag holds
     * its bundle id, which the click listener and updateCurrentPlaceBeacon compare against.
     */
    private List<Marker> mPlaceMarkers;
    private List<Marker> mRouteStartMarkers;
    /**
     * Online zoom limits, read from the theme in onMapReady. The offline pair below is only set
     * when both offline theme keys exist, otherwise it stays null and updateZoom does nothing.
     */
    private Float zoomMin;
    private Float zoomMax;
    private Float zoomOfflineMin;
    private Float zoomOfflineMax;
    /**
     * One of the MAP_TYPE_* strings. It stays null until onMapReady sets it from a satellite badge
     * or the map type argument, or until updateForSelectedMapStyle picks the first configured
     * type.
     */
    private String mCurrentMapType;
    /**
     * Handles to the offline layers. updateMapFromFilter resets them to null after mMap.clear()
     * has removed the layers, so that the next style update creates new ones.
     */
    private TileOverlay mOfflineTileOverlay;
    private MapBoxOfflineTileProvider mOfflineTileProvider;
    private List<GroundOverlay> mOfflineImageOverlays;
    /**
     * True while CopyOfflineTilesTask is copying the tiles file, so that repeated style or zoom
     * updates do not start a second copy.
     */
    private boolean mPreparingOfflineTiles;
    private List<PageBundle> mVisiblePlaces;
    private List<TrailBundle> mVisibleRouteStartingPoints;
    /**
     * Loads badge images into the callout dialogs built by showCallout.
     */
    private SDImageLoader mImageLoader = new SDImageLoader();
    private CheckInManager mCheckInManager;
    private boolean mShowOnlyRelatedPlacesForTrails;

    /**
     * Runs mExpiredRunnable on the main thread; cancelMapErrorRunnable removes it once the map has
     * loaded.
     */
    private final Handler mHandler = new Handler();
    /**
     * Makes populateMap run its body only once, even though both the load callback and the timeout
     * runnable call it.
     */
    private boolean mMapPopulated = false;
    /**
     * Posted 10 seconds after the map is requested when a network is reported, and cancelled when
     * tiles finish loading. If it fires, it warns about the connection and still populates the map
     * so that pins appear without tiles.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            // The fragment may have been detached or its activity closed during the 10 second
            // wait, and a dialog needs a live context.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection_body"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();

            populateMap();
        }
    };
    private MapToolbarController mMapToolbarController;
    /**
     * True until moveCameraOnFirstView has run once. The camera change listener uses it to make
     * the first camera fit, and the rotation helper is started only on that first fit.
     */
    private boolean mFirstView;
    /**
     * Current category filter. It is built by configureDefaultFilter or setupMap and replaced by
     * the filter dialog callbacks; configureVisibleMarkers and addAllRouteTracksToMap read it.
     */
    private MapFilter mMapFilter;

    /**
     * Draw order: tracks (999) sit under place and route start pins (1000), and waypoint markers
     * (1001) are drawn above both.
     */
    private static final int Z_INDEX_ROUTE_START = 1000;
    private static final int Z_INDEX_PLACES = 1000;
    private static final int Z_INDEX_WAYPOINTS = 1001;
    private static final int Z_INDEX_TRACK = 999;
    private static final int Z_INDEX_MY_LOCATION = 2000;
    /**
     * Tracks active trail, completed waypoints and places, and trail check-ins; it is created in
     * setupContentLayout.
     */
    private TrailCompletionManager mTrailCompletionManager;
    private TrailHelper mTrailHelper;
    private TrailMapBehaviour mTrailMapBehaviour;

    /**
     * Registered in onResume for the trail updated broadcast and unregistered in onPause. It
     * redraws waypoint icons so completed pins appear, then shows the completion dialog if the
     * shown trail is now complete.
     */
    private final BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWaypoints();

            // A new manager is built here from the current context instead of using
            // mTrailCompletionManager.
            TrailCompletionManager completionManager = new TrailCompletionManager(getContext());
            if (mRouteBundle != null && completionManager.isTrailCompleted(mRouteBundle.getBundleId())) {
                trailCompleted();
            }
        }
    };

    /**
     * Waypoint icons use an audio pin for the waypoint whose place is playing, so the icons are
     * redrawn whenever playback starts.
     */
    private final BroadcastReceiver mAudioStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWaypoints();
        }
    };
    /**
     * Makes the SHOW_TRAIL_COMPLETED_EXTRA dialog appear only once per fragment instance, even if
     * onMapReady runs again.
     */
    private boolean mTrailCompletedShown;
    /**
     * Bundle id of the place whose marker currently shows the beacon pin, or null when no place
     * does. It is kept by updateCurrentPlaceBeacon and drawableResourceIdForPlace.
     */
    private String mCurrentBeaconPlaceId;
    /**
     * Waypoint markers in the order addWayPoints added them. A marker's position in this list is
     * used as its waypoint index by the click listener and by updateWaypoints.
     */
    private List<Marker> mWaypointMarkers;
    private boolean mDisableWaypointNumber;
    private TextView mAccuracyHelper;
    /**
     * False until the first camera move; that move applies the full map style, and later moves
     * only re-check the offline zoom limits.
     */
    private boolean mInitialMapZoom;
    /**
     * Whether pin-only places are shown; it is toggled from the menu and read by
     * configureVisibleMarkers.
     */
    private boolean mMarkersVisible;
    /**
     * Theme switch, true by default: tapping a place whose place page is disabled plays its audio
     * instead of opening the page.
     */
    private boolean mTapPlayAudioIfPlacePageDisabled;
    /**
     * Whether regular places, trail starts and waypoints are shown; it is toggled from the menu
     * and read by configureVisibleMarkers and addWayPoints.
     */
    private boolean mPlacesWaypointsVisible;
    private ImageButton mCompassButton;
    private MapRotationHelper rotationHelper;
    /**
     * Created lazily the first time a route callout is tapped, then reused for later
     * authorisations.
     */
    private PasswordProtectedTrail mPasswordProtectedTrail;
    /**
     * Set from ONLY_SHOW_ROUTE_START_PINS_EXTRA. In this mode places come from the tag limited
     * list, route starts always come from the filter, and auto rotation is not started.
     */
    private boolean mShowOnlyTrailStartPoints;
    /**
     * Time in epoch milliseconds of the last pause trail prompt. It starts at 0, so the first
     * check in offerToPauseTrail passes.
     */
    private long mLastOfferedToPauseTrail;
    private ImageView mMapKey;
    /**
     * Hides the map key again after the first time it is shown automatically.
     */
    private final Handler mShowMapKeyHandler = new Handler();
    private MapTransparentDialog mMapDialog;
    private MapListController mMapListController;
    private Button mToggleMapButton;

    /**
     * Argument keys read through the BaseFragment getArgument helpers; callers put these extras on
     * the intent or bundle that opens the map.
     */
    public static final String ROUTE_BUNDLE_ID_EXTRA = "ROUTE_BUNDLE_ID_EXTRA";
    public static final String SHOW_ONLY_ROUTE_EXTRA = "SHOW_ONLY_ROUTE_EXTRA";
    public static final String SHOW_WAYPOINT_EXTRA = "SHOW_WAYPOINT_EXTRA";
    public static final String MAP_TYPE_EXTRA = "MAP_TYPE_EXTRA";
    public static final String LIMIT_TO_TAG_EXTRA = "LIMIT_TO_TAG_EXTRA";
    public static final String LIMIT_PLACES_TO_TAG_EXTRA = "LIMIT_TO_TAG_EXTRA";
    public static final String ONLY_AVAILABLE_TRAILS_EXTRA = "ONLY_AVAILABLE_TRAILS_EXTRA";
    public static final String ONLY_SHOW_ROUTE_START_PINS_EXTRA = "ONLY_SHOW_ROUTE_START_PINS_EXTRA";
    public static final String SHOW_ALL_TRAILS_EXTRA = "SHOW_ALL_TRAILS_EXTRA";
    public static final String ZOOM_POS_EXTRA = "MAP_POS_EXTRA";
    public static final String FILTER_EXTRA = "FILTER_EXTRA";
    public static final String TITLE_EXTRA = "TITLE_EXTRA";
    public static final String DEFAULT_FILTER_EXTRA = "DEFAULT_FILTER_EXTRA";
    public static final String PAGE_BUNDLE_IDS_EXTRA = "PAGE_BUNDLE_IDS_EXTRA";
    public static final String BOUNDING_BOX_EXTRA = "BOUNDING_BOX_EXTRA";
    public static final String SHOW_TRAIL_COMPLETED_EXTRA = "SHOW_TRAIL_COMPLETED_EXTRA";

    /**
     * Map type names as they appear in the theme list modules.map.map_types. Types starting with
     * "offline_tiles" keep the tile overlay, and every other type hides it.
     */
    private static final String MAP_TYPE_NORMAL = "normal";
    private static final String MAP_TYPE_SATELLITE = "satellite";
    private static final String MAP_TYPE_OFFLINE_TILES = "offline_tiles";
    private static final String MAP_TYPE_OFFLINE_OVERLAY = "offline_overlay";
    private static final String MAP_TYPE_OFFLINE_TILES_NORMAL = "offline_tiles_normal";
    private static final String MAP_TYPE_OFFLINE_TILES_SATELLITE = "offline_tiles_satellite";
    private static final String MAP_TYPE_OFFLINE_IMAGES_NORMAL = "offline_images_normal";
    private static final String MAP_TYPE_OFFLINE_IMAGES_SATELLITE = "offline_images_satellite";
    private static final int FILTER_INDEX_ROUTES = Integer.MAX_VALUE;
    /**
     * Loads the place named by the page id argument and caches it. On a single route view it
     * returns null without looking anything up, and a null lookup result is not cached, so it is
     * retried on each call.
     */
    private PageBundle getSinglePlace() {
        if (mSinglePlace != null) {
            return mSinglePlace;
        }

        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            // On single route view
            return null;
        }

        String bundleId = getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null);
        mSinglePlace = LanbeTroBundleManager.getBundle(getContext(), bundleId, "PageBundles", "place", PageBundle.class);

        return mSinglePlace;
    }

    /**
     * On a route view, places are shown in full only if the theme enables places on trails.
     * Otherwise only pin-only places are kept, and none at all while pin-only markers are hidden.
     */
    private List<PageBundle> placesForWhenShowingRoute() {
        List<PageBundle> placesOnRoute = getPlaces();
        List<PageBundle> modifiedPlaces = new ArrayList<>();

        // Only keep pin only places unless places are shown on trails
        if (!Theme.getInstance().getBoolean("modules.trails.show_places")) {
            if (mMarkersVisible) {
                for (PageBundle place : placesOnRoute) {
                    if (place.isPinOnly()) {
                        modifiedPlaces.add(place);
                    }
                }
            }
            return modifiedPlaces;
        }

        return placesOnRoute;
    }

    /**
     * Returns the places that carry at least one of the LIMIT_TO_TAG_EXTRA tags in their badge
     * groups, or an empty list when no tags were passed. The break stops a place with two matching
     * groups from being added twice.
     */
    private List<PageBundle> placesForWhenShowingAllRoutes() {
        List<String> allowedTags = getArgumentStringListOrNull(LIMIT_TO_TAG_EXTRA);
        if (allowedTags == null) {
            return new ArrayList<>();
        }

        Context context = getContext();
        if (context == null) {
            return new ArrayList<>();
        }

        List<PageBundle> allPlaces = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle.class);
        List<PageBundle> allowedPlaces = new ArrayList<>();
        for (PageBundle page : allPlaces) {
            String[] pageGroups = page.getBadgeGroups();
            for (String pageGroup : pageGroups) {
                if (allowedTags.contains(pageGroup)) {
                    allowedPlaces.add(page);
                    break;
                }
            }
        }
        return allowedPlaces;
    }

    /**
     * A trail takes precedence over a single place when both are set; with neither, there is no
     * related section.
     */
    @Override
    public String getRelatedSectionId() {
        TrailBundle trail = getRouteBundle();
        PageBundle place = getSinglePlace();
        if (trail != null) {
            return Section.Companion.relatedSection(trail);
        }

        if (place != null) {
            return place.getSection();
        }

        return null;
    }

    /**
     * Caches the trail named by ROUTE_BUNDLE_ID_EXTRA. While it is null, each call retries the
     * lookup.
     */
    private TrailBundle getRouteBundle() {
        if (mRouteBundle != null) {
            return mRouteBundle;
        }

        mRouteBundle = getWalkingRouteBundle();
        return mRouteBundle;
    }

    /**
     * Uses the active network info only, so it reports whether a connection is up and not whether
     * map tiles can actually be fetched.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Draws the full content once the map has tiles or has timed out. The order is: place and
     * start markers, then the route or all trail tracks, then the map style (which may add
     * overlays), then the blue location dot.
     */
    private void populateMap() {
        if (mMapPopulated) {
            return;
        }

        mMapPopulated = true;

        // Don't show route start pins on a route view
        updateMarkers(false, mRouteBundle == null, mRouteBundle != null, true, false);
        // A route is drawn in full here. onMapReady only used it to frame the camera.
        if (mRouteBundle != null) {
            addRoute(mRouteBundle, false);
        } else {
            // All trail tracks are shown in start-pin mode, or when the theme shows all trails and
            // no single place is open, unless the theme hides tracks on the all trails view.
            if ((getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false) || (Theme.getInstance().getBoolean("modules.map.map_show_all_trails") && mSinglePlace == null)) && !Theme.getInstance().getBoolean("modules.map.hide_tracks_on_all_trails")) {
                // Show all trail tracks only if in "show all"
                addAllRouteTracksToMap();
            }
        }

        updateForSelectedMapStyle();

        // Enabling the location layer without either permission throws a SecurityException, so it
        // is turned on only when one of them has been granted.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // To use the myLocation layer, one of these permissions must also be granted
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Pans to the last known location and keeps the current zoom. With no fix it shows an
     * explanation instead.
     */
    private void animateToMyLocation() {
        Location currentLocation = getLastLocation();
        if (currentLocation == null) {
            // can't locate us
            showLocateUserError();
            return;
        }
        double latitude = currentLocation.getLatitude();
        double longitude = currentLocation.getLongitude();

        mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    }

    private void showLocateUserError() {
        String whyCannotLocate = Localiser.INSTANCE.stringForIdentifier("MapCannotLocateYou");
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setMessage(whyCannotLocate)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null).show();
    }

    /**
     * Works out mVisiblePlaces and mVisibleRouteStartingPoints from the view mode, the filter and
     * the two menu toggles. updateMarkers and getBeaconsToFind read these lists afterwards.
     */
    @SuppressWarnings("WeakerAccess")
    private void configureVisibleMarkers() {
        // A single route view only sets places here; the route start list keeps whatever value it
        // already had.
        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            mVisiblePlaces = placesForWhenShowingRoute();
        } else {
            PageBundle singlePlace = getSinglePlace();
            boolean showOnlineRouteStartPins = false;
            boolean addPinOnlyPlaces = false;
            if (singlePlace == null) {
                // In start-pin mode places come from the tag limited list, further narrowed by the
                // filter.
                if (mShowOnlyTrailStartPoints) {
                    mVisiblePlaces = mMapFilter.matchingPlaces(getContext(), placesForWhenShowingAllRoutes());
                } else {
                    // With no tag filter, every place is shown along with the route starts. With a
                    // filter that excludes trails, only matching places are shown and route starts
                    // are hidden.
                    if (mMapFilter.getTagIds() == null) {
                        showOnlineRouteStartPins = true;
                        mVisiblePlaces = getPlaces();
                    } else {
                        if (!mMapFilter.getIncludeTrails()) {
                            mVisiblePlaces = mMapFilter.matchingPlaces(getContext(), null);
                            // Filtered lists may leave out pin-only places, so this asks for them
                            // to be added back further down.
                            addPinOnlyPlaces = true;
                        } else {
                            showOnlineRouteStartPins = true;
                            if (mMapFilter.getIncludePlaces()) {
                                mVisiblePlaces = mMapFilter.matchingPlaces(getContext(), null);
                                addPinOnlyPlaces = true;
                            } else {
                                mVisiblePlaces = new ArrayList<>();
                            }
                        }
                    }
                }

                boolean thisShowOnlyTrailStartPoints = mShowOnlyTrailStartPoints;
                // Route starts come from the filter in start-pin mode, or when trails are allowed
                // by the branch above and the theme enables start pins; otherwise none are shown.
                if (thisShowOnlyTrailStartPoints || (showOnlineRouteStartPins && Theme.getInstance().getBoolean("modules.map.show_route_start_pins"))) {
                    mVisibleRouteStartingPoints = mMapFilter.matchingRoutes(getContext());
                } else {
                    mVisibleRouteStartingPoints = new ArrayList<>();
                }
            } else {
                // Single place
                mVisiblePlaces = new ArrayList<>();
                // Adds the cached place; getSinglePlace has just filled mSinglePlace, so this is
                // the same object.
                mVisiblePlaces.add(mSinglePlace);
                mVisibleRouteStartingPoints = new ArrayList<>();
                addPinOnlyPlaces = true;
            }

            // Local setting to sort out marker (pin only)/point (place) check box
            if (!mPlacesWaypointsVisible) {
                mVisiblePlaces.clear();
                mVisibleRouteStartingPoints.clear();
                if (mMarkersVisible) {
                    addPinOnlyPlaces = true;
                }
            }

            // Example: with markers visible and a filter on, the matching places plus every
            // pin-only place are shown. With markers hidden, all pin-only places are removed from
            // whatever list was built.
            if (mMarkersVisible && addPinOnlyPlaces) {
                // Add any pinonly points
                for (PageBundle place : getPlaces()) {
                    // This loop adds to the list without removing duplicates, so a pin-only place
                    // that already matched appears twice.
                    if (place.isPinOnly()) {
                        mVisiblePlaces.add(place);
                    }
                }
            } else if (!mMarkersVisible) {
                // Hide any pinonly points
                List<PageBundle> places = new ArrayList<>();
                for (PageBundle place : mVisiblePlaces) {
                    if (place.isPinOnly()) {
                        continue;
                    }

                    places.add(place);
                }

                mVisiblePlaces = places;
            }
        }

        // Requires the hosting activity to be a BaseActivity. The beacon finder is started once
        // the visible places are known, because getBeaconsToFind builds its list from them.
        BaseActivity activity = (BaseActivity)getActivity();
        activity.startBeaconFinder();
    }

    /**
     * Builds the initial filter: the default filter id becomes a one element tag list, or null for
     * no tag filter. Places are always included, and trails are included only when the theme shows
     * all trails or start pins.
     */
    private void configureDefaultFilter() {
        // Get configuration first used for deciding what filter options to show
        List<String> filters = null;
        String defaultFilterId = getArgumentString(DEFAULT_FILTER_EXTRA, null);
        if (defaultFilterId != null) {
            filters = new ArrayList<>();
            filters.add(defaultFilterId);
        }

        boolean includePlaces = true;
        boolean includeTrails = Theme.getInstance().getBoolean("modules.map.map_show_all_trails") || Theme.getInstance().getBoolean("modules.map.show_route_start_pins");
        mMapFilter = new MapFilter(filters, includePlaces, includeTrails);
    }

    /**
     * Cycles to the next configured map type and wraps at the end. Example: with [normal,
     * satellite], normal goes to satellite and satellite goes to normal. A type that is not in the
     * list gives index -1, which becomes 0, the first type.
     */
    private void toggleMapStyle() {
        if (mCurrentMapType == null) {
            return;
        }

        List<String> mapTypes = getConfiguredMapTypes();
        int intType = mapTypes.indexOf(mCurrentMapType);
        if (intType == mapTypes.size() - 1) {
            intType = 0;
        } else {
            intType++;
        }

        // Update
        mCurrentMapType = mapTypes.get(intType);
        updateForSelectedMapStyle();
    }

    /**
     * Maps each type string to a Google base map type and the matching offline layers.
     * "offline_tiles" uses no base map so only the offline tiles show, and the overlay and image
     * types show their ground overlays over satellite or normal.
     */
    private void setMapTypeFromString(String mapType) {
        switch (mCurrentMapType) {
            case MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                removeOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_TILES_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // true lets addOfflineTiles copy the tiles file from assets when it is missing.
                addOfflineTiles(true);
                removeOfflineOverlay();
                break;
            case MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                removeOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_TILES:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                addOfflineTiles(true);
                removeOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_TILES_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineTiles(true);
                removeOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_OVERLAY:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_IMAGES_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineImages();
                break;
            case MAP_TYPE_OFFLINE_IMAGES_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addOfflineImages();
                break;
            // Unknown type strings leave the base map type as it is and only hide the offline
            // image overlays.
            default:
                removeOfflineOverlay();
                break;
        }

        // Hides the tile overlay for every type not in the offline tiles family: normal,
        // satellite, overlay and images.
        if (!mCurrentMapType.startsWith("offline_tiles")) {
            removeOfflineTiles();
        }
    }

    /**
     * Falls back to the first configured map type when none is selected, then applies the type and
     * the zoom limits that belong to it.
     */
    private void updateForSelectedMapStyle() {
        // Update the map
        List<String> mapTypes = getConfiguredMapTypes();
        if (mCurrentMapType == null) {
            mCurrentMapType = mapTypes.get(0);
        }

        setMapTypeFromString(mCurrentMapType);
        updateZoom();
    }

    /**
     * Only acts once both online limits and the offline maximum are known, the map is ready and a
     * tile overlay exists. Outside pure offline tiles mode it simply applies the online limits.
     */
    private void updateZoom() {
        if (zoomMin == null || zoomMax == null || zoomOfflineMax == null || mMap == null || mOfflineTileOverlay == null) {
            return;
        }

        float zoom = mMap.getCameraPosition().zoom;
        if (mCurrentMapType.equals(MAP_TYPE_OFFLINE_TILES)) {
            // The 0.01 tolerance treats a zoom within a hundredth of the offline maximum as
            // reaching it. Example: with an offline maximum of 16, a zoom of 15.995 switches to
            // the online normal map with online limits and a toast.
            if ((Math.abs(zoom - zoomOfflineMax) <= 0.01 || zoom > zoomOfflineMax) && mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                removeOfflineTiles();
                setZoom(zoomMin, zoomMax);
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, Localiser.INSTANCE.stringForIdentifier("MapOfflineNotAvailable"), Toast.LENGTH_SHORT).show();
                }
            } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL && zoomOfflineMax - zoom > 0.01) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setZoom(zoomOfflineMin, zoomOfflineMax);
                // false here means a missing tiles file produces an error dialog instead of
                // starting a copy.
                addOfflineTiles(false);
            }
        } else {
            setZoom(zoomMin, zoomMax);
        }
    }

    /**
     * Does nothing if either limit is null or the map is not ready, so an unconfigured offline
     * range never clears the existing limits.
     */
    private void setZoom(Float min, Float max) {
        if (min == null || max == null || mMap == null) {
            return;
        }

        mMap.setMinZoomPreference(min);
        mMap.setMaxZoomPreference(max);
    }

    /**
     * When no tile overlay exists yet, it either builds one from the tiles file in app storage or,
     * if the file is missing, copies it from assets (printErrorAfterCopying true) or shows an
     * error (false). After copying, the task calls back with false, so a failed copy ends in the
     * error dialog and not in another copy. An existing overlay is simply shown again.
     */
    private void addOfflineTiles(boolean printErrorAfterCopying) {
        if (mPreparingOfflineTiles) {
            return;
        }

        if (mOfflineTileOverlay == null) {
            String tilesName = Theme.getInstance().getString("modules.map.offline_tiles");
            // The file name comes from the theme and doubles as the asset name that
            // CopyOfflineTilesTask copies from.
            File target = new File(StorageManager.INSTANCE.getDir(getContext()), tilesName);
            if (!target.exists()) {
                if (printErrorAfterCopying) {
                    mPreparingOfflineTiles = true;
                    new CopyOfflineTilesTask(tilesName).execute(target);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Localiser.INSTANCE.stringForIdentifier("offline_map_preparation_error"))
                            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                            .show();
                }
            } else {
                TileOverlayOptions options = new TileOverlayOptions();
                try {
                    MapBoxOfflineTileProvider provider = new MapBoxOfflineTileProvider(getContext(), target);
                    // CanvasTileProvider wraps the MBTiles provider before the overlay is added.
                    options.tileProvider(new CanvasTileProvider(provider));
                    mOfflineTileOverlay = mMap.addTileOverlay(options);
                    // A previous provider still exists when the overlay handle was reset by
                    // updateMapFromFilter, so it is closed before the new one replaces it.
                    if (mOfflineTileProvider != null) {
                        mOfflineTileProvider.close();
                    }
                    mOfflineTileProvider = provider;

                    if (Theme.getInstance().getBoolean("modules.map.map_key")) {
                        showMapKeyFirstTimeIfNeeded();
                    }
                } catch (SQLiteDatabaseCorruptException e) {
                    target.delete();
                }

            }
        } else {
            mOfflineTileOverlay.setVisible(true);
        }
    }

    /**
     * Hides the overlay instead of removing it, so switching back to an offline type only has to
     * make it visible again.
     */
    private void removeOfflineTiles() {
        if (mOfflineTileOverlay != null) {
            mOfflineTileOverlay.setVisible(false);
        }
    }

    /**
     * Adds one ground overlay image from a drawable, bounded by theme southwest and northeast
     * [latitude, longitude] pairs. Later calls only show it again. It shares mOfflineImageOverlays
     * with the images mode.
     */
    private void addOfflineOverlay() {
        if (mOfflineImageOverlays == null) {
            String assetName = Theme.getInstance().getString("modules.map.offline_overlay_image");
            int resource = Theme.getInstance().getDrawableResourceFromFilename(getContext(), assetName);
            List<Double> southWest = Theme.getInstance().getList("modules.map.offline_overlay_southwest", Double.class);
            LatLng southwestLatLng = new LatLng(southWest.get(0), southWest.get(1));
            List<Double> northEast = Theme.getInstance().getList("modules.map.offline_overlay_northeast", Double.class);
            LatLng northeastLatLng = new LatLng(northEast.get(0), northEast.get(1));

            LatLngBounds bounds = new LatLngBounds(southwestLatLng, northeastLatLng);
            GroundOverlayOptions options = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(resource))
                    .positionFromBounds(bounds);
            mOfflineImageOverlays = new ArrayList<>();
            GroundOverlay overlay = mMap.addGroundOverlay(options);
            mOfflineImageOverlays.add(overlay);
        } else {
            mOfflineImageOverlays.get(0).setVisible(true);
        }
    }

    /**
     * Builds "name.extension" asset names from the theme, for example "map1" with "png" gives
     * "map1.png". The list field is set before the asynchronous chain starts, so calls made while
     * loading only show the overlays added so far.
     */
    private void addOfflineImages() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (mOfflineImageOverlays == null) {
            List<String> assetNames = new ArrayList<>();
            String extension = Theme.getInstance().getString("modules.map.offline_images_extension");
            List<String> basenames = Theme.getInstance().getList("modules.map.offline_images", String.class);
            for (String asset : basenames) {
                assetNames.add(String.format("%s.%s", asset, extension));
            }
            mOfflineImageOverlays = new ArrayList<>();
            new AddGroundOverlay(assetNames, mMap, mOfflineImageOverlays).execute();
        } else {
            for (GroundOverlay overlay : mOfflineImageOverlays) {
                overlay.setVisible(true);
            }
        }
    }

    /**
     * Hides every overlay added so far and keeps them for quick reuse.
     */
    private void removeOfflineOverlay() {
        if (mOfflineImageOverlays != null) {
            for (GroundOverlay overlay : mOfflineImageOverlays) {
                overlay.setVisible(false);
            }
        }
    }

    /**
     * Uses the theme's map_types list when the key exists, otherwise normal then satellite. The
     * first entry is the default style.
     */
    private List<String> getConfiguredMapTypes() {
        List<String> mapTypes;
        if (Theme.getInstance().getData("modules.map.map_types", false) == null) {
            // Default of normal and satellite map types
            mapTypes = new ArrayList<>();
            mapTypes.add(MAP_TYPE_NORMAL);
            mapTypes.add(MAP_TYPE_SATELLITE);
        } else {
            // Use configuration to determine type of map
            mapTypes = Theme.getInstance().getList("modules.map.map_types", String.class);
        }

        return mapTypes;
    }

    /**
     * Rebuilds the map after a filter change. mMap.clear() removes every marker, line and overlay,
     * so the overlay handles and marker lists that point at removed objects are reset before the
     * style and markers are added again.
     */
    private void updateMapFromFilter() {
        configureVisibleMarkers();
        mMap.clear();

        mOfflineImageOverlays = null;
        mOfflineTileOverlay = null;
        mRouteStartMarkers.clear();
        mPlaceMarkers.clear();

        updateForSelectedMapStyle();

        // Route starts are always included here, and place pins are faded when a route is shown.
        updateMarkers(false, true, mRouteBundle != null, true, false);

        boolean showOnlyRouteStartPins = getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false);
        // The condition groups as (show all trails and no single place) or start-pin mode, and in
        // both cases tracks must not be hidden by the theme.
        if ((Theme.getInstance().getBoolean("modules.map.map_show_all_trails") && (mSinglePlace == null) || showOnlyRouteStartPins) && !Theme.getInstance().getBoolean("modules.map.hide_tracks_on_all_trails")) {
            addAllRouteTracksToMap();
        }
    }

    /**
     * Builds the filter dialog. Its callback replaces mMapFilter and rebuilds the map. Tags come
     * from downloaded bundles when the updater is enabled, otherwise from the badge group names.
     * It returns null without a context, and callers call show() on the result directly.
     */
    private AlertDialog createCategoryChooser() {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        FilterDialogBuilder filterDialogBuilder = new FilterDialogBuilder();
        List<String> tags;
        AlertDialog chooserDialog;
        if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            tags = new Bundles(getContext()).tags();
        } else {
            tags = getBadgeGroupNames();
        }

        // When tag configuration exists, the dialog builder works from tags and gets the places
        // plus, in start-pin mode only, every trail; otherwise an empty trail list.
        if (Theme.getInstance().has("modules.tag.page")) {
            ArrayList<TrailBundle> routes = new ArrayList<>();
            if (getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false)) {
                routes = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);
            }

            chooserDialog = filterDialogBuilder.buildUsingTagManager(getActivity(), mMapFilter, getPlaces(), routes, (MapFilter mapFilter) -> {
                mMapFilter = mapFilter;
                updateMapFromFilter();

                return null;
            });
        } else {
            chooserDialog = filterDialogBuilder.build(getActivity(), mMapFilter, tags, Theme.getInstance().getBoolean("modules.map.map_show_all_trails") || Theme.getInstance().getBoolean("modules.map.show_route_start_pins"), new Function1<MapFilter, Unit>() {
                @Override
                public Unit invoke(MapFilter filter) {
                    mMapFilter = filter;
                    updateMapFromFilter();

                    return null;
                }
            });
        }

        return chooserDialog;
    }

    /**
     * Frames the first view: zooms on the one visible place, fits a route's bounding box, or lets
     * updateMarkers fit the route starts or places. The camera change listener calls it while
     * mFirstView is true, and resetMapZoom calls it with animation.
     */
    private void moveCameraOnFirstView(Boolean animation) {
        // If you have only one marker in your map, pass this marker
        CameraUpdate update = null;

        if (mVisiblePlaces != null && mVisiblePlaces.size() == 1) {
            update = cameraUpdateForSinglePlace();
        } else {
            if (mRouteBundle != null) {
                double[] boundingBox = new double[4];
                mRouteBundle.getBoundingBoxForRoute(boundingBox);
                // The bounding box array is read as southwest latitude and longitude at 0 and 1,
                // then northeast latitude and longitude at 2 and 3.
                update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(boundingBox[0], boundingBox[1]), new LatLng(boundingBox[2], boundingBox[3])), calculateLatLngBoundsPadding());
            } else {
                if (mVisibleRouteStartingPoints != null && mVisibleRouteStartingPoints.size() > 0) {
                    // Start pins take precedence: markers are redrawn and the camera is fitted to
                    // them without animation.
                    updateMarkers(false, true, false, true, false);
                } else if (mVisiblePlaces != null && mVisiblePlaces.size() > 1) {
                    // The first argument true keeps the existing markers and only computes bounds,
                    // so this fits the camera to the places without redrawing them.
                    updateMarkers(true, false, false, true, animation);
                }
            }
        }

        if (update != null) {
            if (animation) {
                mMap.animateCamera(update);
            } else {
                mMap.moveCamera(update);
            }
        }

        // Rotation updating starts only on the first framing and never in start-pin mode; later
        // calls through resetMapZoom leave it as it is.
        if (mFirstView && !mShowOnlyTrailStartPoints) {
            rotationHelper.startUpdating();
        }
        mFirstView = false;
    }

    /**
     * Padding in pixels around fitted bounds. A fixed theme value is scaled by the font density;
     * otherwise it is three times the waypoint pin size divided by density. Example: density 2 and
     * a 60x80 pixel pin give 90 and 120, so 120. With neither setting it is 20.
     */
    private int calculateLatLngBoundsPadding() {
        int padding = 20;
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;

        if (Theme.getInstance().has("modules.map.fixed_zoom_padding")) {
            padding = (int)(density * Theme.getInstance().getInt("modules.map.fixed_zoom_padding"));
        } else {
            int pinRes = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));
            if (pinRes != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), pinRes);
                int leftPadding = (int) (bitmap.getWidth() / density * 3);
                int bottomPadding = (int) (bitmap.getHeight() / density * 3);
                padding = Math.max(leftPadding, bottomPadding);

                Log.d("Using padding " + padding);
            }
        }

        return padding;
    }

    /**
     * Zooms to the theme's default pin zoom on the first place marker, or on the first start
     * marker when there is no place marker. It returns null when there are no markers or the list
     * does not exist.
     */
    private CameraUpdate cameraUpdateForSinglePlace() {
        if (mPlaceMarkers == null) {
            return null;
        }

        LatLng pos;
        if (mPlaceMarkers.size() > 0) {
            pos = mPlaceMarkers.get(0).getPosition();
        } else if (mRouteStartMarkers.size() > 0) {
            pos = mRouteStartMarkers.get(0).getPosition();
        } else {
            return null;
        }

        return CameraUpdateFactory
                .newLatLngZoom(pos, Theme.getInstance().getFloat("modules.map.zoom_pin_default"));
    }

    /**
     * Loads the trail afresh on every call and logs when the id does not resolve. getRouteBundle
     * caches its result.
     */
    protected TrailBundle getWalkingRouteBundle() {
        String bundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
        if (bundleId == null) {
            return null;
        }

        TrailBundle route = LanbeTroBundleManager.getBundle(getActivity(), bundleId, "Trails", null, TrailBundle.class);
        if (route == null) {
            Log.e(OnlineMapFragment.class.getName(), "Walking route bundle cannot be loaded: " + bundleId);
        }

        return route;
    }

    /**
     * Draws the tracks of every filtered trail, or of all trails when route filtering is disabled
     * by the theme. Trails with the "_hidden" badge, or without the LIMIT_TO_TAG_EXTRA tag when
     * one is passed, are skipped.
     */
    private void addAllRouteTracksToMap() {
        Context context = getContext();
        if (context == null) {
            // Unlikely
            return;
        }

        boolean disableRouteFilterEnabled = Theme.getInstance().getBoolean("modules.map.map_disable_filter_trails");
        List<TrailBundle> walkingRouteBundles;
        if (mMapFilter != null && !disableRouteFilterEnabled) {
            walkingRouteBundles = mMapFilter.matchingRoutes(context);
        } else {
            walkingRouteBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);
        }

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        String limitString = getArgumentString(LIMIT_TO_TAG_EXTRA, null);
        for (TrailBundle walkingRouteBundle : walkingRouteBundles) {
            if (walkingRouteBundle.hasBadge("_hidden")) {
                continue;
            }

            // If not relevant to this page, don't include
            if (limitString != null && !walkingRouteBundle.hasBadge(limitString)) {
                continue;
            }

            String section = Section.Companion.relatedSection(walkingRouteBundle);
            int parsedPrimaryColor;
            // A trail without its own colour takes the theme's trail colour for its section.
            if (walkingRouteBundle.getPrimaryColor() == null) {
                parsedPrimaryColor = Theme.getInstance().getColor(section, "modules.map.trail_color");
            } else {
                parsedPrimaryColor = ColorUtils.Companion.parseColor(walkingRouteBundle.getPrimaryColor());
            }

            List<List<Waypoint>> tracks = walkingRouteBundle.getTrailTracks().getAllTracks();
            for (List<Waypoint> track : tracks) {
                addTrack(track, bounds, false, parsedPrimaryColor);
            }
        }
    }

    /**
     * With includeInBoundsOnly true (from onMapReady) it only collects bounds and moves the
     * camera. With false (from populateMap) it also draws tracks and waypoints, sets the title,
     * opens a requested waypoint and logs a view event.
     */
    private void addRoute(TrailBundle route, boolean includeInBoundsOnly) {
        LatLngBounds.Builder llBuilder = new LatLngBounds.Builder();

        boolean somethingAddedToMap = false;
        boolean routeHasWayPoints = false;
        boolean addWayPoints;
        TrailTracks tracks = route.getTrailTracks();
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            List<Waypoint> points = tracks.track(i);
            // Each track may carry its own colour; otherwise the theme trail colour is used.
            String color = tracks.color(i);
            int parsedTrackColor;
            if (color == null) {
                parsedTrackColor = getColor("modules.map.trail_color", true);
            } else {
                parsedTrackColor = ColorUtils.Companion.parseColor(color);
            }

            addWayPoints = addTrack(points, llBuilder, includeInBoundsOnly, parsedTrackColor);
            if (addWayPoints) {
                somethingAddedToMap = true;
                routeHasWayPoints = true;
            }
        }

        // This also resets mWaypointMarkers, so calling addRoute again replaces the list of
        // tracked waypoint markers.
        addWayPoints = addWayPoints(route.getWayPoints(), llBuilder, includeInBoundsOnly);
        if (addWayPoints) {
            routeHasWayPoints = true;
        }

        // LatLngBounds.Builder.build() throws when no point was included, so a route with no track
        // points and no waypoints leaves the camera alone.
        if (!somethingAddedToMap && !routeHasWayPoints) {
            return;
        }

        LatLngBounds bounds = llBuilder.build();

        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        // Fall back to a fixed size if the view hasn't been measured yet
        if (width == 0 || height == 0) {
            width = 480;
            height = 480;
        }

        String tag = OnlineMapFragment.class.getName();
        Log.d(tag, "width " + width + ", height " + height);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, includeInBoundsOnly ? 0 : calculateLatLngBoundsPadding());
        mMap.moveCamera(cu);

        if (Theme.getInstance().has("modules.trails.trail_title")) {
            // The theme title template has "{name}" replaced by the trail title, for example
            // "Walk: {name}".
            setTitle(Theme.getInstance().getString("modules.trails.trail_title").replace("{name}", route.getTitle()));
        } else {
            setTitle(Localiser.INSTANCE.stringForIdentifier("TrailTitle"));
        }

        if (!includeInBoundsOnly) {
            // SHOW_WAYPOINT_EXTRA holds a zero based waypoint index, with -1 meaning none; the
            // matching waypoint dialog opens once the route is drawn.
            int waypoint = getArgumentInt(SHOW_WAYPOINT_EXTRA, -1);
            if (waypoint != -1) {
                showWayPointInformation(route.getWaypointTitle(waypoint), route.getWaypointDescription(waypoint), waypoint);
            }

            AnalyticsManager.INSTANCE.event(new AnalyticsEvent("TrailViewed", route.getBundleId(), null));
        }
    }

    /**
     * Adds every point to the bounds and, unless bounds only, draws a geodesic polyline at twice
     * the theme width. It returns true for any non-empty track, including in bounds only mode.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean addTrack(List<Waypoint> points, LatLngBounds.Builder llBuilder, boolean includeInBoundsOnly, int parsedTrackColor) {
        if (points == null || points.size() == 0) {
            Log.d(OnlineMapFragment.class.getName(), "No track points");
            return false;
        }

        PolylineOptions options = new PolylineOptions();
        options.zIndex(Z_INDEX_TRACK);
        for (Waypoint point : points) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            if (!includeInBoundsOnly) {
                options.add(latLng);
            }

            llBuilder.include(latLng);
        }

        if (!includeInBoundsOnly) {
            options.width(Theme.getInstance().getInt("modules.map.trail_width") * 2)
                    .color(parsedTrackColor)
                    .geodesic(true);
            mMap.addPolyline(options);
        }

        return true;
    }

    /**
     * Returns false without changes when there are no points, waypoints are hidden by the theme,
     * or the places and waypoints toggle is off. Otherwise it rebuilds mWaypointMarkers and
     * returns true, even in bounds only mode, where no markers are added.
     */
    private boolean addWayPoints(List<Waypoint> points, LatLngBounds.Builder llBuilder, boolean includeInBoundsOnly) {
        if (points == null || points.size() == 0 || Theme.getInstance().getBoolean("modules.map.hide_waypoints") || !mPlacesWaypointsVisible) {
            Log.e(OnlineMapFragment.class.getName(), "No waypoints");
            return false;
        }

        List<Double> waypointAnchor = null;
        if (Theme.getInstance().has("modules.map.waypoint_pin_anchor")) {
            waypointAnchor = Theme.getInstance().getList("modules.map.waypoint_pin_anchor", Double.class);
        }
        List<Double> placeAnchor = null;
        if (Theme.getInstance().has("modules.map.place_pin_anchor")) {
            placeAnchor = Theme.getInstance().getList("modules.map.place_pin_anchor", Double.class);
        }

        mWaypointMarkers = new ArrayList<>();
        int index = 0;
        // In pin mode each waypoint uses its linked place's media library pin, or the place's
        // drawable pin, and falls back to a numbered icon; in the default mode every waypoint gets
        // a numbered icon.
        boolean defaultPinMode = Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin");
        for (Waypoint point : points) {
            Double lat = point.getLatitude();
            Double lng = point.getLongitude();
            // Waypoints without coordinates are skipped without advancing the index.
            if (lat == null || lng == null) {
                continue;
            }

            LatLng latLng = new LatLng(lat, lng);
            llBuilder.include(latLng);
            if (!includeInBoundsOnly) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng).zIndex(Z_INDEX_WAYPOINTS);

                if (defaultPinMode) {
                    String placeBundleId = mRouteBundle.getPlaceIdForWaypoint(index);
                    PageBundle place = placeBundleId == null ? null : LanbeTroBundleManager.getBundle(getContext(), placeBundleId, "PageBundles", "place", PageBundle.class);
                    String mediaLibraryPinName = place == null ? null : place.getMediaLibraryPin();
                    if (mediaLibraryPinName != null) {
                        int scale = 3;
                        if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                            scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                        }
                        BitmapDescriptor descriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(mediaLibraryPinName, true, scale);
                        markerOptions.icon(descriptor);
                    } else {
                        int pinResource = drawableResourceIdForPlace(null, place);
                        if (pinResource == 0) {
                            markerOptions.icon(iconForWaypointMarker(index));
                        } else {
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(pinResource));
                        }
                        // The place anchor applies only to the drawable or numbered icon here;
                        // media library pins keep the default anchor.
                        if (placeAnchor != null) markerOptions.anchor(placeAnchor.get(0).floatValue(), placeAnchor.get(1).floatValue());
                    }
                } else {
                    markerOptions.icon(iconForWaypointMarker(index));

                    if (waypointAnchor != null) markerOptions.anchor(waypointAnchor.get(0).floatValue(), waypointAnchor.get(1).floatValue());
                }

                // Post-increment: the first marker is titled with 1, and the index moves forward
                // only for markers actually added.
                markerOptions.title(String.format(Localiser.INSTANCE.stringForIdentifier("MapWaypoint"), index++ + 1));
                mWaypointMarkers.add(mMap.addMarker(markerOptions));
            }
        }

        return true;
    }

    /**
     * Renders the pin bitmap for one waypoint, trying in order: the audio pin when this waypoint's
     * place is playing, the completed pin (optionally without number and with its own colour), the
     * no-place pin, the trail's media library pin, then the theme's default waypoint pin. It
     * returns null without an activity.
     */
    BitmapDescriptor iconForWaypointMarker(int index) {
        @SuppressWarnings("ConstantConditions") Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        String bundleId = null;
        // Reads the bundle id of the current playback request from the bound audio service;
        // without a service no waypoint counts as playing.
        if (audioServiceBridge != null) {
            AudioService service = audioServiceBridge.getBoundService();
            if (service != null) {
                AudioPlaybackRequest playerRequest = service.status().getRequest();
                if (playerRequest != null) {
                    bundleId = playerRequest.getBundleId();
                }
            }
        }

        boolean waypointHasActiveAudio = mRouteBundle != null && bundleId != null && bundleId.equals(mRouteBundle.getPlaceIdForWaypoint(index));

        int pinRes = 0;
        boolean disableWaypointNumber = mDisableWaypointNumber;
        int fontColor = getColor("modules.map.waypoint_font_color", true);
        if (waypointHasActiveAudio && Theme.getInstance().has("modules.map.map_pin_waypoint_audio")) {
            pinRes = Theme.getInstance().getDrawableResourceFromFilename(activity, Theme.getInstance().getString("modules.map.map_pin_waypoint_audio"));
        } else if (mTrailCompletionManager.isWaypointCompleted(index, mRouteBundle.getBundleId())) {
            pinRes = Theme.getInstance().getDrawableResourceFromFilename(activity, Theme.getInstance().getString("modules.map.map_pin_waypointcompleted"));
            disableWaypointNumber = disableWaypointNumber || Theme.getInstance().getBoolean("modules.map.waypoint_disable_number_if_completed");
            if (Theme.getInstance().has("modules.map.waypoint_completed_number_color")) {
                fontColor = Theme.getInstance().getColor("modules.map.waypoint_completed_number_color");
            }
        } else if (!mTrailCompletionManager.isWaypointConnectedToPlace(index, mRouteBundle.getBundleId()) && Theme.getInstance().has("modules.map.map_pin_waypointnoplace")) {
            pinRes = Theme.getInstance().getDrawableResourceFromFilename(activity, Theme.getInstance().getString("modules.map.map_pin_waypointnoplace"));
        }

        Bitmap bitmap = null;
        if (pinRes == 0) {
            if (mRouteBundle.getMediaLibraryWaypointPinName() != null) {
                int scale = 3;
                if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                    scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                }
                bitmap = MediaLibrary.INSTANCE.bitmapWithName(mRouteBundle.getMediaLibraryWaypointPinName(), true, scale);
            }

            if (bitmap == null) {
                pinRes = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));
            }
        }

        // Locale.UK keeps the number in Western digits; the number is 1-based, so index 0 shows
        // "1".
        String text = disableWaypointNumber ? "" : String.format(Locale.UK, "%d", index + 1);
        Drawable drawable;

        if (bitmap == null) {
            drawable = new MapPinDrawable(getActivity(), pinRes, text, false, fontColor);
        } else {
            drawable = new MapPinDrawable(getActivity(), bitmap, text, false, fontColor);
        }

        // Draws the drawable into an ARGB bitmap of its natural size, because
        // BitmapDescriptorFactory needs a bitmap, not a drawable.
        Bitmap icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    /**
     * updateTrails true only collects bounds, keeps existing markers and uses no padding; false
     * removes and redraws all place and start markers. includePlaces controls route starts,
     * defaultBounds fades place pins, alwaysUpdateBounds allows the camera move, and animation
     * chooses animate over move.
     */
    private void updateMarkers(boolean updateTrails, boolean includePlaces, boolean defaultBounds, boolean alwaysUpdateBounds, boolean animation) {
        if (mMap == null) {
            return;
        }

        if (mPlaceMarkers == null) {
            mPlaceMarkers = new ArrayList<>();
        }

        if (mRouteStartMarkers == null) {
            mRouteStartMarkers = new ArrayList<>();
        }

        // Redrawing starts from empty lists so stale markers and tags never remain on the map.
        if (!updateTrails) {
            // Remove existing place and route start markers
            for (Marker marker : mPlaceMarkers) {
                marker.remove();
            }
            for (Marker marker : mRouteStartMarkers) {
                marker.remove();
            }

            mPlaceMarkers.clear();
            mRouteStartMarkers.clear();
        }

        boolean somethingAddedToMap = false;
        LatLngBounds.Builder llBuilder = new LatLngBounds.Builder();
        if (mVisiblePlaces != null) {
            for (PageBundle place : mVisiblePlaces) {
                boolean placeAdded = addPageBundleToMap(place, llBuilder, updateTrails, defaultBounds);
                if (placeAdded && !somethingAddedToMap) {
                    somethingAddedToMap = true;
                }
            }

            // Newly drawn place markers use regular pins, so the current beacon highlight is
            // applied again.
            updateUsingSavedCurrentBeaconPlace();
        }

        if (includePlaces && mVisibleRouteStartingPoints != null) {
            String tagLimit = getArgumentString(LIMIT_TO_TAG_EXTRA, null);
            boolean onlyAvailableEnabled = getArgumentBoolean(ONLY_AVAILABLE_TRAILS_EXTRA, false);
            Context context = getContext();

            // May be null but we check that later
            OptionalDownloads optionalDownloads = null;
            if (context != null) {
                optionalDownloads = new OptionalDownloads(context);
            }

            for (TrailBundle route : mVisibleRouteStartingPoints) {

                // If not relevant to this page, don't include
                if (tagLimit != null && !route.hasBadge(tagLimit)) {
                    continue;
                }

                // If not available yet and only available trails enabled, do not include
                if (onlyAvailableEnabled && (optionalDownloads == null || !optionalDownloads.trailIsAvailableToUser(route))) {
                    continue;
                }

                if (!route.isLocationAvailable()) {
                    // There's no location, no pin
                    continue;
                }
                if (route.getPin() == null) {
                    continue;
                }

                boolean placeAdded = addRouteStartToMap(route, llBuilder, updateTrails);
                if (placeAdded && !somethingAddedToMap) {
                    somethingAddedToMap = true;
                }
            }
        }

        // Skips the camera when no marker contributed to the bounds, since build() would throw, or
        // when the caller asked to keep the current view.
        if (!somethingAddedToMap || !alwaysUpdateBounds) {
            return;
        }

        LatLngBounds bounds = llBuilder.build();
        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        // Fall back to a fixed size if the view hasn't been measured yet
        if (width == 0 || height == 0) {
            width = 480;
            height = 480;
        }

        CameraUpdate cu = null;
        // Exactly one marker zooms to the theme's default pin zoom instead of fitting bounds
        // around a single point.
        if (mPlaceMarkers.size() + mRouteStartMarkers.size() == 1) {
            cu = cameraUpdateForSinglePlace();
        } else {
            cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, updateTrails ? 0 : calculateLatLngBoundsPadding());
        }

        if (cu != null) {
            if (animation) {
                mMap.animateCamera(cu);
            } else {
                mMap.moveCamera(cu);
            }
        }
    }

    /**
     * A trail without badge groups relates to every place; otherwise a place relates when it
     * shares at least one group with the trail.
     */
    private boolean isPlaceRelatedToCurrentTrail(PageBundle place) {
        if (mRouteBundle.getBadgeGroups() == null) {
            return true;
        }

        for (String pageTag : place.getBadgeGroups()) {
            for (String tag : mRouteBundle.getBadgeGroups()) {
                if (tag.equals(pageTag)) {
                    return true;
                }
            }
        }

        return false;
    }

    @SuppressWarnings("SameParameterValue")
    private boolean addPageBundleToMap(PageBundle place, LatLngBounds.Builder llBuilder, boolean includeInBoundsOnly, boolean faded) {
        // Places linked to a waypoint of the shown route are not drawn, because the waypoint
        // marker already stands for them.
        if (mRouteBundle != null && Arrays.asList(mRouteBundle.getPlaceIdsWithLinkedWaypoints()).contains(place.getBundleId())) {
            return false;
        }

        if (mRouteBundle != null && mShowOnlyRelatedPlacesForTrails && !isPlaceRelatedToCurrentTrail(place)) {
            return false;
        }

        LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
        boolean somethingAddedToMap = false;
        // Only places included in the default map, not pin-only, and without the
        // "_excludefrombounds" group count toward the camera bounds. The return value reports only
        // that, not whether a marker was drawn.
        if (place.isIncludeInDefaultMap() && !place.isPinOnly()) {
            if (!Arrays.asList(place.getBadgeGroups()).contains("_excludefrombounds")) {
                llBuilder.include(latLng);
                somethingAddedToMap = true;
            }
        }

        if (!includeInBoundsOnly) {
            Activity activity = getActivity();

            TagManager tagManager = TagManager.INSTANCE;
            // Icon fallback chain: tag manager pin bitmap, media library pin at the theme scale (3
            // by default), the place's pin name from the media library at scale 1, then the
            // drawable chosen by drawableResourceIdForPlace.
            Bitmap pinForMap = tagManager.bitmapForPlace(activity, place, TagImageType.MAP_PIN);
            BitmapDescriptor iconDescriptor = null;
            if (pinForMap != null) {
                iconDescriptor = BitmapDescriptorFactory.fromBitmap(pinForMap);
            }

            if (iconDescriptor == null && activity != null) {
                // Try pin name for media library
                int scale = 3;
                if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                    scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                }
                iconDescriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(place.getMediaLibraryPin(), true, scale);
                if (iconDescriptor == null) {
                    iconDescriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(place.getPinName(), true, 1);
                }
            }

            if (iconDescriptor == null) {
                int resourceId = drawableResourceIdForPlace(null, place);
                iconDescriptor =  BitmapDescriptorFactory.fromResource(resourceId);
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .zIndex(Z_INDEX_PLACES)
                    .title(place.getTitle())
                    .icon(iconDescriptor);

            if (Theme.getInstance().has("modules.map.place_pin_anchor")) {
                List<Double> anchor = Theme.getInstance().getList("modules.map.place_pin_anchor", Double.class);
                markerOptions.anchor(anchor.get(0).floatValue(), anchor.get(1).floatValue());
            }

            if (faded) {
                // A theme opacity of 0 is treated as unset and replaced by 0.5, so faded pins
                // never become invisible.
                float opacity = (float)Theme.getInstance().getDouble("modules.trails.pin_opacity");
                if (opacity == 0) {
                    opacity = 0.5f;
                }
                markerOptions.alpha(opacity);
            }

            Marker marker = mMap.addMarker(markerOptions);
            // The bundle id tag is what the click listener and beacon highlighting use to find
            // this place again.
            marker.setTag(place.getBundleId());
            mPlaceMarkers.add(marker);
        }

        return somethingAddedToMap;
    }

    /**
     * Returns a drawable id for a place's pin, trying the beacon pin when the place is the current
     * beacon place, the place's own pin name in lower case, the theme pin for its first badge
     * group, then the theme default. It returns 0 when none resolves or the place is null.
     */
    private int drawableResourceIdForPlace(String currentBeaconPlaceId, PageBundle place) {
        if (place == null) {
            return 0;
        }

        int pinRes = 0;
        if (currentBeaconPlaceId != null && currentBeaconPlaceId.equals(place.getBundleId())) {
            // Use beacon pin for current beacon place
            pinRes = Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_pin_beacon");
            // The beacon place id is recorded here too, so callers that reach the beacon branch do
            // not have to set it again.
            mCurrentBeaconPlaceId = currentBeaconPlaceId;
        }

        if (pinRes == 0 && place.getPinName() != null) {
            // Try individual pin asset if set
            pinRes = Theme.getInstance().getDrawableResourceFromFilename(getContext(), place.getPinName().toLowerCase());
        }

        if (pinRes == 0 && place.getBadgeGroups() != null && place.getBadgeGroups().length > 0) {
            // Only the first badge group decides the pin; it is lower-cased to match the keys of
            // the theme's map_pins table.
            String firstTag = place.getBadgeGroups()[0].toLowerCase();
            String pinFilename = Theme.getInstance().getValueForKey("modules.map.map_pins", firstTag);
            if (pinFilename != null) {
                pinRes = Theme.getInstance().getDrawableResourceFromFilename(getContext(), pinFilename);
            }
        }

        if (pinRes == 0) {
            String defaultPin = Theme.getInstance().getString("modules.map.map_pin_default");
            if (defaultPin != null) {
                pinRes = Theme.getInstance().getDrawableResourceFromFilename(getContext(), defaultPin);
            }
        }

        return pinRes;
    }

    /**
     * Counts the trail start toward bounds when it is included in the default map and the theme
     * key route_start_in_default_bounds is missing or true. Without an icon no marker is added,
     * though the bounds contribution is still reported.
     */
    private boolean addRouteStartToMap(TrailBundle startingPoint, LatLngBounds.Builder llBuilder, boolean includeInBoundsOnly) {
        Context context = getContext();
        if (context == null) {
            // Unlikely
            return false;
        }

        boolean somethingAddedToMap = false;
        LatLng latLng = new LatLng(startingPoint.getLatitude(), startingPoint.getLongitude());
        if (startingPoint.isIncludeInDefaultMap() && (!Theme.getInstance().has("modules.map.route_start_in_default_bounds") || Theme.getInstance().getBoolean("modules.map.route_start_in_default_bounds"))) {
            // Adding marker to bounds.
            llBuilder.include(latLng);
            somethingAddedToMap = true;
        }

        if (!includeInBoundsOnly) {
            TagManager tagManager = TagManager.INSTANCE;
            BitmapDescriptor iconDescriptor = tagManager.bitmapDescriptorForTrailStart(context, startingPoint);
            if (iconDescriptor == null) {
                Log.e("Could not get resource drawable for route start");
                return somethingAddedToMap;
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .zIndex(Z_INDEX_ROUTE_START)
                    .title(startingPoint.getTitle())
                    .icon(iconDescriptor);

            Marker marker = mMap.addMarker(markerOptions);
            marker.setTag(startingPoint.getBundleId());
            mRouteStartMarkers.add(marker);
        }

        return somethingAddedToMap;
    }

    /**
     * Builds the callout subtitle. Visits are shown either as visited or not visited, or as a
     * count, for example 3 formatted into MapMultipleVisits. With check-in allowed, a negative
     * distance shows only the visits text and any other distance shows distance and visits
     * together.
     */
    private String updateDistance(PageBundle page) {
        int visits = mCheckInManager.numberOfCheckIns(page);
        String visitsString;
        if (Theme.getInstance().getBoolean("modules.map.visits_yes_or_no")) {
            if (mCheckInManager.numberOfCheckIns(page) > 0) {
                visitsString = Localiser.INSTANCE.stringForIdentifier("MapVisited");
            } else {
                visitsString = Localiser.INSTANCE.stringForIdentifier("MapNotVisited");
            }
        } else if (visits == 1) {
            visitsString = Localiser.INSTANCE.stringForIdentifier("MapOneVisit");
        } else {
            visitsString = String.format(Localiser.INSTANCE.stringForIdentifier("MapMultipleVisits"), visits);
        }

        String distanceString;
        if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            if (page.getDistance(getLastLocation()) < 0) {
                distanceString = visitsString;
            } else {
                distanceString = String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceWithVisits"), page.getDistanceString(getActivity(), getLastLocation()), visitsString);
            }
        } else {
            distanceString = page.getDistanceString(getActivity(), getLastLocation());
        }

        return distanceString;
    }

    /**
     * Opens a trail callout. Tapping it runs the password check and then opens either the trail
     * info screen or a new map activity focused on that trail, depending on the theme.
     */
    private void showRouteInformation(TrailBundle route) {
        showCallout(route.getTitle(), route.getDistance(),
                route.getBadgePath().getAbsolutePath(),
                dialog -> {
                    if (mPasswordProtectedTrail == null) {
                        mPasswordProtectedTrail = new PasswordProtectedTrail(dialog.getContext());
                    }

                    mPasswordProtectedTrail.authorise(route, () -> {
                        Intent intent;

                        if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                            intent = new Intent(getActivity(), TrailInfoActivity.class);
                            intent.putExtra(TrailInfoFragment.Companion.getEXTRA_TRAIL_BUNDLE_ID(), route.getBundleId());
                        } else {
                            intent = new Intent(getContext(), OnlineMapActivity.class);
                            intent.putExtra(ROUTE_BUNDLE_ID_EXTRA, route.getBundleId());
                            // Only the map branch dismisses the callout before opening the new
                            // screen.
                            dialog.dismiss();
                        }

                        startActivity(intent);

                        return Unit.INSTANCE;
                    });
                });
    }

    /**
     * Replaces the audio queue with the place's first audio track. If that request is already
     * queued nothing changes, so a second tap does not restart playback.
     */
    private void playPlaceAudio(PageBundle page) {
        Context context = getContext();
        AudioService service = audioServiceBridge.getBoundService();

        if (page == null || context == null || service == null) {
            return;
        }

        AudioPlaybackRequest placeRequest = AudioPlaybackRequest.Companion.forPlaceFirstAudio(page);
        if (placeRequest == null) {
            return;
        }

        if (service.isTrackAlreadyInQueue(placeRequest)) {
            // Allow a double tap
            return;
        }

        service.clearQueue();
        service.addToQueue(placeRequest, false);
    }

    private void showPlaceInformation(PageBundle place) {
        if (place == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        String badgeImagePath;
        // A badge image from the tag manager takes precedence over the place's own badge file.
        File customerImageFile = TagManager.INSTANCE.imageFileForPlace(place, TagImageType.BADGE);
        if (customerImageFile != null) {
            badgeImagePath = customerImageFile.getAbsolutePath();
        } else {
            badgeImagePath = place.getBadgePath().getAbsolutePath();
        }

        showCallout(place.getTitle(),
                updateDistance(place),
                badgeImagePath,
                new CalloutClickListener() {
                    @Override
                    public void calloutClicked(AlertDialog dialog) {
                        Intent intent = new Intent(context, PlaceActivity.class);
                        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.getBundleId());
                        dialog.dismiss();
                        startActivity(intent);
                    }
                });
    }

    /**
     * Inflates the map_dialog layout with title, subtitle and badge, shows it as a cancellable
     * dialog, and passes the dialog to the callback when any part of it is tapped. A missing badge
     * file shows missing_icon.
     */
    private void showCallout(String titleString, String distanceString,
                         String badgeFilePath, CalloutClickListener callback) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.map_dialog, (ViewGroup) getRootView().findViewById(R.id.layout_root));

        TextView title = view.findViewById(R.id.title);
        title.setText(titleString);
        TextView distance = view.findViewById(R.id.distance);
        distance.setText(distanceString);
        ImageView icon = view.findViewById(R.id.image);
        File file = new File(badgeFilePath);
        if (file.exists()) {
            mImageLoader.load(badgeFilePath, icon, 0);
        } else {
            icon.setImageResource(R.drawable.missing_icon);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.calloutClicked(alertDialog);
            }
        });
    }

    /**
     * Resolves the place linked to a waypoint index of the shown route and loads its full bundle
     * data before returning it; it returns null when no place is linked or found.
     */
    private PageBundle placeForWaypointIndex(int index) {
        String placeBundleId = mRouteBundle.getPlaceIdForWaypoint(index);
        if (placeBundleId == null) {
            return null;
        }

        PageBundle place = LanbeTroBundleManager.getBundle(getContext(), placeBundleId, "PageBundles", "place", PageBundle.class);
        if (place != null) {
            place.loadBundle();
        }

        return place;
    }

    /**
     * Shows either the transparent overlay dialog or a WaypointInformationDialog for a waypoint.
     * It does nothing when the theme makes waypoints open their places directly.
     */
    public void showWayPointInformation(final String title, final String description, final int index) {
        // Don't show the information dialog if this config option is set
        if (Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
            return;
        }

        if (Theme.getInstance().has("modules.trails.waypoint_dialog") && Theme.getInstance().getString("modules.trails.waypoint_dialog").equals("transparent")) {
            PageBundle placeBundle = placeForWaypointIndex(index);
            // The transparent dialog's button opens the linked place; showLinkedPlace ignores a
            // null place.
            mMapDialog.show(title, description, Theme.getInstance().getString("modules.trails.waypoint_dialog_button"), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    showLinkedPlace(placeBundle);

                    return null;
                }
            });
        } else {
            ViewGroup rootView = getRootView().findViewById(R.id.layout_root);
            PageBundle place = placeForWaypointIndex(index);
            final WaypointInformationDialog dialog = new WaypointInformationDialog(getActivity(), rootView, title, description, place, mRouteBundle, getLastLocation(), index);

            dialog.setListener(new WaypointInformationDialog.WaypointInformationDialogListener() {
                @Override
                public void onShowLinkedPlace(PageBundle place) {
                    showLinkedPlace(place);
                }

                @Override
                public void onCheckInToPlace(PageBundle place) {
                    checkInToWaypointPlace(place);
                }
            });

            String activeTrail = mTrailCompletionManager.activeTrail();
            // The check-in button is offered only when a place is linked, this trail is the active
            // one, check-in is allowed, and the place is not yet completed for the trail.
            // Otherwise the dialog shows at once.
            if (place == null || activeTrail == null || !activeTrail.equals(mRouteBundle.getBundleId()) || !Theme.getInstance().getBoolean("modules.page.allow_check_in")
                    || mTrailCompletionManager.isPlaceCompletedForTrail(place.getBundleId(), mRouteBundle.getBundleId())) {
                // No check in button, just show the dialog
                dialog.show();
                return;
            }

            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_seeing_if_checkin_available"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Check-in availability is reported through a callback, so a non-cancellable progress
            // dialog covers the wait and the waypoint dialog opens with the result.
            mCheckInManager.determineIfCanCheckIn(place, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean isCheckinAvailable) {
                    mProgressDialog.dismiss();
                    dialog.setCheckInAvailable(isCheckinAvailable);
                    dialog.show();

                    return null;
                }
            });
        }
    }

    /**
     * Stores the trail check-in and a daily check-in for the place, then thanks the user or runs
     * the completion flow depending on the returned status. Waypoint icons are redrawn afterwards
     * so the completed pin shows.
     */
    public void checkInToWaypointPlace(PageBundle place) {
        StoreTrailCheckinStatus status = mTrailCompletionManager.storeTrailCheckin(place.getBundleId(), mRouteBundle.getBundleId());
        mCheckInManager.checkInToday(place);

        switch (status) {
            case CHECKED_IN:
                AlertDialog.Builder thankYou = new AlertDialog.Builder(getContext())
                        .setTitle(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInTitle"))
                        .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                thankYou.setMessage(String.format(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInBody"), place.getTitle()));
                thankYou.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                thankYou.show();

                break;
            case TRAIL_COMPLETE:
                trailCompleted();
                break;
        }

        updateWaypoints();
    }

    /**
     * Stops the active trail and shows the completion dialog. The message is chosen as reward
     * unlocked, then survey, then plain completion. The neutral button is chosen as share, then
     * open survey, then OK.
     */
    private void trailCompleted() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        boolean showSurvey = Theme.getInstance().getBoolean("modules.trails.survey_on_complete");
        mTrailCompletionManager.stopTrail();
        AlertDialog.Builder completedTrail = new AlertDialog.Builder(getContext())
                .setTitle(getString("WaypointCheckInTitle"));
        if (associatedReward() != null) {
            completedTrail.setMessage(getString("TrailRewardUnlocked"));
            completedTrail.setPositiveButton(getString("TrailSeeMyRewards"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(context, RewardsActivity.class);
                    startActivity(intent);
                }
            });
        } else if (showSurvey) {
            completedTrail.setMessage(getString("SurveyCompleted"));
        } else {
            completedTrail.setMessage(getString("TrailCompletedTrail"));
        }

        if (Theme.getInstance().getBoolean("modules.trails.share_enabled")) {
            completedTrail.setNeutralButton(getString("TrailShare"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareTrailCompletion();
                }
            });
        } else if (showSurvey) {
            completedTrail.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), (dialog, which) -> {
                Intent intent = new Intent(context, SurveyActivity.class);
                intent.putExtra("SURVEY_ID", Theme.getInstance().getString("modules.trails.survey_id"));
                // The trail id is passed to the survey only when a route is shown.
                if (mRouteBundle != null) {
                    intent.putExtra("RELATED_ITEMS", mRouteBundle.getBundleId());
                }
                startActivity(intent);
            });
        } else {
            completedTrail.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
        }

        completedTrail.show();
    }

    /**
     * Re-renders every waypoint icon in marker order. It is skipped when updates are disabled, in
     * pin mode (whose icons do not depend on progress), or before any waypoints are drawn.
     */
    private void updateWaypoints() {
        if (Theme.getInstance().getBoolean("modules.map.map_pin_disable_waypoint_updates")) {
            return;
        }

        if (Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin")) {
            return;
        }

        if (mWaypointMarkers == null) {
            return;
        }

        int index = 0;
        for (Marker marker : mWaypointMarkers) {
            marker.setIcon(iconForWaypointMarker(index++));
        }
    }

    private void shareTrailCompletion() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The theme share text is a format string that receives the trail title, and the share URL
        // is appended after a space.
        String shareBody = String.format(Theme.getInstance().getString("modules.trails.share_text"), mRouteBundle.getTitle()) + " " + Theme.getInstance().getString("modules.trails.share_url");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, Localiser.INSTANCE.stringForIdentifier("map_share_trail_completion")));
    }

    /**
     * Looks up the rewards bundle named in the theme and returns the reward it defines for the
     * shown trail, or null when the bundle is missing.
     */
    public Reward associatedReward() {
        String bundle = Theme.getInstance().getString("modules.rewards.bundle");
        RewardBundle bundleObj = LanbeTroBundleManager.getBundle(getContext(), bundle, RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        if (bundleObj == null) {
            return null;
        }

        return bundleObj.rewardForTrail(mRouteBundle);
    }

    /**
     * Opens the place page unless the place is null or its page is disabled; on a route the trail
     * id goes along with it.
     */
    public void showLinkedPlace(PageBundle place) {
        if (place == null || place.disablePlacePage) {
            return;
        }

        Intent intent = new Intent(getContext(), PlaceActivity.class);
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.getBundleId());
        if (mRouteBundle != null) {
            intent.putExtra("EXTRA_TRAIL_ID", mRouteBundle.getBundleId());
        }
        startActivity(intent);
    }

    /**
     * Logs a details event and opens the route description screen for the trail; an unknown id
     * only logs an error.
     */
    @SuppressWarnings("WeakerAccess")
    public void showRouteDescription(final String bundleId) {
        TrailBundle route = LanbeTroBundleManager.getBundle(getActivity(), bundleId, "Trails", null, TrailBundle.class);
        if (route == null) {
            Log.e(OnlineMapFragment.class.getName(), "Could not load route bundle " + bundleId);
            return;
        }

        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("TrailDetailsViewed", route.getBundleId(), null));
        Intent intent = new Intent(getActivity(), RouteDescriptionActivity.class);
        intent.putExtra("EXTRA_ROUTE_ID", bundleId);
        startActivity(intent);
    }

    /**
     * Registers receivers and refreshes state that may have changed while away: location driven
     * toolbar and list, waypoint icons, the one-time quiz message, the pause trail prompt,
     * rotation and the filtered markers.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRouteBundle != null) {
            Activity activity = getActivity();
            if (activity instanceof OnlineMapActivity) {
                OnlineMapActivity mapActivity = (OnlineMapActivity) activity;
                // On a route view the activity's persistent audio button is disabled temporarily.
                mapActivity.persistentAudioButton.setDisableTemporarily(true);
            }
        }

        if (mMapToolbarController != null) {
            Location location = getLastLocation();
            if (location != null) {
                mMapToolbarController.locationUpdated(location);
            }
        }

        Context context = getContext();
        if (context != null) {
            if (mMapListController != null) {
                mMapListController.reloadData(context, getLastLocation());
            }

            LocalBroadcastManager.getInstance(context).registerReceiver(mTrailUpdatedReceiver, new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()));
            LocalBroadcastManager.getInstance(context).registerReceiver(mAudioStartedReceiver, new IntentFilter("uk.co.lanbetro.core.audio.AUDIO_STARTED"));

            if (mTrailMapBehaviour != null) {
                mTrailMapBehaviour.onResume(context);
            }
        }
        updateWaypoints();
        showAssociatedQuizMessage();
        offerToPauseTrail();

        if (rotationHelper != null && !mShowOnlyTrailStartPoints) {
            rotationHelper.startUpdating();
        }

        TrailDistanceHelper.INSTANCE.showInitialAlertIfNeeded(getContext());

        // A tag filter is applied again on return, because places may have changed; without a tag
        // filter the current markers are kept.
        if (mMapFilter != null && mMapFilter.getTagIds() != null && mMap != null) {
            updateMapFromFilter();
        }

        onImplicitResume();

        removeSquashAudioPlayedDialog();
    }

    /**
     * Mirrors onResume: unregisters both receivers, stops rotation and toolbar updates, and
     * releases the screen before the superclass pauses.
     */
    @Override
    public void onPause() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mTrailUpdatedReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mAudioStartedReceiver);

            if (mTrailMapBehaviour != null) {
                mTrailMapBehaviour.onPause(context);
            }
        }

        if (rotationHelper != null) {
            rotationHelper.stopUpdating();
        }

        if (mMapToolbarController != null) {
            mMapToolbarController.onPause();
        }

        onImplicitPause();

        super.onPause();
    }

    /**
     * Keeps the screen on while a trail is shown, if the theme asks for it; onImplicitPause always
     * clears the flag.
     */
    private void onImplicitResume() {
        if (mRouteBundle != null && Theme.getInstance().getBoolean("modules.trails.keep_device_awake")) {
            // Keep the screen on while a trail is shown
            View view = getView();
            if (view != null) {
                view.setKeepScreenOn(true);
            }
        }
    }

    private void onImplicitPause() {
        View view = getView();
        if (view != null) {
            view.setKeepScreenOn(false);
        }
    }

    /**
     * A hidden fragment is not paused by the framework, so the keep screen on flag is managed here
     * as well.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            onImplicitPause();
        } else {
            onImplicitResume();
        }
    }

    /**
     * Closes the tile provider, which holds the open offline tiles database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mOfflineTileProvider != null) {
            mOfflineTileProvider.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_map, menu);

        // While the list is showing instead of the map, every map related action is removed from
        // the menu.
        if (mMapListController != null && !mMapListController.isMapVisible()) {
            // Not showing the map, show none of the items
            int[] omittedItems = {
                    R.id.action_route_description,
                    R.id.action_filter,
                    R.id.action_show_quiz,
                    R.id.action_toggle_map_help,
                    R.id.action_return_home,
                    R.id.action_show_map_key,
                    R.id.action_toggle_markers,
                    R.id.action_toggle_places_waypoints
            };

            for (int omittedItem : omittedItems) {
                menu.removeItem(omittedItem);
            }

            return;
        }

        final MenuItem action_route_description = menu.findItem(R.id.action_route_description);
        final MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem action_quiz = menu.findItem(R.id.action_show_quiz);

        if (Theme.getInstance().has("general.ui_actions_font")) {
            action_filter.setTitle(Theme.getInstance().getSpannable(getContext(), Localiser.INSTANCE.stringForIdentifier("MapFilterButton"), "general.ui_actions_font", null));
        } else {
            action_filter.setTitle(Localiser.INSTANCE.stringForIdentifier("MapFilterButton"));
        }

        if (!Theme.getInstance().getBoolean("modules.map.toolbar_help")) {
            menu.removeItem(R.id.action_toggle_map_help);
        }

        if (!Theme.getInstance().getBoolean("modules.map.show_home_button")) {
            menu.removeItem(R.id.action_return_home);
        }

        if (!Theme.getInstance().getBoolean("modules.map.map_key")) {
            menu.removeItem(R.id.action_show_map_key);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_pinonly_enabled")) {
            menu.removeItem(R.id.action_toggle_markers);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_waypointplace_enabled")) {
            menu.removeItem(R.id.action_toggle_places_waypoints);
        }

        boolean enableFilter = true;
        // With the map toolbar present the filter lives on the toolbar, so the menu filter item is
        // hidden.
        if (Theme.getInstance().getBoolean("modules.map.filter_button_disabled") || mMapToolbarController != null) {
            action_filter.setVisible(false);
            enableFilter = false;
        }

        // Mode specific visibility: a single place hides quiz, details and filter. A route hides
        // the filter, shows details per theme and hides the quiz when none is associated.
        // Everything else allows only the filter.
        if (isSinglePlace()) {
            action_quiz.setVisible(false);
            action_route_description.setVisible(false);
            action_filter.setVisible(false);
        } else if (isRoute()) {
            if (!Theme.getInstance().getBoolean("modules.map.show_trail_details")) {
                action_route_description.setVisible(false);
            } else {
                action_route_description.setVisible(true);
            }

            Context context = getContext();
            if (context != null && QuizBundle.Companion.associatedQuizId(context, mRouteBundle) == null) {
                action_quiz.setVisible(false);
            }

            action_filter.setVisible(false);
        } else if (isShowingAllPlaces()) {
            action_quiz.setVisible(false);
            action_route_description.setVisible(false);
            action_filter.setVisible(enableFilter && !Theme.getInstance().getBoolean("modules.map.filter_hidden"));
        }
    }

    private boolean isRoute() {
        return getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null) != null;
    }

    private boolean isSinglePlace() {
        return getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null) != null;
    }

    /**
     * Anything that is not a single place view, including route views, counts as showing all
     * places.
     */
    public boolean isShowingAllPlaces() {
        return !isSinglePlace();
    }

    /**
     * Map actions only respond while the map is visible. Toggle actions also need the toolbar.
     * Return home falls through to the superclass after handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_return_home:
                returnUserToStart();
                break;
            case R.id.action_route_description:
                showRouteDescription(getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null));
                return true;
            case R.id.action_show_quiz:
                showRouteQuiz();
                return true;
            case R.id.action_filter:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    AlertDialog alertDialog = createCategoryChooser();
                    alertDialog.show();
                }

                return true;
            case R.id.action_toggle_markers:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    if (mMapToolbarController != null) {
                        toggleMarkers(item);
                    }
                }
                return true;
            case R.id.action_toggle_map_help:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    if (mMapToolbarController != null) {
                        mMapToolbarController.toggleHelp();
                    }
                }
                return true;
            case R.id.action_show_map_key:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    if (mMapToolbarController != null) {
                        toggleMapKey();
                    }
                }
                return true;
            case R.id.action_toggle_places_waypoints:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    if (mMapToolbarController != null) {
                        togglePlacesWaypoints(item);
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the beacon highlight from the previous place marker to the new one, then shows the
     * blue location dot only when no beacon place is current.
     */
    private void updateCurrentPlaceBeacon(String currentBeaconPlaceId) {
        if (mPlaceMarkers == null) {
            return;
        }

        // Update
        if (mCurrentBeaconPlaceId != null && (currentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(currentBeaconPlaceId))) {
            PageBundle oldPlace = LanbeTroBundleManager.getBundle(getContext(), mCurrentBeaconPlaceId, "PageBundles", "place", PageBundle.class);
            for (Marker marker : mPlaceMarkers) {
                if (marker.getTag().equals(mCurrentBeaconPlaceId)) {
                    // Passing the new id, which differs from the old place's id, makes
                    // drawableResourceIdForPlace skip the beacon pin and return the regular pin
                    // for the old place.
                    marker.setIcon(BitmapDescriptorFactory.fromResource(drawableResourceIdForPlace(currentBeaconPlaceId, oldPlace)));
                    Log.d(TAG, "Setting marker to previous (not here) icon");
                    break;
                }
            }
        }

        if (currentBeaconPlaceId != null && (mCurrentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(currentBeaconPlaceId))) {
            PageBundle newPlace = LanbeTroBundleManager.getBundle(getContext(), currentBeaconPlaceId, "PageBundles", "place", PageBundle.class);
            for (Marker marker : mPlaceMarkers) {
                if (marker.getTag().equals(currentBeaconPlaceId)) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(drawableResourceIdForPlace(currentBeaconPlaceId, newPlace)));
                    // The new id is stored only when its marker is found among the drawn place
                    // markers.
                    mCurrentBeaconPlaceId = currentBeaconPlaceId;
                    Log.d(TAG, "Setting marker to here icon");

                    break;
                }
            }
        }

        if (currentBeaconPlaceId == null) {
            mCurrentBeaconPlaceId = null;
        }

        // Show center location if there's no place near.
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // To use the myLocation layer, one of these permissions must also be granted
                mMap.setMyLocationEnabled(mCurrentBeaconPlaceId == null);
            }
        }
    }

    /**
     * Returns the configured beacons whose internal id matches a beacon id of a currently visible
     * place; it is empty when there are no visible places or no beacons.
     */
    @Override
    public List<Beacon> getBeaconsToFind() {
        // Filtered list per place
        // Return here beacons matching with place in beacon setup file
        List<Beacon> beacons = BeaconManager.INSTANCE.getConfiguration().getBeacons();
        if (mVisiblePlaces == null || mVisiblePlaces.size() == 0 || beacons.size() == 0) {
            return new ArrayList<>();
        }

        Set<String> beaconIds = new HashSet<>();
        for (PageBundle place : mVisiblePlaces) {
            if (place.getBeaconId() != null) {
                beaconIds.add(place.getBeaconId());
            }
        }

        List<Beacon> filteredBeacons = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (beaconIds.contains(beacon.getInternalID())) {
                filteredBeacons.add(beacon);
            }
        }

        return filteredBeacons;
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean inRadius) {
        super.onBeaconFound(beacon, inRadius);

        // Each beacon report reapplies the closest beacon place kept by the activity.
        updateUsingSavedCurrentBeaconPlace();
    }

    private void updateUsingSavedCurrentBeaconPlace() {
        // Only a BaseActivity knows the closest beacon place; under any other activity the
        // highlight is left unchanged.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            PageBundle currentPlace = baseActivity.getClosestBeaconPlace();
            if (currentPlace == null) {
                updateCurrentPlaceBeacon(null);
            } else {
                updateCurrentPlaceBeacon(currentPlace.getBundleId());
            }
        }
    }

    /**
     * Waypoint icons depend on the audio service's current request, so they are redrawn once the
     * service is bound.
     */
    @Override
    protected void onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart();

        updateWaypoints();
    }

    /**
     * Shows the map key the first time offline tiles appear and hides it after 3000 ms. The flag
     * is saved before showing, so the key appears automatically only once per install.
     */
    private void showMapKeyFirstTimeIfNeeded() {
        AppPreferences preferences = new AppPreferences(getContext());
        if (!preferences.isMapKeyShown()) {
            preferences.setMapKeyShown(true);
            setMapKeyVisible(true);
            mShowMapKeyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMapKeyVisible(false);
                }
            }, 3000);
        }
    }

    private void toggleMapKey() {
        setMapKeyVisible(mMapKey.getVisibility() != View.VISIBLE);
    }

    /**
     * Sets up the screen before the map: the audio player on routes, the title, the toolbar, the
     * helpers and the flags. setupMap runs last because configureVisibleMarkers reads the flags
     * set here.
     */
    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {
        if (getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null) != null) {
            MapAudioPlayerFragment mapAudioPlayer = new MapAudioPlayerFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_audio_player, mapAudioPlayer)
                    .commit();
        }

        String title = getArgumentString(TITLE_EXTRA, null);
        if (title == null) {
            setTitle(Theme.getInstance().getString("modules.map.title"));
        } else {
            // The title argument may be a theme key, in which case the configured string is used;
            // otherwise it is shown as given.
            if (Theme.getInstance().has(title)) {
                setTitle(Theme.getInstance().getString(title));
            } else {
                setTitle(title);
            }
        }

        View toolbarView = view.findViewById(R.id.lyt_toolbar);
        if (MapToolbarController.Companion.isEnabled()) {
            boolean showRouteStartPins = getArgumentBoolean(OnlineMapFragment.ONLY_SHOW_ROUTE_START_PINS_EXTRA, false);
            boolean routeModeTrails = false;
            if (getArgumentString(OnlineMapFragment.ROUTE_BUNDLE_ID_EXTRA, null) != null) {
                routeModeTrails = true;
            }
            // The filter is not allowed on the toolbar when the theme disables it, on a single
            // place, or on a route.
            boolean dontAllowFilter = Theme.getInstance().getBoolean("modules.map.filter_button_disabled") || isSinglePlace() || routeModeTrails;
            mMapToolbarController = new MapToolbarController(getContext(), toolbarView, MapToolbarButton.Companion.standardButtons(true, true, true, true, getRouteBundle() == null, getRouteBundle() != null, Theme.getInstance().getBoolean("modules.map.toolbar.pause")), this, getRouteBundle(), showRouteStartPins && !Theme.getInstance().getBoolean("modules.map.always_allow_auto_rotation_centering"), dontAllowFilter);
        } else {
            toolbarView.setVisibility(View.GONE);
        }

        mMapDialog = new MapTransparentDialog(view);
        mMapKey = view.findViewById(R.id.map_key);
        mAccuracyHelper = view.findViewById(R.id.txt_accuracy_helper);
        updateAccuracyLabel();

        mCheckInManager = new CheckInManager(getContext());
        mTrailCompletionManager = new TrailCompletionManager(getContext());
        mShowOnlyRelatedPlacesForTrails = Theme.getInstance().getBoolean("modules.map.show_only_related_places_for_trail");
        mShowOnlyTrailStartPoints = getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false);
        mDisableWaypointNumber = Theme.getInstance().getBoolean("modules.map.waypoint_disable_number");
        // getExplicitBoolean returns true here when the key is not set.
        mTapPlayAudioIfPlacePageDisabled = Theme.getInstance().getExplicitBoolean("modules.map.tap_play_audio_if_place_page_disabled", true);

        if (Theme.getInstance().getBoolean("modules.map.location_debug_enabled")) {
            view.findViewById(R.id.btnLocationDebug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LocationDebugActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.btnLocationDebug).setVisibility(View.GONE);
        }

        // Both visibility toggles start on, and mFirstView makes the first camera change frame the
        // content.
        setHasOptionsMenu(true);
        mMarkersVisible = true;
        mPlacesWaypointsVisible = true;
        mFirstView = true;
        setupMap(view);
    }

    private void cancelMapErrorRunnable() {
        mHandler.removeCallbacks(mExpiredRunnable);
    }

    /**
     * Chooses the visible items and filter, asks for the GoogleMap, and wires the style, compass
     * and list controls. Everything that needs the map itself happens in onMapReady.
     */
    private void setupMap(View view) {
        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            // On single route view - add pin only
            if (mShowOnlyTrailStartPoints) {
                mVisiblePlaces = new ArrayList<>();
                // Start-pin mode on a route view: no places, and a filter that allows only trails.
                mMapFilter = new MapFilter(null, false, true);
            } else {
                mVisiblePlaces = placesForWhenShowingRoute();
                mMapFilter = new MapFilter(null, true, true);
            }
            BaseActivity activity = (BaseActivity)getActivity();
            activity.startBeaconFinder();
        } else {
            configureDefaultFilter();
            configureVisibleMarkers();
        }

        // Obtain the MapFragment and set up.
        FragmentManager fragmentManager = getChildFragmentManager();
        mMapView = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapview);
        // onMapReady styles the map, sets zoom limits, frames the route or markers, picks the map
        // type, starts rotation tracking, installs camera listeners and the load timeout, and may
        // show the completion dialog.
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                // Style the map and add pins.
                MapStyler mapStyler = MapStyler.Companion.fromTheme();
                mapStyler.styleMap(mMap);

                // The built-in location button is turned off; the compass button and toolbar
                // provide centring instead.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setOnMarkerClickListener(new onMarkerClickListener());

                // The theme doubles are cast to float, and the offline limits are read only when
                // both keys exist.
                zoomMin = (float)Theme.getInstance().getDouble("modules.map.zoom_min");
                zoomMax = (float)Theme.getInstance().getDouble("modules.map.zoom_max");

                if (zoomMin != null) {
                    mMap.setMinZoomPreference(zoomMin);
                }

                if (zoomMax != null) {
                    mMap.setMaxZoomPreference(zoomMax);
                }

                if (Theme.getInstance().has("modules.map.zoom_offline_min") && Theme.getInstance().has("modules.map.zoom_offline_max")) {
                    zoomOfflineMin = Theme.getInstance().getFloat("modules.map.zoom_offline_min");
                    zoomOfflineMax = Theme.getInstance().getFloat("modules.map.zoom_offline_max");
                } else {
                    zoomOfflineMin = null;
                    zoomOfflineMax = null;
                }

                TrailBundle route = getRouteBundle();

                // Either a route or a place
                if (route != null) {
                    Context context = getContext();
                    if (context != null) {
                        mTrailHelper = new TrailHelper(context, route);
                    }
                    // Frames the route without drawing it; populateMap draws it after the tiles
                    // load.
                    addRoute(route, true);
                } else {
                    // Bounds only call: markers are not drawn yet, only the camera is fitted to
                    // the visible places and starts.
                    updateMarkers(true, true, false, true, false);
                }

                // A "_map_satellite" badge on the trail takes precedence over the map type
                // argument.
                if (route != null && route.hasBadge("_map_satellite")) {
                    mCurrentMapType = MAP_TYPE_SATELLITE;
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    String mapType = getArgumentString(MAP_TYPE_EXTRA, null);
                    if (mapType != null) {
                        mCurrentMapType = mapType;
                        setMapTypeFromString(mapType);
                    }
                }

                rotationHelper = new MapRotationHelper(mMap, getContext(), OnlineMapFragment.this);
                List<PageBundle> pageBundles = getPlaces();
                rotationHelper.usePlacesToTrack(pageBundles, route);

                // Pieces of setup that rely on the Google Map
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (mFirstView) {
                            moveCameraOnFirstView(false);
                        }
                    }
                });

                // The first move applies the selected style; later moves only re-check offline
                // zoom thresholds.
                mMap.setOnCameraMoveListener(() -> {
                    if (!mInitialMapZoom) {
                        mInitialMapZoom = true;
                        updateForSelectedMapStyle();
                    } else {
                        updateZoom();
                    }
                });

                // With a network the map waits up to 10000 ms for tiles; the load callback cancels
                // the timeout and populates. Without one it populates at once.
                if (isNetworkAvailable()) {
                    // Set a map loaded callback to stop the timeout
                    // If the network isn't available, don't go down this route as the tiles
                    // may not have loaded
                    mHandler.postDelayed(mExpiredRunnable, 10000);
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            cancelMapErrorRunnable();
                            populateMap();
                        }
                    });
                } else {
                    cancelMapErrorRunnable();
                    populateMap();
                }

                // Shows the completion dialog when opened with SHOW_TRAIL_COMPLETED_EXTRA on a
                // route, at most once.
                if (mRouteBundle != null && !mTrailCompletedShown && getArgumentBoolean(OnlineMapFragment.SHOW_TRAIL_COMPLETED_EXTRA, false)) {
                    mTrailCompletedShown = true;
                    trailCompleted();
                }
            }
        });

        mToggleMapButton = view.findViewById(R.id.btn_changestyle);
        // The map style toggle button is used only when the toolbar is disabled, since the toolbar
        // has its own style control.
        if (MapToolbarController.Companion.isEnabled()) {
            mToggleMapButton.setVisibility(View.GONE);
        } else {
            applyColorsToView("modules.map.change_map_normal_color", "modules.map.change_map_highlighted_color", mToggleMapButton);
            mToggleMapButton.setTextColor(getColor("modules.map.change_map_text_color", true));
            mToggleMapButton.setText(Theme.getInstance().getString("modules.map.change_map_title"));
            Theme.getInstance().setFont("modules.map.change_map_font", mToggleMapButton);

            mToggleMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMapStyle();
                }
            });
        }

        mCompassButton = view.findViewById(R.id.btn_compass);
        if (Theme.getInstance().getBoolean("modules.map.show_centre_user")) {
            mCompassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateToMyLocation();
                }
            });
        } else {
            mCompassButton.setVisibility(View.GONE);
        }

        View mapListToggleLayout = view.findViewById(R.id.lyt_map_list_toggle);
        TrailBundle trail = getRouteBundle();
        // The map and list toggle is built only for a trail with the theme list option. Controls
        // currently visible over the map are passed to the list controller.
        if (trail != null && Theme.getInstance().getBoolean("modules.map.trail_show_list")) {
            AppCompatButton btnShowMap = view.findViewById(R.id.btn_show_map);
            AppCompatButton btnShowList = view.findViewById(R.id.btn_show_list);
            RecyclerView rvWaypointPlaceList = view.findViewById(R.id.rv_waypoint_place_list);

            List<View> pinViews = new ArrayList<>();
            if (mCompassButton.getVisibility() == View.VISIBLE) {
                pinViews.add(mCompassButton);
            }

            if (mToggleMapButton.getVisibility() == View.VISIBLE) {
                pinViews.add(mToggleMapButton);
            }

            // The toolbar only exists when it is enabled
            if (mMapToolbarController != null) {
                pinViews.add(mMapToolbarController.getContainer());
            }
            mMapListController = new MapListController(getContext(), rvWaypointPlaceList, btnShowMap, btnShowList, pinViews, trail, this);
        } else {
            mapListToggleLayout.setVisibility(View.GONE);
        }

        Context context = getContext();
        // Auto rotate and centre behaviour runs for a trail when the theme enables it or the trail
        // has the "_autobehaviour" badge, and is started at once.
        if (trail != null && context != null && (Theme.getInstance().getBoolean("modules.trails.trail_auto_rotate_centre_behaviour") || trail.hasBadge("_autobehaviour"))) {
            mTrailMapBehaviour = new TrailMapBehaviour(context, trail, true, true, this);
            mTrailMapBehaviour.onResume(context);
        }
    }

    /**
     * Prompts to pause an active trail while browsing other map views, at most once every 5
     * minutes (300000 ms), and never on a single place or on the trail's own route view.
     */
    private void offerToPauseTrail() {
        if (!Theme.getInstance().getBoolean("modules.map.offer_to_pause_trail") || mSinglePlace != null) {
            // Disabled or on a single place
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (mTrailCompletionManager.activeTrail() == null) {
            return;
        }

        if (mSinglePlace != null || (isRoute() && !mShowOnlyTrailStartPoints)) {
            // On a single place or route
            return;
        }

        // The time of this prompt is saved before the dialog shows, so dismissing it still counts
        // toward the interval.
        long now = new Date().getTime();
        long difference = now - mLastOfferedToPauseTrail;
        if (difference < 5 * 60 * 1000) {
            // Don't show too often
            return;
        }

        mLastOfferedToPauseTrail = now;

        new AlertDialog.Builder(context)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("MapActiveTrailTitle"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("MapActiveTrailMessage"))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("MapActiveTrailPause"), (dialog, which) -> {
                    mTrailCompletionManager.stopTrail();
                })
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .show();
    }

    /**
     * Opens the quiz associated with the shown trail; it does nothing without a route or a live
     * activity.
     */
    private void showRouteQuiz() {
        Context context = getContext();
        Activity activity = getActivity();
        if (context == null || activity == null || activity.isFinishing()) {
            return;
        }

        if (mRouteBundle == null) {
            return;
        }

        String bundleId = QuizBundle.Companion.associatedQuizId(context, mRouteBundle);
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra("ARG_QUIZ_BUNDLE_ID", bundleId);
        startActivity(intent);
    }

    /**
     * Flips pin-only visibility, updates the menu icon, shows a toast, and redraws markers without
     * moving the camera (alwaysUpdateBounds false).
     */
    private void toggleMarkers(MenuItem item) {
        mMarkersVisible = !mMarkersVisible;
        if (mMarkersVisible) {
            item.setIcon(R.drawable.markers_visible);
            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_pinonly_visible_message"), Toast.LENGTH_SHORT).show();
        } else {
            item.setIcon(R.drawable.markers_hidden);
            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_pinonly_hidden_message"), Toast.LENGTH_SHORT).show();
        }

        configureVisibleMarkers();
        updateMarkers(false, true, mRouteBundle != null, false, false);
    }

    /**
     * Flips place and waypoint visibility. Waypoint markers are removed and added again only if
     * now visible, then place markers are redrawn with the camera kept where it is.
     */
    private void togglePlacesWaypoints(MenuItem item) {
        mPlacesWaypointsVisible = !mPlacesWaypointsVisible;
        if (mPlacesWaypointsVisible) {
            item.setIcon(R.drawable.pins_visible);
            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_placewaypoint_visible_message"), Toast.LENGTH_SHORT).show();
        } else {
            item.setIcon(R.drawable.pins_hidden);
            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_placewaypoint_hidden_message"), Toast.LENGTH_SHORT).show();
        }

        // Remove existing waypoint markers and add them again if visible
        if (mRouteBundle != null && mWaypointMarkers != null) {
            for (Marker marker : mWaypointMarkers) {
                marker.remove();
            }
            mWaypointMarkers.clear();

            if (mPlacesWaypointsVisible) {
                // A throwaway bounds builder is used because only the markers matter here.
                addWayPoints(mRouteBundle.getWayPoints(), new LatLngBounds.Builder(), false);
            }
        }

        configureVisibleMarkers();
        updateMarkers(false, true, mRouteBundle != null, false, false);
    }

    /**
     * Loads the key image the first time it is needed and gives up when the theme has none. The
     * toolbar is hidden while the key is visible so the two do not overlap.
     */
    private void setMapKeyVisible(boolean visible) {
        if (mMapKey.getDrawable() == null) {
            Context context = getContext();
            int resourceId = Theme.getInstance().getDrawableResource(context, "modules.map.map_key_image");
            if (resourceId == 0) {
                return;
            }

            mMapKey.setImageResource(resourceId);
        }

        mMapKey.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mMapToolbarController != null) {
            if (visible) {
                mMapToolbarController.hide();
            } else {
                mMapToolbarController.show();
            }
        }
    }

    /**
     * Shows the theme's quiz message once per associated quiz, remembered in the "map_quiz"
     * preferences under "shown_map_message_<quizId>".
     */
    private void showAssociatedQuizMessage() {
        if (mRouteBundle == null) {
            return;
        }

        Context context = getContext();
        Activity activity = getActivity();
        if (context == null || activity == null || activity.isFinishing()) {
            return;
        }

        if (!Theme.getInstance().has("modules.quiz.map_trail_show_message")) {
            return;
        }

        String quizId = QuizBundle.Companion.associatedQuizId(context, mRouteBundle);
        if (quizId == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("map_quiz", Context.MODE_PRIVATE);
        String key = String.format("shown_map_message_%s", quizId);
        if (prefs.getBoolean(key, false)) {
            return;
        }

        prefs.edit().putBoolean(key, true).apply();

        String message = Theme.getInstance().getString("modules.quiz.map_trail_show_message");
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    /**
     * Copies the offline tiles asset into storage off the main thread behind a non-cancellable
     * progress dialog, then retries addOfflineTiles in error reporting mode.
     */
    private class CopyOfflineTilesTask extends AsyncTask<File, Void, Boolean> {
        private String mTilesName;
        private ProgressDialog mProgressDialog;

        public CopyOfflineTilesTask(String tilesName) {
            mTilesName = tilesName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_preparing_offline_map"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(File... files) {
            // The copy result is not used; addOfflineTiles checks whether the file now exists.
            return AssetReader.copyAssetToFile(getContext(), mTilesName, files[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mPreparingOfflineTiles = false;

            addOfflineTiles(false);
        }
    }

    /**
     * Adds the offline image overlays one at a time. Each task builds options for the first asset
     * name, removes it from the list, and the next task starts after the overlay is added. Because
     * the overlays list is the fragment's own list, overlays appear there as they are added.
     */
    private static class AddGroundOverlay extends AsyncTask<Integer, Void, GroundOverlayOptions> {
        private List<String> assetNames;
        private final GoogleMap mMap;
        private List<GroundOverlay> overlays;

        public AddGroundOverlay(List<String> assetNames, GoogleMap map, List<GroundOverlay> overlays) {
            this.assetNames = assetNames;
            mMap = map;
            this.overlays = overlays;
        }

        protected GroundOverlayOptions doInBackground(Integer... params) {
            String firstAsset = assetNames.get(0);
            // Bounds key per image, for example "modules.map.offline_image_map1.png", holding
            // southwest latitude, southwest longitude, northeast latitude and northeast longitude.
            String configName = String.format("modules.map.offline_image_%s", firstAsset);
            List<Double> bounds = Theme.getInstance().getList(configName, Double.class);

            LatLng southwestLatLng = new LatLng(bounds.get(0), bounds.get(1));
            LatLng northeastLatLng = new LatLng(bounds.get(2), bounds.get(3));

            LatLngBounds llBounds = new LatLngBounds(southwestLatLng, northeastLatLng);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromAsset(firstAsset);
            GroundOverlayOptions options = new GroundOverlayOptions()
                    .image(bitmapDescriptor)
                    .positionFromBounds(llBounds);
            assetNames.remove(0);
            return options;
        }

        protected void onPostExecute(GroundOverlayOptions options) {
            super.onPostExecute(options);
            GroundOverlay overlay = mMap.addGroundOverlay(options);
            overlays.add(overlay);

            if (assetNames.size() > 0) {
                new AddGroundOverlay(assetNames, mMap, overlays).execute();
            }
        }
    }

    /**
     * Receives the callout dialog so the handler can dismiss it before starting another screen.
     */
    private interface CalloutClickListener {
        void calloutClicked(AlertDialog calloutView);
    }

    /**
     * Resolves a tapped marker as a waypoint, then a visible place by tag, then a trail start.
     * Returning true consumes the tap, so the map does not show its own info window or move the
     * camera; false leaves that default behaviour.
     */
    private class onMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        public boolean onMarkerClick(final Marker marker) {
            int waypointIndex = mWaypointMarkers == null ? -1 : mWaypointMarkers.indexOf(marker);
            if (waypointIndex != -1) {
                PageBundle place = placeForWaypointIndex(waypointIndex);
                Context context = getContext();
                // Tapping a waypoint may check in to its place manually when the trail helper
                // allows it, and a successful check-in suppresses the audio played dialog and
                // notifies the trail behaviour.
                if (mTrailHelper != null && place != null && context != null) {
                    if (mTrailHelper.performManualPlaceCheckInIfAble(context, place, mRouteBundle, getLastLocation())) {
                        squashAudioPlayedDialog();

                        if (mTrailMapBehaviour != null) {
                            mTrailMapBehaviour.trailCheckIn();
                        }
                    }
                }

                if (place != null && Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
                    if (place.disablePlacePage && mTapPlayAudioIfPlacePageDisabled) {
                        playPlaceAudio(place);
                    } else {
                        showLinkedPlace(place);
                    }
                } else {
                    // The trail is loaded again by id to read the waypoint title and description.
                    TrailBundle route = getWalkingRouteBundle();
                    showWayPointInformation(route.getWaypointTitle(waypointIndex), route.getWaypointDescription(waypointIndex), waypointIndex);
                }

                return true;
            }

            String pageBundleId = (String) marker.getTag();
            for (PageBundle page : mVisiblePlaces) {
                if (page.getBundleId().equals(pageBundleId)) {
                    if (page.disablePlacePage && mTapPlayAudioIfPlacePageDisabled) {
                        // A place with a disabled page and no audio returns false, leaving the tap
                        // to the map's default handling.
                        if (!AudioPlaybackRequest.Companion.isPlaceHasAudio(page)) {
                            return false;
                        }

                        playPlaceAudio(page);
                    } else if (page.isPinOnly()) {
                        String description = page.getSubtitle();
                        // Pin-only places with no subtitle consume the tap without showing
                        // anything.
                        if (description == null || description.isEmpty()) {
                            return true;
                        }

                        // Show pin only description
                        new AlertDialog.Builder(getContext())
                                .setTitle(page.getTitle())
                                .setMessage(page.getSubtitle())
                                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                                .show();
                    } else {
                        showPlaceInformation(page);
                    }

                    return true;
                }
            }

            int startIndex = mRouteStartMarkers == null ? -1 : mRouteStartMarkers.indexOf(marker);
            if (startIndex != -1) {
                String bundleId = (String) mRouteStartMarkers.get(startIndex).getTag();
                TrailBundle route = LanbeTroBundleManager.getBundle(getContext(), bundleId, "Trails", null, TrailBundle.class);

                showRouteInformation(route);
                return true;
            }

            return false;
        }
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_google_map;
    }

    @Override
    public void handleCustomAction(String action) {
        // Not used here
    }

    @Override
    public void locationUpdated() {
        super.locationUpdated();

        updateAccuracyLabel();

        if (mMapToolbarController != null) {
            mMapToolbarController.locationUpdated(getLastLocation());
        }
    }

    /**
     * Shows a hint when there is no location fix or its accuracy radius exceeds the theme
     * threshold, for example 50 m against 30 m. The label is made visible only when the theme
     * enables it, and tapping it hides it.
     */
    private void updateAccuracyLabel() {
        if (Theme.getInstance().getBoolean("modules.map.show_accuracy_helper")) {
            mAccuracyHelper.setVisibility(View.VISIBLE);
        }

        String question = null;
        Location location = getLastLocation();
        if (location == null) {
            question = Localiser.INSTANCE.stringForIdentifier("MapAccuracyNoLocation");
        } else {
            float accuracy = location.getAccuracy();
            if (accuracy > Theme.getInstance().getFloat("modules.location_alerts.accuracy")) {
                question = Localiser.INSTANCE.stringForIdentifier("MapAccuracyLow");
            }
        }

        if (question == null) {
            mAccuracyHelper.setVisibility(View.GONE);
        } else {
            // Localised strings hold a literal backslash-n, which is turned into a real line break
            // here.
            mAccuracyHelper.setText(question.replace("\\n", "\n"));
            mAccuracyHelper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAccuracyHelper.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Converts the toolbar's style choice into a map type string and applies it.
     */
    @Override
    public void mapStyleChanged(MapLayerStyle style, Context context) {
        switch (style) {
            case STREET:
                mCurrentMapType = MAP_TYPE_NORMAL;
                break;
            case OFFLINE_STREET:
                mCurrentMapType = MAP_TYPE_OFFLINE_TILES_NORMAL;
                break;
            case SATELLITE:
                mCurrentMapType = MAP_TYPE_SATELLITE;
                break;
            case OFFLINE:
                mCurrentMapType = MAP_TYPE_OFFLINE_TILES;
                break;
        }

        updateForSelectedMapStyle();
    }

    @Override
    public void setAutoCentering(boolean autoCentred) {
        if (rotationHelper == null) {
            return;
        }

        rotationHelper.setCenteringEnabled(autoCentred);
    }

    @Override
    public void setAutoRotation(boolean autoRotated) {
        if (rotationHelper == null) {
            return;
        }

        rotationHelper.setRotationEnabled(autoRotated);

        // Turning rotation off animates the bearing back to 0 so north points up again.
        if (!autoRotated) {
            CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition()).bearing(0).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void rotationDisabledAsUserTooFarAway() {
    }

    /**
     * Animates to the coordinate at the trail check-in zoom; the position is built first, and the
     * move is skipped if the map is not ready.
     */
    @Override
    public void centreMapOnCoordinate(double latitude, double longitude) {
        float zoom = trailWaypointCheckinZoom();
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .build();
        if (mMap == null) {
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void setZoomLevelToTrailWaypointDefault() {
        float zoom = trailWaypointCheckinZoom();
        mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * Uses the theme check-in zoom, 17 when unset (0), and lets the trail's "_autozoom" tag value
     * from TagHelper take its place; a null result keeps the theme zoom.
     */
    private float trailWaypointCheckinZoom() {
        float zoom = Theme.getInstance().getFloat("modules.trails.trail_waypoint_checkin_zoom");
        if (zoom == 0) {
            zoom = 17.0f;
        }

        Integer customZoom = TagHelper.INSTANCE.tagIntValue(mRouteBundle, "_autozoom", (int)zoom);
        if (customZoom == null) {
            return zoom;
        }

        return customZoom;
    }

    @Override
    public void resetMapZoom() {
        moveCameraOnFirstView(true);
    }

    /**
     * Only the four toolbar styles map back; the offline overlay and image types report STREET.
     */
    @Override
    public MapLayerStyle currentMapStyle() {
        if (mCurrentMapType == null) {
            return MapLayerStyle.STREET;
        }

        switch (mCurrentMapType) {
            case MAP_TYPE_SATELLITE:
                return MapLayerStyle.SATELLITE;
            case MAP_TYPE_OFFLINE_TILES:
                return MapLayerStyle.OFFLINE;
            case MAP_TYPE_OFFLINE_TILES_NORMAL:
                return MapLayerStyle.OFFLINE_STREET;
            case MAP_TYPE_NORMAL:
            default:
                return MapLayerStyle.STREET;
        }
    }

    @Override
    public boolean isAutoRotationEnabled() {
        if (rotationHelper == null) {
            return false;
        }

        return rotationHelper.isAutoRotationEnabled();
    }

    @Override
    public boolean isAutoCenteringEnabled() {
        if (rotationHelper == null) {
            return false;
        }

        return rotationHelper.isAutoCenteringEnabled();
    }

    /**
     * Centring is reported unavailable before rotation tracking exists or while the location is
     * not near enough to the known locations.
     */
    @Override
    public boolean isAutoCenteringUnavailable() {
        return rotationHelper == null || !rotationHelper.isLocationNearEnoughToKnownLocation();
    }

    @Override
    public void requestAutoCenteringDisabled() {
        if (rotationHelper == null) {
            return;
        }

        rotationHelper.setCenteringEnabled(false);
    }

    @Override
    public void toolbarShowFilter() {
        AlertDialog dialog = createCategoryChooser();
        dialog.show();
    }

    /**
     * Without the open places setting, the waypoint whose place id matches opens its waypoint
     * dialog. With it, the place is checked in when possible and then opened, or its audio is
     * played when the page is disabled.
     */
    @Override
    public void onMapListDidSelectWaypoint(DefinedWaypoint waypoint) {
        Context context = getContext();
        if (context == null || mRouteBundle == null) {
            return;
        }

        if (!Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
            List<DefinedWaypoint> definedWaypoints = mRouteBundle.getDefinedWaypoints();
            for (int i = 0; i < definedWaypoints.size(); i++) {
                if (waypoint.getPlaceBundleId() == definedWaypoints.get(i).getPlaceBundleId()) {
                    showWayPointInformation(mRouteBundle.getWaypointTitle(i), mRouteBundle.getWaypointDescription(i), i);
                    return;
                }
            }

            return;
        }

        PageBundle bundle = LanbeTroBundleManager.getBundle(context, waypoint.getPlaceBundleId(), "PageBundles", "place", PageBundle.class);
        if (bundle != null) {
            if (mTrailHelper != null && mTrailHelper.performManualPlaceCheckInIfAble(context, bundle, mRouteBundle, getLastLocation())) {
                squashAudioPlayedDialog();

                if (mTrailMapBehaviour != null) {
                    mTrailMapBehaviour.trailCheckIn();
                }
            }

            if (bundle.disablePlacePage && mTapPlayAudioIfPlacePageDisabled) {
                playPlaceAudio(bundle);
            } else {
                showLinkedPlace(bundle);
            }
        }
    }

    /**
     * This method is called when the map list controller wants to show the place page.
     *
     * @param place The place to show. 
     */
    @Override
    public void onMapListDidSelectPlace(PageBundle place) {
        showLinkedPlace(place);
    }

    /**
     * Hides the map fragment and reloads the list with the latest location when switching to it,
     * then rebuilds the menu so map actions disappear.
     */
    @Override
    public void onListShown() {
        if (!mMapView.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(mMapView);
            transaction.commit();

            mMapListController.reloadData(getContext(), getLastLocation());
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Shows the map fragment again and rebuilds the menu so the map actions return.
     */
    @Override
    public void onMapShow() {
        if (mMapView.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.show(mMapView);
            transaction.commit();
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Returns all place bundles, or only those whose ids are in PAGE_BUNDLE_IDS_EXTRA when that
     * argument is passed, keeping the bundle manager's order.
     */
    private List<PageBundle> getPlaces() {
        Context context = getContext();
        //noinspection ConstantConditions
        if (context == null) {
            // Unlikely
            return new ArrayList<>();
        }

        List<PageBundle> allPlaces = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle.class);
        List<String> pageBundleIds = getArgumentStringListOrNull(OnlineMapFragment.PAGE_BUNDLE_IDS_EXTRA);
        if (pageBundleIds == null) {
            return allPlaces;
        }

        List<PageBundle> pages = new ArrayList<>();
        for (PageBundle page : allPlaces) {
            if (pageBundleIds.contains(page.getBundleId())) {
                pages.add(page);
            }
        }

        return pages;
    }
}
