package uk.co.lanbetro.core;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Each test is a fresh install with its own storage, but the app's static caches (the storage
 * folder StorageManager found, the bundles LanbeTroBundleManager read, MediaLibrary's bundle,
 * Localiser's language-changed flag) outlive the test in the
 * same JVM; reset() drops them so a test sees only what it installed.
 */
public final class FreshInstall {
    private FreshInstall() {}

    public static void reset() throws Exception {
        Field dir = StorageManager.class.getDeclaredField("dir");
        dir.setAccessible(true);
        dir.set(null, null);
        LanbeTroBundleManager.clearCache();
        MediaLibrary.INSTANCE.setMediaBundle(null);
        Localiser.INSTANCE.setLanguageChanged(false);
    }

    /** Sets one value of the app.json configuration the app has read, as a build's app.json would. */
    public static void setTheme(String key, Object value) throws JSONException {
        JSONObject json = new JSONObject(Theme.getInstance().themeJson());
        JSONObject node = json;
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1; i++) node = node.getJSONObject(path[i]);
        node.put(path[path.length - 1], value);
        Theme.getInstance().configureFromString(json.toString());
    }

    /** An app configured for the legacy CMS (the only source of link screens and tours). */
    public static void useLegacyCms() throws JSONException {
        setTheme("modules.updater.api_version", "1");
        setTheme("modules.updater.download_url", "http://127.0.0.1:8765/api/v1/content");
        setTheme("modules.updater.localisation_url", "http://127.0.0.1:8765/api/v1/localisation/");
    }

    /** A file or folder under the app's content storage. */
    public static File stored(String path) {
        return new File(StorageManager.INSTANCE.getDir(AppDriver.app()), path);
    }
}
