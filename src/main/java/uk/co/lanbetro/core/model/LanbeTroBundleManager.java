/*
 * Builds and caches LanbeTroBundle subclasses found on storage, and keeps the user's chosen
 * content theme in SharedPreferences. getBundles scans a root folder for subdirectories and makes
 * one bundle per directory through reflection on a (Context, String, String) constructor. It then
 * filters the result by the selected theme, caches it under "rootFolder:filter" and passes it to
 * the analytics service. getBundle finds one of those bundles by id, and getSingletonBundle builds
 * a bundle with a null id for a container. The caches are static and shared by all callers until
 * clearCache empties them.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.modules.analytics.PTAnalyticsService;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

public class LanbeTroBundleManager {

    public static final String TAG = "BundleManager";

    /**
     * Each list is stored after theme filtering, so a later theme change only takes effect after
     * clearCache.
     */
    private static final HashMap<String, ArrayList<LanbeTroBundle>> mCachedBundles =
            new HashMap<>();
    private static final HashMap<String, ? extends LanbeTroBundle> mCachedSingletonBundles =
            new HashMap<>();

    private static final String PREFS = "LanbeTroBundleManager";

    // Preference keys
    private static final String PREF_SELECTED_THEME = "SELECTED_THEME";

    /**
     * Empties both caches, so the next getBundles call scans storage again and filters by theme
     * again.
     */
    public static void clearCache() {
        mCachedBundles.clear();
        mCachedSingletonBundles.clear();
    }

    /**
     * Returns the cached instance for the container if one exists; otherwise it builds one through
     * the subclass's (Context, String, String) constructor, and any reflection failure is logged
     * and gives null.
     */
    public static <T extends LanbeTroBundle> T getSingletonBundle
            (Context context, String containerName, Class<T> bundleClass) {
        T singleton = (T) mCachedSingletonBundles.get(containerName);
        if (singleton != null) {
            return singleton;
        }

        Constructor constructor;
        try {
            constructor = bundleClass.getConstructor(
                    Context.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find constructor for class - aborting");
            return null;
        }

        try {
            // A null id makes getPathToBundle resolve to the container folder itself; an exception
            // thrown inside the constructor arrives wrapped as InvocationTargetException.
            singleton = (T) constructor.newInstance(context, null, containerName);
        } catch (InstantiationException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        }

        return singleton;
    }

    /**
     * Goes through getBundles, so it shares that cache and theme filter: a bundle hidden by the
     * selected theme is not found, and null is returned.
     */
    public static <T extends LanbeTroBundle> T getBundle(
            Context context, String bundleId, String rootFolderName, String filter, Class<T> clazz
    ) {
        ArrayList<T> bundles =
                getBundles(context, rootFolderName, filter, clazz);

        for (T currentBundle : bundles) {
            String currentId = currentBundle.getBundleId();
            if (currentId.equals(bundleId)) {
                return currentBundle;
            }
        }

        return null;
    }

    public static File rootBundlesPath(Context context) {
        return StorageManager.INSTANCE.getDir(context);
    }

    /**
     * Load the bundles of the given root folder whose directory names start with the filter,
     * keeping only those matching the selected content theme. Results are cached.
     */
    public static <T extends LanbeTroBundle> ArrayList<T> getBundles(Context context, String rootFolderName,
                                                                    String filter, Class<T> clazz) {
        // A null filter becomes part of the key as text, for example "Trails:null".
        String cacheKey = rootFolderName + ":" + filter;
        ArrayList<LanbeTroBundle> cachedBundles = mCachedBundles.get(cacheKey);
        // Return early if we have a list of cached bundles
        if (cachedBundles != null && cachedBundles.size() > 0) {
            return (ArrayList<T>) cachedBundles;
        }

        ArrayList<LanbeTroBundle> bundles = new ArrayList<>();

        File rootBundlesDir = new File(rootBundlesPath(context), rootFolderName);
        addBundlesFromPath(context, rootBundlesDir, filter, rootFolderName, clazz, bundles);

        // Check if content theme module is enabled
        boolean contentThemesModuleEnabled = Theme.getInstance().getBoolean("modules.content_theme.enabled");
        // Grab selected content theme ID
        String contentThemeId = getSelectedContentThemeId(context);
        // Only filter by theme if we've selected one
        if (contentThemeId != null) {
            // Reached only when a theme has been chosen; with none, every scanned bundle is kept.
            ArrayList<LanbeTroBundle> filteredBundles = new ArrayList<>();

            for(LanbeTroBundle currentBundle : bundles) {
                // Include bundle if theme(s) empty, or contain selected
                List<String> applicableContentThemeIds = currentBundle.getApplicableContentThemeIds();
                boolean includeBundle = false;
                // A bundle with no theme ids, or any bundle while the module flag is off, is kept;
                // otherwise it must list the chosen id. For example, with "a" chosen and the
                // module on, themes ["b"] are dropped and themes [] are kept.
                if (contentThemesModuleEnabled && applicableContentThemeIds.size() != 0) {
                    includeBundle = applicableContentThemeIds.contains(contentThemeId);
                } else {
                    includeBundle = true;
                }

                if (includeBundle) {
                    filteredBundles.add(currentBundle);
                }
            }
            bundles = filteredBundles;
        }

        // Stored after filtering, so later calls with this key skip both the scan and the filter.
        mCachedBundles.put(cacheKey, bundles);

        PTAnalyticsService.Companion.updateLocations((List) bundles);

        // The cast is unchecked: the list holds whatever class first filled this cache key, since
        // clazz is not part of the key.
        return (ArrayList<T>) bundles;
    }

    /**
     * Adds one bundle per subdirectory whose name starts with filter, or per subdirectory when
     * filter is null, skipping names already in the list; the directory name becomes the bundle
     * id.
     */
    private static <T extends LanbeTroBundle> void addBundlesFromPath(Context context, File rootBundlesDir,
                                                                         String filter, String rootFolderName,
                                                                         Class clazz,
                                                                         ArrayList<T> bundles) {

        // listFiles returns null when the path is missing or is not a directory, which ends the
        // scan with nothing added.
        if (rootBundlesDir.listFiles() == null) {
            Log.e(TAG, "No files at " + rootBundlesDir);
            return;
        }

        // Cycle through contents of rootBundlesDirectory, create new LanbeTroBundle object for each directory
        for (File file : rootBundlesDir.listFiles()) {
            if (file.isDirectory() && (filter == null || file.getName().startsWith(filter))) {
                String bundleId = file.getName();
                boolean found = false;

                // Checks against ids already in the list; getBundles passes an empty list, so this
                // only filters out anything when the list arrives already filled.
                for (T bundle : bundles) {
                    if (bundle.getBundleId().equals(bundleId)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Create new bundle using constructor of clazz
                    Constructor constructor;
                    try {
                        constructor = clazz.getConstructor(Context.class, String.class, String.class);
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "Cannot find constructor for class - aborting");
                        // Every reflection failure returns at once, keeping the bundles already
                        // added and skipping the remaining directories.
                        return;
                    }
                    T bundleToAdd;
                    try {
                        // The directory name is the id and the root folder name is the container.
                        bundleToAdd = (T) constructor.newInstance(context, bundleId, rootFolderName);
                    } catch (InstantiationException e) {
                        e.printStackTrace();

                        Log.e(TAG, "Could not instantiate class using constructor - aborting");
                        return;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();

                        Log.e(TAG, "Could not instantiate class using constructor - aborting");
                        return;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();

                        Log.e(TAG, "Could not instantiate class using constructor - aborting");
                        return;
                    }
                    bundles.add(bundleToAdd);
                }
            }
        }
    }

    // region Content Theme Management
    /**
     * Change selected theme ID to the ID of the {@link uk.co.lanbetro.core.model.ContentThemeBundle}
     * passed in.
     *
     * @param theme {@link uk.co.lanbetro.core.model.ContentThemeBundle} theme
     */
    public static void setSelectedContentTheme(Context context, ContentThemeBundle theme) {
        // Stores only the theme's bundle id; apply() writes to disk asynchronously, and cached
        // lists keep their old filtering until clearCache.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
             .putString(PREF_SELECTED_THEME, theme.getBundleId())
             .apply();
    }

    /**
     * Return the ID of the selected content theme bundle.
     *
     * @return The ID of the selected theme
     */
    public static String getSelectedContentThemeId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // null when no theme has ever been chosen, which makes getBundles skip theme filtering.
        return prefs.getString(PREF_SELECTED_THEME, null);
    }
    // endregion
}
