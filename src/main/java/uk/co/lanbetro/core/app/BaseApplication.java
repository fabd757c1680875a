/*
 * Performs the process-wide setup that runs once when the Android application starts, before any
 * activity exists. The order is logging and the bundle database, then language, theme
 * configuration from app.json, the media library, tags, analytics, premium content, optional
 * beacons, bundle loading, trail distances, and finally a push topic subscription. The theme is
 * configured before the beacon switch is read from it. The class also holds a static last known
 * location and a per-instance flag that records whether an update check has run; other code reads
 * and sets both.
 */
package uk.co.lanbetro.core.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.google.firebase.messaging.FirebaseMessaging;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import trikita.log.Log;

import uk.co.lanbetro.core.BundleDatabase;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.logging.LogConfigurator;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.PremiumContentManager;
import uk.co.lanbetro.core.model.TagManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.FirebaseService;
import uk.co.lanbetro.core.modules.analytics.FlurryService;
import uk.co.lanbetro.core.modules.analytics.PTAnalyticsService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.services.TrailDistanceHelper;
import uk.co.lanbetro.core.theme.Theme;

public class BaseApplication extends Application {
    /**
     * Starts false in each new process and changes only through setUpdateCheckRun.
     */
    private boolean mIsUpdateCheckRun = false;

    /**
     * Public and static, so it is shared across the process and assigned directly by other code.
     * It stays null until something sets it.
     */
    public static Location mLastKnownLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Logging and the bundle database are set up before the later services that run in this
        // method.
        LogConfigurator.INSTANCE.setup(this);
        BundleDatabase.Companion.setup(this);

        // Tests the FLAG_DEBUGGABLE bit, so WebView remote debugging is switched on only for
        // debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        UploadService.NAMESPACE = "uk.co.lanbetro.farnborough";

        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);

        try {
            // A JSONException from app.json is only printed. Startup carries on, and later Theme
            // lookups, such as the beacons switch, still run.
            Theme.getInstance().configureFromFileInAssets(this, "app.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first update runs before MainActivity exists and writes badge icons into the media
        // library, so it is set up here.
        MediaLibrary.INSTANCE.setup(this, false, false);

        TagManager.INSTANCE.update(this);

        // Firebase analytics is always registered; the other analytics services are added only
        // when their isEnabled check passes.
        AnalyticsManager.INSTANCE.addService(new FirebaseService(this));

        if (PTAnalyticsService.Companion.isEnabled())
            AnalyticsManager.INSTANCE.addService(new PTAnalyticsService(this));

        PremiumContentManager.INSTANCE.setup(this);

        if (FlurryService.Companion.isEnabled()) {
            // The Flurry service is set up with this context before it is registered with the
            // manager.
            FlurryService flurry = new FlurryService();
            flurry.setup(this);
            AnalyticsManager.INSTANCE.addService(flurry);
        }

        // beacons
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            // setup must come before updateAndStart, and both run only when the theme's beacons
            // switch is true.
            BeaconManager.INSTANCE.setup(getApplicationContext());
            BeaconManager.INSTANCE.updateAndStart();
        }

        // Page bundles are requested with the "place" argument and trails with null, and each call
        // names its bundle class.
        LanbeTroBundleManager.getBundles(BaseApplication.this,
                "PageBundles","place", PageBundle.class);
        LanbeTroBundleManager.getBundles(BaseApplication.this,
                "Trails",null, TrailBundle.class);

        TrailDistanceHelper.INSTANCE.load(this);

        // An IllegalStateException from the subscription is logged as a warning, so startup still
        // completes.
        try {
            // subscribe to all push notifications on "main_channel"
            FirebaseMessaging.getInstance().subscribeToTopic("main_channel");
        } catch (IllegalStateException e) {
            Log.w("This app not enabled for Firebase messaging");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before onCreate loads
        // any classes from secondary dex files.
        MultiDex.install(this);
    }

    public static Location getLastLoc() {
        // Returns null until some code assigns mLastKnownLocation.
        if (mLastKnownLocation == null)
            return null;

        return mLastKnownLocation;
    }

    /**
     * Application lives for the whole process, so this flag records whether a check ran during the
     * current process run.
     */
    public boolean isUpdateCheckRun() {
        return mIsUpdateCheckRun;
    }

    public void setUpdateCheckRun(boolean updateCheckRun) {
        mIsUpdateCheckRun = updateCheckRun;
    }

}
