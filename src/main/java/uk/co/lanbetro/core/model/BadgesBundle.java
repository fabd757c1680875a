/*
 * Loads the badge groups from one shared folder instead of per-bundle folders and lets callers
 * look a group up by id. The constructor always passes a null bundle id, the fixed CONTAINER name
 * and loading on, so the superclass calls loadBundle() during construction whenever the context is
 * non-null. loadBundle reads a JSON array from the localized path through SDMetaLoader and turns
 * each entry into a BadgeGroup. It clears the inherited error flag only after every entry has been
 * parsed.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDMetaLoader;

/**
 * Model for the badge groups bundle
 */
public class BadgesBundle extends LanbeTroBundle {

    public static final String TAG = "BadgesBundle";
    public static final String CONTAINER = "BadgeGroups";

    /**
     * Replaced by a fresh list at the start of each loadBundle; stays null if the bundle was built
     * without a context, because the superclass then never calls loadBundle.
     */
    private ArrayList<BadgeGroup> mBadgeGroups;

    /**
     * Constructor
     *
     * @param context Application context
     * @param bundleId Ignored
     * @param unimplementedContainerName Ignored
     */
    public BadgesBundle(Context context, String bundleId, String unimplementedContainerName) {
        // the bundleId is always null and the container is always CONTAINER
        super(context, null, CONTAINER, true);
    }

    /**
     * @see uk.co.lanbetro.core.model.LanbeTroBundle#loadBundle()
     */
    @Override
    public void loadBundle() {
        mBadgeGroups = new ArrayList<>();

        JSONArray groupsElements;
        try {
            // If loading fails, the list stays empty and mError keeps the true value set by the
            // superclass.
            groupsElements = SDMetaLoader.loadArray(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load badges bundle " + getBundleId());
            return;
        }

        // One malformed entry ends the loop: groups parsed before it stay in the list, but mError
        // stays true.
        try {
            for (int i = 0; i < groupsElements.length(); i++) {
                JSONObject group = groupsElements.getJSONObject(i);

                // order defaults to 0; placesInGroup, name and filename are required, and a
                // missing one throws.
                int order = 0;
                if (group.has("order")) {
                    order = group.getInt("order");
                }
                JSONArray placeNamesJSON = group.getJSONArray("placesInGroup");
                ArrayList<String> placeNames = new ArrayList<>();
                for (int j = 0; j < placeNamesJSON.length(); j++) {
                    placeNames.add(placeNamesJSON.getString(j));
                }

                String id;
                if (group.has("id")) {
                    // Falls back to the name when there is no id, so two groups can end up with
                    // the same id.
                    id = group.getString("id");
                } else {
                    // fall back to the name when no id is given
                    // note this does not guarantee uniqueness of ids
                    id = group.getString("name");
                }
                BadgeGroup badgeGroup = new BadgeGroup(id, group.getString("name"), group.getString("filename"), placeNames, this);
                if (group.has("hideOnBadgeGroupsScreen")) {
                    badgeGroup.setHideOnBadgeGroupsScreen(group.getBoolean("hideOnBadgeGroupsScreen"));
                }
                badgeGroup.setOrder(order);

                mBadgeGroups.add(badgeGroup);
            }
            mError = false;
        } catch (Exception e) {
            Log.e(TAG, "Could not load badges", e);
        }
    }

    /**
     * Linear search that returns the first group whose id matches, or null; when ids repeat, only
     * the earliest such group is ever returned.
     */
    public BadgeGroup getBadgeGroupWithId(String id) {
        for (BadgeGroup bg : mBadgeGroups) {
            if (bg.getId().equals(id)) {
                return bg;
            }
        }
        return null;
    }

    public List<BadgeGroup> getBadgeGroups() {
        return mBadgeGroups;
    }
}
