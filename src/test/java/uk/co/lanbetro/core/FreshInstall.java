package uk.co.lanbetro.core;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

/** A test's own install: app.json values as a build would set them, and its stored files. */
public final class FreshInstall {
    private FreshInstall() {}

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
