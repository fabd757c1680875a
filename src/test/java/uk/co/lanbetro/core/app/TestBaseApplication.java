package uk.co.lanbetro.core.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PremiumContentManager;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.services.LocationService;

/**
 * Robolectric picks this class up in place of BaseApplication ("Test" + the manifest's class name).
 * It does the host's part only: Android grants the manifest's install-time permissions before the
 * application starts and creates a bound service for bindService, neither of which Robolectric
 * does by itself. And a new process starts with none of the app's static state, while tests share
 * one JVM, so that state (the storage folder found, bundles read, the media bundle, the language
 * flag, the store's prices, the last location, analytics services, broadcast receivers, file
 * provider roots) is cleared first.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        try {
            field(uk.co.lanbetro.core.storage.StorageManager.class, "dir").set(null, null);
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
            ((Collection<?>) field(AnalyticsManager.class, "services").get(null)).clear();
            field(PremiumContentManager.class, "loaded").set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LanbeTroBundleManager.clearCache();
        PremiumContentManager.INSTANCE.setLoadedPremiumTrails(java.util.Collections.emptyList());
        PremiumContentManager.INSTANCE.setLoadedPremiumBundles(java.util.Collections.emptyList());
        MediaLibrary.INSTANCE.setMediaBundle(null);
        Localiser.INSTANCE.setLanguageChanged(false);
        mLastKnownLocation = null;
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK);
        super.onCreate();
        bindable(AudioService.class);
        bindable(LocationService.class);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        Service service = Robolectric.setupService(type);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, type), service.onBind(intent));
    }
}
