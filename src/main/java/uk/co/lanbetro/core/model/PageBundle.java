/*
 * Represents one content bundle whose metadata JSON is read from its localized path by loadBundle.
 * The bundle becomes either a plain page or a place. A place also gets coordinates, a trigger
 * radius raised to a theme minimum, pin names, flags, categories and tour ids. The distance
 * methods measure metres from a device location with Location.distanceBetween, convert them to
 * kilometres or miles, and format the result according to a shared preference. Fields keep their
 * Java defaults until loadBundle runs, and mError is cleared only when every required key parses.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

public class PageBundle extends LanbeTroBundle {
    public static final String TAG = "PageBundle";

    public static final String TYPE_PAGE = "page";
    public static final String TYPE_PLACE = "place";

    public static final int PAGE_TYPE_PAGE = 0;
    public static final int PAGE_TYPE_PLACE = 1;

    public static final String UNKNOWN_LOCATION = "unknown";
    public static final String CONTAINER = "PageBundles";

    /**
     * Holds PAGE_TYPE_PAGE or PAGE_TYPE_PLACE; the default 0 means a bundle counts as a page until
     * loadBundle sees type "place".
     */
    private int mType;
    private double mLatitude;
    private double mLongitude;
    /**
     * Metres, the same unit as the distanceBetween result it is compared against; loadBundle
     * raises it to the theme minimum.
     */
    private double mTriggerRadius;
    private String mPinName;
    private boolean mHasBadge;
    /**
     * Null when the metadata has no badgeGroups array; hasBadge(String) treats null as no match.
     */
    private String[] mBadgeGroups;
    private String mBeaconId;
    private boolean mIncludeInDefaultMap;
    private String mMediaLibraryPin;
    private String mDescription;
    private List<ContentItem> mContentItems;
    private String mSubtitle;
    private boolean mPinOnly;
    private String[] mCategories;


    /**
     * Set only on the place branch of loadBundle, so page bundles leave both flags false.
     */
    public boolean disableTriggering;

    public boolean disablePlacePage;

    /**
     * Stores bundles under the fixed CONTAINER; version and file size are known up front and are
     * overwritten by loadBundle's version.
     */
    public PageBundle(Context context, String bundleId, int version, long fileSize, Boolean availableOffline) {
        super(context, bundleId, CONTAINER, availableOffline);
        mVersion = version;
        mFileSize = fileSize;
    }

    /**
     * Lets the caller choose the container path and always marks the bundle as available offline.
     */
    public PageBundle(Context context, String bundleId, String containerPath) {
        super(context, bundleId, containerPath, true);
    }

    @Override
    public void loadBundle() {
        JSONObject meta;
        try {
            // On failure it returns before the final mError = false, so the bundle keeps whatever
            // error state the superclass set.
            meta = SDMetaLoader.load(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load page bundle "+this.getBundleId(), e);
            return;
        }

        // Required keys such as title, version and type use get* calls that throw JSONException;
        // optional keys are checked with has() first.
        try {
            mTitle = meta.getString("title");
            mVersion = meta.getInt("version");
            setOrder(meta.has("order") ? meta.getInt("order") : 0);
            setSection(meta.has("section") ? meta.getString("section") : null);
            setPinOnly(meta.has("pinOnly") && meta.getBoolean("pinOnly"));
            setSubtitle(meta.has("subtitle") ? meta.getString("subtitle") : null);

            if (meta.has("contentItems")) mContentItems = ContentItemCollection.Companion.fromJsonArray(meta.getJSONArray("contentItems"));
            if (meta.has("metadata")) setMetadata(BundleMetadata.Companion.from(meta.getJSONObject("metadata")));


            // Read after contentItems and metadata, so a bundle missing "type" keeps those values
            // while the outer catch aborts the load.
            String type = meta.getString("type");

            // A missing badgeGroups array throws here and is caught locally, giving null instead
            // of failing the whole load.
            try {
                mBadgeGroups = JSONArrayToStringArray(meta.getJSONArray("badgeGroups"));
            } catch (JSONException e) {
                mBadgeGroups = null;
            }

            if (type.equals(TYPE_PLACE)) {
                mType = PAGE_TYPE_PLACE;

                // For places, latitude, longitude, triggerRadius, pinName and hasBadge are
                // required; if any is missing the outer catch fires after mType is already PLACE.
                mLatitude = meta.getDouble("latitude");
                mLongitude = meta.getDouble("longitude");
                mTriggerRadius = meta.getDouble("triggerRadius");

                mPinName = meta.getString("pinName");
                if (mPinName != null) {
                    // Hyphens become underscores, so "old-town" becomes "old_town".
                    mPinName = mPinName.replace("-", "_");
                }
                // Minimum trigger radius is set by the theme
                if (mTriggerRadius < Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius")) {
                    mTriggerRadius = Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius");
                }

                mHasBadge = meta.getBoolean("hasBadge");

                mBeaconId = meta.has("beacon") ? meta.getString("beacon") : null;
                disableTriggering = meta.has("disableTriggering") && meta.getBoolean("disableTriggering");
                disablePlacePage = meta.has("disablePlacePage") && meta.getBoolean("disablePlacePage");
                // A place appears on the default map unless onMap is present and false.
                mIncludeInDefaultMap = !meta.has("onMap") || meta.getBoolean("onMap");
                mMediaLibraryPin = meta.has("mediaLibraryPinName") ? meta.getString("mediaLibraryPinName") : null;

                try {
                    mCategories = JSONArrayToStringArray(meta.getJSONArray("categories"));
                } catch (JSONException e) {
                    mCategories = null;
                }

                // Tour ids become the applicable content theme ids; a missing tour array gives an
                // empty list rather than null.
                try {
                    String[] tourContentIds = JSONArrayToStringArray(meta.getJSONArray("tour"));
                    ArrayList<String> tourContentIdList = new ArrayList<>();

                    Collections.addAll(tourContentIdList, tourContentIds);
                    setApplicableContentThemeIds(tourContentIdList);
                } catch (JSONException e) {
                    setApplicableContentThemeIds(new ArrayList<String>());
                }

            } else {
                // Any type string other than "place" is treated as a page, and place-only fields
                // keep their defaults.
                mType = PAGE_TYPE_PAGE;
            }

        } catch (JSONException e) {
            Log.e("PageBundle", "Error loading page bundle"+getBundleId());
            return;
        }
        mError = false;
    }

    public double getDistance(Location currentLoc) {
        return getDistanceFrom(currentLoc);
    }

    public String getDistanceString(Context context, Location currentLoc) {
        // A null location falls back to the last known one; if that is also null, the result is
        // "unknown".
        if (currentLoc == null) currentLoc = BaseApplication.getLastLoc();
        return getDistanceFromString(context, currentLoc);
    }

    public double getDistanceFrom(Location currentLoc) {
        // Returns metres, with -1 meaning the location is not known.
        if (currentLoc == null) return -1;
        // distanceBetween writes the distance into index 0 and bearings into later slots when the
        // array has room for them.
        float[] result = new float[3];

        Location.distanceBetween(currentLoc.getLatitude(), currentLoc.getLongitude(), mLatitude, mLongitude, result);

        return result[0];
    }

    public boolean isLocationWithinTriggerRadius(Location currentLoc) {
        double dist = getDistanceFrom(currentLoc);

        // An unknown location never counts as being inside the radius.
        if (dist == -1) {
            return false;
        }

        // Strict comparison, so a point exactly on the radius is outside it.
        return dist < mTriggerRadius;
    }

    public double getDistanceFromKilometers(Location currentLoc) {
        return getDistanceFrom(currentLoc) / 1000;
    }

    public double getDistanceFromMiles(Location currentLoc) {
        // 1609.344 metres per international mile; for example, 3218.688 m gives 2 miles.
        return getDistanceFrom(currentLoc) / 1609.344;
    }

    public String getDistanceFromString(Context context, Location currentLoc) {
        if (currentLoc == null) {
            return UNKNOWN_LOCATION;
        } else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The preference key is resolved through the Localiser and defaults to "miles"; any
            // stored value other than "miles" gives kilometres.
            String units = sharedPrefs.getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), "miles");
            if (units.equals("miles")) {
                // "#.##" shows at most two decimals and drops trailing zeros, so 1.50 prints as
                // "1.5", 2.0 as "2" and 0.123 as "0.12".
                return new DecimalFormat("#.##").format(getDistanceFromMiles(currentLoc)) + " miles";
            } else {
                return new DecimalFormat("#.##").format(getDistanceFromKilometers(currentLoc)) + " km";
            }
        }
    }

    public LatLng getLatLonPoint() {
        return new LatLng(mLatitude, mLongitude);
    }

    /**
     * A linear scan using equals; a null badgeId never matches any entry.
     */
    public boolean hasBadge(String badgeId) {
        if (mBadgeGroups == null) {
            return false;
        }

        for (String currentBadgeId : mBadgeGroups) {
            if (currentBadgeId.equals(badgeId)) {
                return true;
            }
        }

        return false;
    }

    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    public List<ContentItem> getContentItems() {
        return mContentItems;
    }

    public String getDescription() {
        return mDescription;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getMediaLibraryPin() {
        return mMediaLibraryPin;
    }

    public String getPinName() {
        return mPinName;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public double getTriggerRadius() {
        return mTriggerRadius;
    }

    /**
     * Returns the metadata hasBadge flag and does not depend on the badge groups checked by the
     * overload.
     */
    public boolean hasBadge() {
        return mHasBadge;
    }

    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    /**
     * isPage and isPlace are each true only for their own constant, so they never both hold at
     * once.
     */
    public boolean isPage() {
        return mType == PAGE_TYPE_PAGE;
    }

    public boolean isPinOnly() {
        return mPinOnly;
    }

    public boolean isPlace() {
        return mType == PAGE_TYPE_PLACE;
    }

    public void setBadgeGroups(String[] mBadgeGroups) {
        this.mBadgeGroups = mBadgeGroups;
    }

    public void setBeaconId(String mBeaconId) {
        this.mBeaconId = mBeaconId;
    }

    public void setContentItems(List<ContentItem> mContentItems) {
        this.mContentItems = mContentItems;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setHasBadge(boolean mHasBadge) {
        this.mHasBadge = mHasBadge;
    }

    public void setIncludeInDefaultMap(boolean mIncludeInDefaultMap) {
        this.mIncludeInDefaultMap = mIncludeInDefaultMap;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setMediaLibraryPin(String mMediaLibraryPin) {
        this.mMediaLibraryPin = mMediaLibraryPin;
    }

    public void setPinName(String mPinName) {
        this.mPinName = mPinName;
    }

    public void setPinOnly(boolean mPinOnly) {
        this.mPinOnly = mPinOnly;
    }

    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }

    public void setTriggerRadius(double mTriggerRadius) {
        this.mTriggerRadius = mTriggerRadius;
    }

    public int getType() {
        return mType;
    }

    /**
     * Accepts any int; a value other than the two PAGE_TYPE constants makes both isPage and
     * isPlace false.
     */
    public void setType(int mType) {
        this.mType = mType;
    }
}
