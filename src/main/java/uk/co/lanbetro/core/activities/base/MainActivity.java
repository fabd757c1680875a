/*
 * Hosts the app's main screen and picks between a bottom-tab layout and a side-drawer layout from
 * the theme's "tabs" key, then swaps module fragments into the content frame through showFragment.
 * onCreate wires the chosen layout and shows either the starting module or a route URL taken from
 * the launching intent. The drawer menu is built from theme JSON into NavigationItem objects that
 * selectDrawerItem later matches against tapped menu ids. Location, beacon and permission
 * callbacks are forwarded to whichever fragment holds MAIN_FRAGMENT_TAG, and the closest-place
 * drawer header is refreshed from location, beacon and room-change broadcast events. Content
 * update checks are guarded by a flag on the application object and end in either an alert or a
 * flag that a RichContentFragment is told about.
 */
package uk.co.lanbetro.core.activities.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.navigation.NavigationItem;
import uk.co.lanbetro.core.activities.navigation.NavigationMenuBuilder;
import uk.co.lanbetro.core.activities.navigation.NewNavigationMenuBuilder;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.audio.AudioServiceBridge;
import uk.co.lanbetro.core.cms.BundleRegistry;
import uk.co.lanbetro.core.cms.BundleUpdaterListener;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.NewApiBundleUpdater;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.PremiumContentManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment;
import uk.co.lanbetro.core.modules.audio.PersistentAudioButton;
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.quiz.QuizContext;
import uk.co.lanbetro.core.modules.quiz.QuizController;
import uk.co.lanbetro.core.modules.quiz.QuizListFragment;
import uk.co.lanbetro.core.modules.rewards.RewardsFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.search.SearchFragment;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;
import uk.co.lanbetro.core.modules.survey.SurveysListFragment;
import uk.co.lanbetro.core.modules.tabbar.TabBarController;
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment;
import uk.co.lanbetro.core.modules.terms.TermsActivity;
import uk.co.lanbetro.core.modules.terms.TermsFragment;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.modules.updater.PartialSyncFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationServiceHelper;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.wordpress.WordPressUpdater;

/**
 * Main activity and location delegate. The drawer-related fields are null in tabs mode, and some
 * of them are also null when the menu is hidden. For that reason, drawer code is guarded by null
 * checks on mDrawerToggle, mNavigationItems or mClosestPlacePOILabel.
 */
public class MainActivity extends BaseActivity implements LocationHelper.LocationHelperDelegate {
    /**
     * Tag given to every fragment that showFragment inserts without its own tag. Permission,
     * location, beacon and update callbacks find the current fragment by this tag, so fragments
     * added under a module tag in tabs mode are not reached by them.
     */
    public static final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT";
    /**
     * Intent extra holding a route URL string. When present it replaces the default starting
     * module, and it is parsed with URI.create before being handed to showModule.
     */
    public static final String EXTRA_ROUTE_URL = "ROUTE_URL";
    /**
     * Boolean intent extra, read only in drawer mode together with EXTRA_ROUTE_URL. True sends the
     * URL to showModule; false or absent sends it to handleUrl.
     */
    public static final String EXTRA_SHOW_INTENT_FRAGMENT = "SHOW_INTENT_FRAGMENT";

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private NavigationView mNavigationDrawer;
    /**
     * The closest-place header labels stay null until setupDrawerHeader inflates the header.
     * updateDrawerHeader treats a null mClosestPlacePOILabel as "no header yet".
     */
    private TextView mClosestPlaceDistanceLabel;
    private View mAudioPlayerContainer;
    private TextView mClosestPlacePOILabel;
    public PersistentAudioButton mPersistentAudioButton;
    /**
     * Only created in tabs mode; it stays null when the drawer layout is used.
     */
    private TabBarController tabBarController;
    /**
     * Tag passed to the most recent showFragment call, including null for untagged replacements.
     * The next tagged call hides the fragment found under this tag.
     */
    private String activeFragmentTag;

    /**
     * Bound to the audio service in onStart and unbound in onStop.
     */
    private AudioServiceBridge audioServiceBridge = new AudioServiceBridge();

    /**
     * Filled by setupDrawerContent, so it stays null in tabs mode or when menu.hidden is true.
     * Both selectDrawerItem and showDefaultFragment search it.
     */
    private List<NavigationItem> mNavigationItems;
    /**
     * Menu id returned by NavigationMenuBuilder.build. showDefaultFragment checks it when it falls
     * back to the home or page fragment.
     */
    private int mDefaultMenuItemId;
    /**
     * Comes from NewNavigationMenuBuilder.defaultItem when menu.groups exists. Otherwise
     * createNavigationItems sets it to the last show_on_start module, or to the first page item
     * when no module claims it.
     */
    private NavigationItem mDefaultMenuItem;

    /**
     * Created only for update API version "2" inside checkForUpdates.
     */
    private NewApiBundleUpdater mNewApiBundleUpdater = null;
    /**
     * Set only when updates are offered through the nav button rather than a dialog, and read
     * through isUpdatedDetected.
     */
    private boolean mUpdateDetected = false;

    private WordPressUpdater mWordPressUpdater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MediaLibrary is prepared before the layout is inflated or any fragment is created.
        MediaLibrary.INSTANCE.cachedScaledDensity(this);
        MediaLibrary.INSTANCE.setup(this, false, false);

        // The same "tabs" key is tested again below to choose the matching wiring. Each branch
        // looks up views that belong to its own layout, so the two tests must stay in step.
        if (Theme.getInstance().has("tabs")) {
            setContentView(R.layout.activity_master_tabs);
        } else {
            setContentView(R.layout.activity_master);
        }

        // Wraps the floating action button. Its audio service bridge is attached later, in the
        // callback that onStart registers.
        mPersistentAudioButton = new PersistentAudioButton((FloatingActionButton)findViewById(R.id.fab_persistent_audio_button), false);

        mToolbar = findViewById(R.id.toolbar);
        // The toolbar is styled by setupToolbar before it becomes the support action bar, which
        // configureToolbarTitleImage later relies on.
        setupToolbar(mToolbar);
        setSupportActionBar(mToolbar);

        if (Theme.getInstance().has("tabs")) {
            // Tabs mode

            tabBarController = new TabBarController(this);

            BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
            // Each tab's fragment is shown with its module name as the tag, and module is passed
            // as null. A tab switched back to is therefore re-shown rather than recreated unless
            // the controller passes replace as true, and no drawer item is checked.
            tabBarController.configureBottomNavigationView(bottomNavigationView, (fragment, moduleName, replace) -> {
                showFragment(fragment, null, null, moduleName, replace);
                return null;
            });

            // Acts only when the intent carries EXTRA_ROUTE_URL; without it nothing is shown here.
            showDefaultActivity();

        } else {
            // Hamburger menu mode

            mDrawer = findViewById(R.id.drawer_layout);
            mAudioPlayerContainer = findViewById(R.id.audio_miniplayer_container);
            // Must run after mDrawer and mToolbar are set, because setupDrawerToggle passes both
            // to ActionBarDrawerToggle.
            mDrawerToggle = setupDrawerToggle();

            // A hidden menu removes the hamburger indicator and locks the drawer closed. The
            // navigation view, items and header are then never built, so mNavigationItems and the
            // header labels stay null.
            if (Theme.getInstance().getBoolean("menu.hidden") == true) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawer.addDrawerListener(mDrawerToggle);

                mNavigationDrawer = findViewById(R.id.left_drawer);
                // Order matters here. setupDrawer reads mAudioPlayerContainer, setupDrawerContent
                // fills mNavigationItems before showDefaultFragment searches them, and the header
                // is built last.
                setupDrawer(mNavigationDrawer);

                setupDrawerContent(mNavigationDrawer);
                setupDrawerHeader(mNavigationDrawer);
            }

            // Runs even when the menu is hidden; showDefaultFragment then finds no items and falls
            // back to the home or page fragment.
            showDefaultFragment();
        }

        // Runs after the starting screen is shown, so a "URL" extra is handled on top of whatever
        // module was opened above.
        handlePossibleNotificationUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, but the work only happens once the updater is enabled and the
        // application's update-check flag is still unset.
        checkForUpdates();

        // Get information for New Place updates
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registered on every resume and paired with the unregister in onPause, so room-change
        // broadcasts only refresh the header while the activity is in the foreground.
        manager.registerReceiver(roomChangedReceiver, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_CURRENT_PLACE_CHANGED()));
        // Skips the header refresh in tabs mode; updateDrawerHeader also returns early if the
        // header was never inflated.
        if (mDrawerToggle != null) {
            updateDrawerHeader();
        }

        mPersistentAudioButton.onResume(this);

        // Show terms screen
        if (Theme.getInstance().getBoolean("modules.terms.enabled") && !TermsFragment.Companion.isTermsAccepted(this)){
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
        }

        // Shown on each resume for as long as isAllPurchased returns true.
        if (PremiumContentManager.INSTANCE.isAllPurchased()) {
            showNotForReleaseAlert();
        }
    }

    @Override
    protected void onPause() {
        // Get information for New Place updates
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Unregisters the receiver that onResume registered; the two calls must stay paired.
        manager.unregisterReceiver(roomChangedReceiver);

        mPersistentAudioButton.onPause(this);

        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Bind to audio service
        audioServiceBridge.onFragmentStart(this, () -> {
            mPersistentAudioButton.setAudioServiceBridge(audioServiceBridge);
            return Unit.INSTANCE;
        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from audio service
        audioServiceBridge.onFragmentStop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In tabs mode there is no toggle, so the configuration change only reaches the base
        // class.
        if (mDrawerToggle != null) {
            // Pass any configuration change to the drawer toggle
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /* ---------------------- Options Menu ---------------------- */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In tabs mode every item falls straight through to the base class.
        if (mDrawerToggle != null) {
            // The action bar home/up action should open or close the drawer.
            // ActionBarDrawerToggle will take care of this.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }

            // A home press that the toggle did not consume still opens the drawer from the start
            // edge.
            if (item.getItemId() == android.R.id.home) {
                mDrawer.openDrawer(GravityCompat.START);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded to the fragment shown under MAIN_FRAGMENT_TAG, since
        // fragments shown under a module tag are not looked up here.
        Fragment f = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (f != null) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The location service is started after any permission result when location alerts or
        // beacons are enabled, whatever the request code or grant outcome.
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") ||
                Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            LocationServiceHelper.INSTANCE.startService(this);
        }
    }

    /**
     * Needs the support action bar that onCreate sets. It hides the title text and shows the given
     * drawable resource as the toolbar logo instead.
     */
    public void configureToolbarTitleImage(Integer resourceId) {
        // Remove title text, and instead use a logo
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        mToolbar.setLogo(resourceId);
    }

    /*
	 * ---------------------- Side Menu
	 * ----------------------
	 */
    private void setupDrawer(NavigationView navigationView) {
        // Applies theme colours, item text and icon tints, and an optional item background to the
        // navigation view.
        Theme themeInstance = Theme.getInstance();

        themeInstance.applyColorToView("menu.ui_background_color", navigationView);

        // The same theme key is passed for both arguments, so the generated state list uses one
        // colour across its states.
        ColorStateList itemTextColor = themeInstance.generateColorStateList("menu.ui_item_text_color", "menu.ui_item_text_color");
        navigationView.setItemTextColor(itemTextColor);

        ColorStateList itemIconTintColor = themeInstance.generateColorStateList("menu.ui_item_icon_tint_color", "menu.ui_item_icon_tint_color");
        navigationView.setItemIconTintList(itemIconTintColor);

        // An item background drawable is set only when the theme names one.
        if (themeInstance.has("menu.ui_item_background")) {
            navigationView.setItemBackgroundResource(
                    themeInstance.getDrawableResource(this, "menu.ui_item_background"));
        }

        // Hides the mini player container in the drawer unless modules.page.nxaudioplayer is true.
        // mAudioPlayerContainer must already be looked up, which onCreate does before calling
        // this.
        if (Theme.getInstance().getBoolean("modules.page.nxaudioplayer") == false) {
            mAudioPlayerContainer.setVisibility(View.GONE);
        }
    }

    private void setupDrawerHeader(NavigationView navigationDrawer) {
        Theme themeInstance = Theme.getInstance();

        // Inflates the closest-place row as the drawer header and keeps references to its two
        // dynamic labels for updateDrawerHeader.
        View view = navigationDrawer.inflateHeaderView(R.layout.menu_li_closest_place);
        ImageView img = view.findViewById(R.id.img_closest_place);
        img.setImageResource(Theme.getInstance().getDrawableResource(this, "menu.closest_place_icon"));
        // The icon is tinted only when menu icons are tinted in general, which is the same flag
        // setupDrawerContent checks.
        if (Theme.getInstance().getBoolean("menu.tint_menu_icons")) {
            img.setColorFilter(Theme.getInstance().getColor("menu.ui_closest_place_icon_tint_color"));
        }

        TextView staticText = view.findViewById(R.id.textStatic);
        // A heading from the theme overrides the localised "ClosestPlaceTitle" string.
        if (Theme.getInstance().has("menu.closest_place_heading")) {
            staticText.setText(Theme.getInstance().getString("menu.closest_place_heading"));
        } else {
            staticText.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceTitle"));
        }
        themeInstance.setFont("menu.ui_closest_place_line1_font", staticText);
        themeInstance.applyColorToTextView("menu.ui_closest_place_line1_color", staticText);

        mClosestPlacePOILabel = view.findViewById(R.id.textPOI);
        themeInstance.setFont("menu.ui_closest_place_line2_font", mClosestPlacePOILabel);
        themeInstance.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlacePOILabel);

        // The distance label shares the colour and font keys of the POI line, so both read as a
        // single second line.
        mClosestPlaceDistanceLabel = view.findViewById(R.id.textDistance);
        themeInstance.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlaceDistanceLabel);

        themeInstance.applyColorToView("menu.ui_closest_place_background_color", view);
        themeInstance.setFont("menu.ui_closest_place_line2_font", mClosestPlaceDistanceLabel);

        // Tapping the header opens the closest place, subject to the checks in closestPlaceTapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closestPlaceTapped();
            }
        });

        // Fills the header straight away, before any location or beacon update arrives.
        updateDrawerHeader();
    }

    /**
     * Opens PlaceActivity with the place's bundle id only when a closest place exists and its
     * distance string from mLastLocation is not "unknown". Otherwise the tap is ignored.
     */
    private void closestPlaceTapped() {
        PageBundle page = getClosestPlace();
        if (page != null && !page.getDistanceString(this, mLastLocation).equals("unknown")) {
            Intent intent = new Intent(this, PlaceActivity.class);
            intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", page.getBundleId());
            startActivity(intent);
        }
    }

    /**
     * Picks one of two display modes. The beacon mode shows the room title with no distance, and
     * the location mode shows the title plus a bracketed distance.
     */
    private void updateDrawerHeader() {
        // The header only exists when the side menu has been built
        if (Theme.getInstance().getBoolean("menu.hidden") == true || mClosestPlacePOILabel == null) {
            return;
        }

        PageBundle closestPlace = getClosestPlace();

        // Beacon mode is forced by closest_place_use_beacons, or chosen by the "if_available" flag
        // only when a place is known. For example, with use_beacons false, if_available true and
        // no place, the else branch runs, distance stays null, and the label reads
        // "ClosestPlaceYouNotFound".
        if (Theme.getInstance().getBoolean("menu.closest_place_use_beacons") ||
                (Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available") == true &&
                        closestPlace != null)) {
            // In forced beacon mode with no place, the "ClosestPlaceNoRoom" text is shown instead
            // of a title.
            if (closestPlace == null) {
                mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceNoRoom"));
            } else {
                mClosestPlacePOILabel.setText(closestPlace.getTitle());
            }
            mClosestPlaceDistanceLabel.setText("");

        } else {
            String distance = null;

            if (closestPlace != null) {
                distance = closestPlace.getDistanceString(this, getLastLocation());
            }

            // A known distance string d becomes "(d)" beside the title. A null place, or a
            // distance of "unknown", shows the not-found text and clears the distance.
            if ((distance != null) && !distance.equals("unknown")) {
                mClosestPlacePOILabel.setText(closestPlace.getTitle());
                mClosestPlaceDistanceLabel.setText("("+distance+")");
            } else {
                mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceYouNotFound"));
                mClosestPlaceDistanceLabel.setText("");
            }
        }
    }

    private ActionBarDrawerToggle setupDrawerToggle() {

        // The toggle links the drawer to the toolbar's navigation button using the open and close
        // description strings.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar,
                R.string.drawer_open, R.string.drawer_close);
        // Tints the hamburger and arrow drawable with the theme's nav button colour.
        toggle.getDrawerArrowDrawable().setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_ATOP);

        return toggle;
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // Every tap on the drawer is routed to selectDrawerItem, and its boolean result tells
        // NavigationView whether to mark the item as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return selectDrawerItem(menuItem);
                    }
                });

        // Build the navigation items and populate the menu
        Menu menu = navigationView.getMenu();
        // With menu.groups, NewNavigationMenuBuilder supplies both the items and the default item.
        // Otherwise createNavigationItems builds them and sets mDefaultMenuItem as a side effect.
        if(Theme.getInstance().has("menu.groups")) {
            NewNavigationMenuBuilder newNavigationMenuBuilder = new NewNavigationMenuBuilder();
            mNavigationItems = newNavigationMenuBuilder.buildFromTheme(this);
            mDefaultMenuItem = newNavigationMenuBuilder.defaultItem(mNavigationItems);
        }else {
            mNavigationItems = createNavigationItems();
        }

        NavigationMenuBuilder builder = new NavigationMenuBuilder(this, menu, mNavigationItems);
        // Adds the items to the menu and returns the id of the default item, which
        // showDefaultFragment may later check.
        mDefaultMenuItemId = builder.build(mDefaultMenuItem);


        // Clearing the tint list makes the drawer show icons in their own colours.
        if (Theme.getInstance().getBoolean("menu.tint_menu_icons") == false) {
            mNavigationDrawer.setItemIconTintList(null);
        }
    }

    /**
     * Builds the flat item list in this order: a modules heading, one item per recognised entry of
     * menu.modules, then optional pages, settings and content-update sections.
     */
    private List<NavigationItem> createNavigationItems() {
        Theme themeInstance = Theme.getInstance();

        List<NavigationItem> items = new ArrayList<NavigationItem>();

        // The single-argument NavigationItem is a section title. navigationItemSelected only acts
        // on ACTION items, so a title does nothing when tapped.
        items.add(new NavigationItem(themeInstance.getString("menu.sections.title_modules")));

        List<JSONObject> modules = themeInstance.getList("menu.modules", JSONObject.class);
        List<String> enabledModules = themeInstance.getList("enabled_modules", String.class);
        String currentLanguage = Localiser.INSTANCE.getCurrentLanguage();
        for (JSONObject module : modules) {
            try {
                // Skip modules restricted to other languages
                if (module.has("restrict_languages")) {
                    JSONArray array = module.getJSONArray("restrict_languages");
                    boolean languageAllowed = false;
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getString(i).equals(currentLanguage)) {
                            languageAllowed = true;
                            break;
                        }
                    }
                    if (!languageAllowed) {
                        continue;
                    }
                }

                // "module", "title" and "icon" are required. A missing key throws JSONException,
                // which drops only this entry through the catch below.
                String moduleName = module.getString("module");

                String title = Localiser.INSTANCE.translate(module.getString("title"));
                String iconName = module.getString("icon");
                JSONObject config = null;
                if (module.has("config")) {
                    config = module.getJSONObject("config");
                }

                boolean showOnStart = false;
                if (module.has("show_on_start")) {
                    if (module.getBoolean("show_on_start")) {
                        showOnStart = true;
                    }
                }

                // getIdentifier returns 0 when the theme names a drawable that does not exist.
                int icon = getResources().getIdentifier(iconName, "drawable", getPackageName());

                Bundle bundle = new Bundle();
                Class<?> fragmentClass = null;
                Runnable runnable = null;
                // A module name that matches no case leaves both fragmentClass and runnable null,
                // so no item is added for it.
                switch (moduleName) {
                    case "destinations":
                        fragmentClass = DestinationSelectorFragment.class;
                        break;
                    case "trails":
                        if (themeInstance.getBoolean("modules.trails.use_cards")) {
                            fragmentClass = TrailCardsFragment.class;
                        } else {
                            fragmentClass = TrailsListFragment.class;
                        }
                        break;
                    case "badges":
                        fragmentClass = BadgeGroupsFragment.class;
                        break;
                    case "tagslist":
                        fragmentClass = TagsListFragment.class;
                        break;
                    case "surveys":
                        fragmentClass = SurveysListFragment.class;
                        break;
                    case "ask_expert":
                        fragmentClass = ExpertIntroFragment.class;
                        break;
                    case "home":
                        fragmentClass = HomeScreenFragment.class;
                        break;
                    case "places":
                        // The places list may be filtered by badges from config and given a custom
                        // title. Each is put in the bundle only when present.
                        ArrayList<String> badges = badgesFromConfig(config);
                        if (badges != null) {
                            bundle.putStringArrayList(
                                    "EXTRA_BADGES", badges);
                        }
                        String placesTitle = null;
                        if(config != null) {
                            if (config.has("title")) {
                                placesTitle = config.getString("title");
                            }
                        }
                        if(placesTitle != null) {
                            bundle.putString("EXTRA_TITLE", placesTitle);
                        }
                        fragmentClass = PlacesListFragment.class;
                        break;
                    case "updater":
                        fragmentClass = UpdaterFragment.class;
                        break;
                    case "map":
                        fragmentClass = OnlineMapFragment.class;
                        // The map can start filtered by a badge and can be limited to trail start
                        // pins, depending on the config keys present.
                        if (config != null) {
                            if (config.has("badge")) {
                                bundle.putString("DEFAULT_FILTER_EXTRA", config.getString("badge"));
                            }
                            if(config.has("only_show_trail_start_pins")) {
                                bundle.putBoolean("ONLY_SHOW_ROUTE_START_PINS_EXTRA",
                                        config.getBoolean("only_show_trail_start_pins"));
                            }
                        }
                        break;
                    case "quiz":
                        // A quiz becomes an action item that runs code instead of showing a
                        // fragment. Without a quiz_id nothing is added.
                        if (config != null && config.has("quiz_id")) {
                            final String quizId = config.getString("quiz_id");
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    QuizController quizController = new QuizController(quizId, MainActivity.this);

                                    QuizContext quizContext = new QuizContext(MainActivity.this);
                                    quizContext.load(quizId);

                                    // The quiz's saved state decides the screen: a started quiz
                                    // opens its list, otherwise its intro is shown. Each run also
                                    // logs a "QuizViewed" analytics event.
                                    if (quizContext.isQuizStarted()) {
                                        quizController.showList();
                                    } else {
                                        quizController.showIntro();
                                    }

                                    AnalyticsManager.INSTANCE.event(new AnalyticsEvent(
                                            "QuizViewed", quizId, null));
                                }
                            };
                        }
                        break;
                    case "quizzes":
                        fragmentClass = QuizListFragment.class;
                        break;
                    case "noticeboard":
                        fragmentClass = NoticeboardFragment.class;
                        break;
                    case "rewards":
                        fragmentClass = RewardsFragment.class;
                        break;
                    case "search":
                        fragmentClass = SearchFragment.class;
                        break;
                    case "category":
                        fragmentClass = WordPressCategoryFragment.class;
                        if (config != null) {
                            // parentId takes precedence over categoryId. The two boolean flags are
                            // only read alongside parentId, and the title is always passed.
                            if (config.has("parentId")) {
                                bundle.putString("TAXONOMY", config.getString("parentId"));
                                if (config.has("categoriesOff") && config.getBoolean("categoriesOff")) {
                                    bundle.putBoolean("CATEGORIES_OFF", true);
                                }
                                if (config.has("dateFilterOn") && config.getBoolean("dateFilterOn")) {
                                    bundle.putBoolean("DATE_FILTER_ON", true);
                                }
                            } else if (config.has("categoryId")) {
                                bundle.putString("CATEGORY_ID", config.getString("categoryId"));
                            }
                        }
                        bundle.putString("TITLE", title);
                        break;
                    case "treasure_hunt":
                        fragmentClass = TreasureHuntFragment.class;
                        if (config != null && config.has("hunt_id")) {
                            bundle.putString(TreasureHuntFragment.Companion.getHUNT_ID_EXTRA(), config.getString("hunt_id"));
                        }
                        break;
                    case "souvenir_photo":
                        fragmentClass = SouvenirTakePhotoFragment.class;
                        if (config != null && config.has("page")) {
                            bundle.putString("FRAME", config.getString("page"));
                        }
                        break;
                    case "favourites":
                        // Favourites reuse the WordPress category fragment, switched by
                        // SHOW_FAVOURITES, with an optional empty-state text.
                        bundle.putBoolean("SHOW_FAVOURITES", true);
                        if (config != null && config.has("emptyText")) {
                            bundle.putString("EMPTY_TEXT", config.getString("emptyText"));
                        }
                        bundle.putString("TITLE", title);
                        fragmentClass = WordPressCategoryFragment.class;
                        break;
                }


                // These two keys apply to any module type. CONTENT_THEMES limits which content
                // themes the item is offered for, and UNAVAILABLE replaces the default message
                // that navigationItemSelected shows.
                if (config != null) {
                    if (config.has("content_themes")) {
                        ArrayList<String> contentThemes = new ArrayList<>();
                        JSONArray contentThemesJson = config.getJSONArray("content_themes");
                        for (int i = 0; i < contentThemesJson.length(); i++) {
                            contentThemes.add(contentThemesJson.getString(i));
                        }
                        bundle.putStringArrayList("CONTENT_THEMES", contentThemes);
                    }
                    if (config.has("unavailable_message")) {
                        bundle.putString("UNAVAILABLE", config.getString("unavailable_message"));
                    }
                }

                // A fragment item takes precedence over a runnable. When several entries set
                // show_on_start, the last one added becomes mDefaultMenuItem.
                if (fragmentClass != null) {
                    NavigationItem navigationItemAction = new NavigationItem(title, icon, fragmentClass, bundle, showOnStart);
                    items.add(navigationItemAction);
                    if (showOnStart) {
                        mDefaultMenuItem = items.get(items.size() - 1);
                    }
                } else if (runnable != null) {
                    NavigationItem navigationItemAction = new NavigationItem(title, icon, showOnStart, runnable, bundle);
                    items.add(navigationItemAction);
                    if (showOnStart) {
                        mDefaultMenuItem = items.get(items.size() - 1);
                    }
                }

            } catch (JSONException e) {
                // The exception is only printed, and the loop carries on with the next module.
                e.printStackTrace();
            }
        }

        if (enabledModules.contains("pages")) {
            items.add(new NavigationItem(themeInstance.getString("menu.sections.title_pages")));

            List<String> titles = themeInstance.getList("menu.page_titles", String.class);
            List<String> pageIds = themeInstance.getList("menu.pages", String.class);
            List<String> pageIcons = themeInstance.getList("menu.page_icons", String.class);
            // The loop runs over titles, while pageIds and pageIcons are read by the same index.
            // Those lists therefore need at least as many entries as menu.page_titles.
            for (int i = 0; i < titles.size(); i++) {
                String pageId = pageIds.get(i);
                Bundle bundle = new Bundle();
                bundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId);

                int icon = 0;
                if (pageIcons != null) {
                    icon = themeInstance.getDrawableResourceFromFilename(this, pageIcons.get(i));
                }
                // A missing icon list or an unresolved filename falls back to the built-in
                // information icon.
                if (icon == 0) {
                    icon = R.drawable.ic_perm_device_information_black_24dp;
                }

                NavigationItem navigationItemAction = new NavigationItem(titles.get(i), icon,
                        RichContentFragment.class, bundle, false);
                items.add(navigationItemAction);
                // The first page becomes the default only when no module entry set show_on_start.
                if (mDefaultMenuItem == null) {
                    mDefaultMenuItem = navigationItemAction;
                }
            }
        }

        if (enabledModules.contains("settings")) {
            items.add(new NavigationItem(themeInstance.getString("menu.sections.title_settings")));

            // A settings icon that does not resolve (id 0) falls back to the built-in settings
            // icon. The item carries no bundle.
            int icon = themeInstance.getDrawableResource(this, "menu.settings_icon");
            if (icon == 0) {
                icon = R.drawable.ic_settings_black_24dp;
            }
            items.add(new NavigationItem(Localiser.INSTANCE.stringForIdentifier("MenuSettings"),
                    icon, SettingsFragment.class, null, false));
        }

        if (themeInstance.getBoolean("modules.updater.enabled") && !themeInstance.getBoolean("menu.hide_content_update")) {
            int icon = themeInstance.getDrawableResource(this, "menu.update_icon");
            if (icon == 0) {
                icon = R.drawable.ic_content_update;
            }
            // The "stmagnus" updater type uses the partial sync screen, and every other type uses
            // the standard updater fragment.
            if (themeInstance.has("modules.updater.type") && themeInstance.getString("modules.updater.type").equals("stmagnus")) {
                items.add(new NavigationItem(themeInstance.getString("modules.updater.title"),
                        icon, PartialSyncFragment.class, null, false));
            } else {
                items.add(new NavigationItem(themeInstance.getString("modules.updater.title"),
                        icon, UpdaterFragment.class, null, false));
            }
        }

        return items;
    }

    /**
     * Returns the badge names from config, or null when config is null, has no "badges" key, or
     * holds an entry that fails to parse.
     */
    private ArrayList<String> badgesFromConfig(JSONObject config) {
        try {
            if(config != null && config.has("badges")) {
                JSONArray badgeJSONArray = config.getJSONArray("badges");
                ArrayList<String> badges = new ArrayList<>();
                for(int i = 0; i < badgeJSONArray.length(); i++) {
                    badges.add(badgeJSONArray.getString(i));
                }
                return badges;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean selectDrawerItem(MenuItem menuItem) {
        // Linear match on the menu ids assigned by NavigationMenuBuilder. It returns false when no
        // item matches, so the tapped entry is not marked as selected.
        for (NavigationItem navigationItem : mNavigationItems) {
            if (navigationItem.getMenuItemId() == menuItem.getItemId()) {
                return navigationItemSelected(navigationItem);
            }
        }
        return false;
    }

    private boolean navigationItemSelected(NavigationItem navigationItem) {
        // Only ACTION items respond; section titles fall through to false.
        if (navigationItem.getType() == NavigationItem.NavigationItemType.ACTION) {
            // Items not offered for the selected content theme show a dialog and return false. The
            // message comes from the item's UNAVAILABLE value if set, or the built-in sentence
            // otherwise.
            if (navigationItem.isAvailableForContentTheme(LanbeTroBundleManager.getSelectedContentThemeId(this)) == false) {
                String message = "This item is unavailable for the selected content theme.";
                Bundle bundle = navigationItem.getBundle();
                if (bundle != null) {
                    message = bundle.getString("UNAVAILABLE", message);
                }
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                        .show();
                return false;
            }

            if (navigationItem.getFragmentClass() != null) {
                try {
                    // newInstance needs a public no-argument constructor. If instantiation throws,
                    // the error is printed but true is still returned and the drawer stays open.
                    Fragment fragment = navigationItem.getFragmentClass()
                            .newInstance();

                    // The bundle may be null, for example for the settings item.
                    fragment.setArguments(navigationItem.getBundle());

                    // No tag is passed, so the fragment replaces the content under
                    // MAIN_FRAGMENT_TAG.
                    showFragment(fragment, null, null, null, false);

                    // Update the title and close the nav drawer
                    setTitle(navigationItem.getTitleString(this));

                    // mDrawer is only set in drawer mode, so this path relies on being reached
                    // from drawer code.
                    mDrawer.closeDrawer(Gravity.START);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (navigationItem.getRunnable() != null) {
                // Action items, such as a quiz, run their code and close the drawer without going
                // through showFragment.
                navigationItem.getRunnable().run();

                mDrawer.closeDrawer(Gravity.START);

                return true;
            }

        }

        return false;
    }

    /**
     * Tabs-mode start: only a route URL from the intent is handled, passed to showModule with
     * true.
     */
    private void showDefaultActivity() {
        Intent intent = getIntent();

        String url = null;
        if (intent != null && intent.getExtras() != null) {
            url = intent.getExtras().getString(EXTRA_ROUTE_URL);
        }

        if (url != null) {
            IntentBuilderKt.showModule(this, URI.create(url), true);
        }
    }

    /**
     * Drawer-mode start. With no route URL it shows the default navigation item or a fallback
     * screen; with a URL it deep-links instead.
     */
    private void showDefaultFragment() {
        Intent intent = getIntent();

        String url = null;
        if (intent != null && intent.getExtras() != null) {
            url = intent.getExtras().getString(EXTRA_ROUTE_URL);
        }

        if (url == null) {
            NavigationItem defaultItem = null;
            if (mNavigationItems != null) {
                // Takes the first item whose getIsDefault is true. When mNavigationItems is null
                // (menu hidden) the fallback below is used.
                for (NavigationItem item : mNavigationItems) {
                    if (item.getIsDefault()) {
                        defaultItem = item;
                        break;
                    }
                }
            }

            if (defaultItem != null) {
                navigationItemSelected(defaultItem);
            } else {
                Fragment fragment = null;
                Theme themeInstance = Theme.getInstance();

                List<String> whichModules = themeInstance.getList("enabled_modules", String.class);
                // The fallback is the home screen when "home" is an enabled module. Otherwise it
                // is the rich content page whose id is stored in modules.page.show_on_start.
                if (whichModules.contains("home")) {
                    fragment = new HomeScreenFragment();
                } else {

                    fragment = new RichContentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID",
                            themeInstance.getString("modules.page.show_on_start"));
                    fragment.setArguments(bundle);
                }

                if (fragment != null) {
                    showFragment(fragment, null, null, null, false);
                    if (mNavigationItems != null) {
                        // Marks the default menu entry as checked only when the drawer menu was
                        // built.
                        mNavigationDrawer.setCheckedItem(mDefaultMenuItemId);
                    }
                }
            }
        } else {
            // Check whether we should instead show our main fragment with full deep linking
            boolean showFragment;
            if (intent != null && intent.getExtras() != null) {
                showFragment = intent.getExtras().getBoolean(EXTRA_SHOW_INTENT_FRAGMENT);
            } else {
                showFragment = false;
            }

            // EXTRA_SHOW_INTENT_FRAGMENT decides between opening the module for the URL through
            // showModule and general URL handling through handleUrl.
            if (showFragment) {
                IntentBuilderKt.showModule(this, URI.create(url), false);
            } else {
                IntentBuilderKt.handleUrl(this, false, url, null, null, null);
            }
        }
    }

    /**
     * Two modes. With a tag, fragments are kept and switched by hide and show. Without a tag, the
     * content is replaced under MAIN_FRAGMENT_TAG. For example, show "map" and then "home": map is
     * hidden and home is added. Showing "map" again with replace false hides home, shows map and
     * returns early.
     */
    public void showFragment(Fragment fragment, String module, Bundle bundle, String tag, boolean replace) {
        if (bundle != null) {
            // Arguments are set only when a bundle is given, so arguments already set by the
            // caller are kept.
            fragment.setArguments(bundle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (tag != null) {
            // Only the fragment under the last active tag is hidden. After an untagged call
            // activeFragmentTag is null, so nothing is hidden here.
            if (activeFragmentTag != null) {
                Fragment currentFragment = fragmentManager.findFragmentByTag(activeFragmentTag);
                if (currentFragment != null) {
                    fragmentTransaction.hide(currentFragment);
                }
            }

            Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
            if (existingFragment != null) {
                // With replace true, the old fragment under the tag is removed and the new one is
                // added under the same tag in the same transaction.
                if (replace == true) {
                    fragmentTransaction.remove(existingFragment);
                } else {
                    fragmentTransaction.show(existingFragment);
                    fragmentTransaction.commit();
                    // This early return skips the drawer check below.
                    activeFragmentTag = tag;
                    return;
                }
            }
        }

        // Insert the fragment
        if (tag != null) {
            fragmentTransaction.add(R.id.content_frame, fragment, tag);
        } else {
            fragmentTransaction.replace(R.id.content_frame, fragment, MAIN_FRAGMENT_TAG);
        }
        fragmentTransaction.commit();
        activeFragmentTag = tag;

        // Check menu for selected item, if it's a module
        if(module != null) {
            if (mNavigationItems != null) {
                List<JSONObject> items = Theme.getInstance().getList("menu.modules", JSONObject.class);
                for (int i = 0; i < items.size(); i++) {
                    try {
                        JSONObject item = items.get(i);
                        if (item.getString("module").equals(module)) {
                            // Checks the menu item whose id is i + 1, where i is the module's
                            // position in menu.modules. The check only happens when the drawer
                            // menu was built.
                            mNavigationDrawer.setCheckedItem(i + 1);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /* ---------------------- LocationHelperDelegate ---------------------- */

    @Override
    public boolean locationUpdated(Location currentLocation) {
        // The base class is updated first; the header and the main fragment then read the new
        // location.
        super.locationUpdated(currentLocation);

        if (mDrawerToggle != null) {
            // Update any location for Closest Place
            updateDrawerHeader();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
        // Only a BaseFragment under MAIN_FRAGMENT_TAG is told; fragments shown under a module tag
        // are not.
        if (f instanceof BaseFragment) {
            ((BaseFragment)f).locationUpdated();
        }

        return true;
    }

    /* ---------------------- Updating ---------------------- */

    private void checkForUpdates() {
        // Nothing happens unless the updater module is enabled.
        if (!Theme.getInstance().getBoolean("modules.updater.enabled"))
            return;

        // The flag is set before any network work starts. A failed or skipped check is therefore
        // not repeated on later resumes while the flag stays set.
        if (((BaseApplication)getApplication()).isUpdateCheckRun() == false) {
            ((BaseApplication)getApplication()).setUpdateCheckRun(true);
            String jwtAuthenticationUrl = Theme.getInstance().getString("modules.updater.auth_url");
            String serverUrl = Theme.getInstance().getString("modules.updater.download_url");
            String apiKey = Theme.getInstance().getString("modules.updater.key");
            String apiVersion = Theme.getInstance().getString("modules.updater.api_version");

            // API version "2" uses NewApiBundleUpdater, and any other value uses the
            // RemoteBundleDownloader path.
            if (apiVersion.equals("2")) {
                String translationUrl = null;
                if (Theme.getInstance().getBoolean("localised") && Theme.getInstance().has("modules.updater.translation_url")) {
                    // The translation URL is the configured base with the current language code
                    // appended. For example, base "B" and language "fr" give "Bfr".
                    translationUrl = String.format("%s%s", Theme.getInstance().getString("modules.updater.translation_url"), Localiser.INSTANCE.getCurrentLanguage());
                }

                mNewApiBundleUpdater = new NewApiBundleUpdater(this, true, apiKey, jwtAuthenticationUrl, serverUrl, translationUrl, new BundleUpdaterListener() {
                    @Override
                    public void updateCheckComplete(boolean updateRequired) {
                        if (updateRequired) {
                            // The update offer is skipped if the activity is finishing by the time
                            // the asynchronous check completes.
                            if (!isFinishing()) {
                                offerUserChanceToUpdate();
                            }
                        } else {
                            // Should we check WordPress for new data?
                            if (Theme.getInstance().has("modules.wordpress.urls")) {
                                checkForWordPressUpdates();
                            }
                        }
                    }

                    @Override
                    public void progressUpdated(String operation) {
                        // Do nothing on main activity
                    }

                    @Override
                    public void updateCompleted(List<? extends DownloadableAsset> assetsToDownload, Date timestamp) {
                        // Do nothing on main activity
                    }

                    @Override
                    public void updateFailed() {
                        // Do nothing
                    }
                });
                mNewApiBundleUpdater.downloadUpdates();

            } else {
                String appInstance = Theme.getInstance().getString("modules.updater.instance");
                String localisationUrl = null;
                if (Theme.getInstance().getBoolean("localised")) {
                    localisationUrl = Theme.getInstance().getString("modules.updater.localisation_url");
                }

                RemoteBundleDownloader downloader = new RemoteBundleDownloader(appInstance, apiKey, jwtAuthenticationUrl, serverUrl, localisationUrl);
                // An empty auth URL skips authorisation and checks for updates directly.
                if (jwtAuthenticationUrl.equals("")) {
                    checkForUpdatesPostAuthorisation(downloader);
                } else {
                    authorizeThenCheckForUpdates(downloader);
                }
            }
        }
    }

    private void authorizeThenCheckForUpdates(final RemoteBundleDownloader downloader) {
        downloader.authorize(new RemoteBundleDownloader.AuthorizeListener() {
            @Override
            public void authorizeCompleted(boolean successful, String token, VolleyError error) {
                // A failed authorisation is only logged, and no update check follows.
                if (successful) {
                    checkForUpdatesPostAuthorisation(downloader);
                } else {
                    Log.e(MainActivity.class.getName(), "Could not authorise with update service");
                }
            }
        });
    }


    private void checkForUpdatesPostAuthorisation(final RemoteBundleDownloader downloader) {
        // The local registry is loaded before the request, so isUpdateRequired can compare the
        // server date with what it holds.
        final BundleRegistry bundleRegistry = new PreferencesBundleRegistry(this);
        bundleRegistry.load();

        downloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener() {
            @Override
            public void dataLastUpdated(Date dateLastUpdated, String localisationJson, VolleyError error) {
                // A null date, for example after a request error, ends the check silently.
                if (dateLastUpdated != null) {
                    // Skip the update when the bundled content is newer than the server data
                    // and the default language is in use
                    if (Theme.getInstance().has("modules.updater.bundled_content") &&
                            Localiser.INSTANCE.isDefaultLanguage() &&
                            Theme.getInstance().getDate("modules.updater.bundled_content").after(dateLastUpdated) == true) {
                        return;
                    }
                    if (bundleRegistry.isUpdateRequired(dateLastUpdated)) {
                        offerUserChanceToUpdate();
                    } else {
                        // Should we check WordPress for new data?
                        if (Theme.getInstance().has("modules.wordpress.urls")) {
                            checkForWordPressUpdates();
                        }
                    }
                }
            }
        });
    }

    private void checkForWordPressUpdates() {
        // Offers an update only when the WordPress data changed and the activity is not finishing.
        mWordPressUpdater = new WordPressUpdater(this, dataWasUpdated -> {
            if (dataWasUpdated && !isFinishing()) {
                offerUserChanceToUpdate();
            }
        }, true);
        mWordPressUpdater.downloadUpdates();
    }

    private void offerUserChanceToUpdate() {
        // In nav-button mode no dialog is shown. The flag is recorded, and a RichContentFragment
        // under MAIN_FRAGMENT_TAG is told directly. Other fragments can read the flag through
        // isUpdatedDetected.
        if (Theme.getInstance().getBoolean("modules.updater.from_nav_button")) {
            mUpdateDetected = true;

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
            if (f instanceof RichContentFragment) {
                ((RichContentFragment)f).updateDetected();
            }
        } else if (!isFinishing()) {
            // The dialog's positive button calls startUpdate(true), and cancel just dismisses it.
            new AlertDialog.Builder(this).setTitle(Theme.getInstance().getString("modules.updater.title"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("UpdateDetectedBody"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("UpdateNow"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startUpdate(true);
                        }
                    })
                    .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                    .show();
        }
    }

    public void startUpdate(boolean updatedDataDetected) {
        // The "stmagnus" type opens MagnusUpdaterActivity, with SKIP_UPDATE_CHECK added when an
        // update has already been detected. Any other type opens UpdaterActivity, which ignores
        // the argument.
        if (Theme.getInstance().has("modules.updater.type") && Theme.getInstance().getString("modules.updater.type").equals("stmagnus")) {
            Intent intent = new Intent(this, MagnusUpdaterActivity.class);
            if (updatedDataDetected) {
                intent.putExtra("SKIP_UPDATE_CHECK", true);
            }
            startActivity(intent);
        } else {
            // Start updater
            Intent intent = new Intent(this, UpdaterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Handles a "URL" string extra on the launching intent through handleUrl; without it nothing
     * happens.
     */
    private void handlePossibleNotificationUrl() {
        String notificationUrl = null;
        if(getIntent() != null) {
            notificationUrl = getIntent().getStringExtra("URL");
        }
        if (notificationUrl != null) {
            IntentBuilderKt.handleUrl(this, false, notificationUrl, null, null, null);
        }
    }

    @Override
    public void closestBeaconPlaceUpdated(PageBundle place) {
        // After the base class records the new beacon place, the drawer header is refreshed.
        // updateDrawerHeader returns early if the header was never built.
        super.closestBeaconPlaceUpdated(place);

        updateDrawerHeader();
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean unique) {
        super.onBeaconFound(beacon, unique);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
        // Beacon sightings reach only a BaseFragment under MAIN_FRAGMENT_TAG.
        if (f != null) {
            if (f instanceof BaseFragment) {
                ((BaseFragment)f).onBeaconFound(beacon, unique);
            }
        }
    }

    @Override
    public List<Beacon> getBeaconsToFind() {
        // Returns the base class's beacons followed by the main fragment's. Duplicates are not
        // removed.
        List<Beacon> beacons = new ArrayList<Beacon>();

        beacons.addAll(super.getBeaconsToFind());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (f != null) {
            if (f instanceof BaseFragment) {
                beacons.addAll(((BaseFragment)f).getBeaconsToFind());
            }
        }

        return beacons;
    }

    /**
     * Fired by the BeaconManager current-place broadcast while the activity is resumed.
     */
    private BroadcastReceiver roomChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDrawerHeader();
        }
    };

    /**
     * Reports the flag that offerUserChanceToUpdate sets in nav-button mode.
     */
    public boolean isUpdatedDetected() {
        return mUpdateDetected;
    }

    /**
     * Plain alert with a fixed message and an OK button that only dismisses it.
     */
    private void showNotForReleaseAlert() {
        new AlertDialog.Builder(this)
                .setMessage("THIS BUILD IS NOT FOR RELEASE!")
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }
}
