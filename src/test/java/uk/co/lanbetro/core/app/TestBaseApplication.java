package uk.co.lanbetro.core.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.services.LocationService;

/**
 * Robolectric picks this class up in place of BaseApplication ("Test" + the manifest's class name).
 * It does the host's part only: Android grants the manifest's install-time permissions before the
 * application starts and creates a bound service for bindService, neither of which Robolectric
 * does by itself.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK);
        super.onCreate();
        bindable(AudioService.class);
        bindable(LocationService.class);
    }

    private void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        Service service = Robolectric.setupService(type);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, type), service.onBind(intent));
    }
}
