/*
 * Tracks, per bundle and language, the timestamp of the last downloaded version, plus the date of
 * the last full update, so callers can skip bundles that have not changed. State lives in memory
 * and is copied to and from a private SharedPreferences file only by load and save.
 * registerBundle, clear and updateLastModifiedDate change memory alone until save runs. Keys join
 * the bundle id and the current language, so switching language makes every bundle look new.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.helpers.AppUpdatedHelper;
import uk.co.lanbetro.core.localisation.Localiser;

public class PreferencesBundleRegistry implements BundleRegistry {

    private static final String BUNDLE_REGISTRY_PREFS = "BUNDLE_REGISTRY_PREFS";
    private static final String PREF_REGISTRY = "REGISTRY";
    private static final String PREF_LAST_UPDATED = "LAST_UPDATED";

    private final Context mContext;
    private Map<String, String> mRegistry;
    private Date mLastModifiedDate;

    public PreferencesBundleRegistry(Context context) {
        mContext = context.getApplicationContext();
        mRegistry = new HashMap<>();
        // Until load runs, the date is the epoch rather than null, so isFirstUpdateRequired
        // returns false and any later date counts as an update.
        mLastModifiedDate = new Date(0);
    }

    @Override
    public void load() {

        // clear sets the date to null, so with no stored LAST_UPDATED value the registry reports
        // that a first update is required.
        clear();

        SharedPreferences prefs = getPreferences();
        String registryString = prefs.getString(PREF_REGISTRY, null);
        // The stored value is a JSON object of language-suffixed bundle keys to timestamp strings;
        // if parsing fails, entries read before the failure remain.
        if (registryString != null) {
            try {
                JSONObject registryJSONObject = new JSONObject(registryString);
                Iterator<String> registryKeys = registryJSONObject.keys();
                while (registryKeys.hasNext()) {
                    String bundleId = registryKeys.next();
                    String timestamp = registryJSONObject.getString(bundleId);
                    mRegistry.put(bundleId, timestamp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Zero is treated as no stored date.
        long lastUpdatedTimeStamp = prefs.getLong(PREF_LAST_UPDATED, 0);
        if (lastUpdatedTimeStamp != 0) {
            mLastModifiedDate = new Date(lastUpdatedTimeStamp);
        }

    }

    @Override
    public void save() {

        SharedPreferences.Editor prefs = getPreferences().edit();

        JSONObject registryJSONObject = new JSONObject(mRegistry);
        prefs.putString(PREF_REGISTRY, registryJSONObject.toString());

        if (mLastModifiedDate != null) {
            prefs.putLong(PREF_LAST_UPDATED, mLastModifiedDate.getTime());
        } else {
            // Removing the key makes the next load see 0 and leave the date null.
            prefs.remove(PREF_LAST_UPDATED);
        }

        // apply writes asynchronously, so a load straight after may not see these values.
        prefs.apply();

    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(BUNDLE_REGISTRY_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        // Only memory is cleared; stored values remain until save runs.
        mRegistry.clear();
        mLastModifiedDate = null;
    }

    @Override
    public void registerBundle(String bundleId, String timestamp) {
        String key = keyForBundleId(bundleId);
        mRegistry.put(key, timestamp);
    }

    @Override
    public boolean hasBundleChanged(String bundleId, String newTimestamp) {
        String key = keyForBundleId(bundleId);
        String timestamp = mRegistry.get(key);
        // Example: stored "100" with new "100" gives false; a different value or an unregistered
        // bundle gives true.
        return !(timestamp != null && timestamp.equals(newTimestamp));
    }

    @Override
    public boolean isBundleNew(String bundleId) {
        return mRegistry.get(keyForBundleId(bundleId)) == null;
    }

    private String keyForBundleId(String bundleId) {
        // Example: bundle "museum" with language "en" gives the key "museum_en".
        String lang = Localiser.INSTANCE.getCurrentLanguage();
        return String.format("%s_%s", bundleId, lang);
    }

    @Override
    public void updateLastModifiedDate(Date date) {
        // A null date means "now".
        if (date == null) {
            mLastModifiedDate = new Date();
        } else {
            mLastModifiedDate = date;
        }
    }

    @Override
    public boolean isUpdateRequired(Date lastModifiedDate) {

        // Check for updated app and reset registry if needed
        AppUpdatedHelper helper = new AppUpdatedHelper(mContext);
        // After an app update the registry is wiped in memory and in storage, so the null date
        // below forces an update.
        if (helper.isAppUpdated()) {
            clear();
            save();
        }

        // Return true if this is the first update
        if (mLastModifiedDate == null) {
            return true;
        }

        // Otherwise return true if the last modified date passed in is more recent
        return lastModifiedDate.after(mLastModifiedDate);

    }

    @Override
    public boolean isFirstUpdateRequired() {
        return mLastModifiedDate == null;
    }

}
