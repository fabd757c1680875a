/*
 * Reads a trail's metadata JSON from its localized bundle folder into fields, then answers map and
 * route queries from them. `loadBundle` fills the fields that the getters return. Until it runs,
 * or for keys the JSON lacks, most of those fields stay null or zero. `getWayPoints` chooses the
 * waypoint source: the defined waypoints from the metadata when there are any, otherwise the
 * waypoints held by the `TrailTracks` helper. The bounding box, the titles and the route
 * description HTML are all built from that one list. `mWaypointPlaceMap` links waypoint indices to
 * place bundle ids, and three lookups use it.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.cms.KmlParser;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.HtmlPage;

/**
 * A bundle kept under the "Trails" container, with lazily loaded metadata plus a `TrailTracks`
 * helper that holds a reference back to this bundle.
 */
public class TrailBundle extends LanbeTroBundle
{
    public static final String TAG = "TrailBundle";

    /**
     * Passed as the bundle store by the constructor that takes a version and file size.
     */
    public static final String CONTAINER = "Trails";
    /**
     * When non-null and non-empty, these replace the track waypoints in every waypoint-based
     * query.
     */
    private List<DefinedWaypoint>	mDefinedWaypoints;
    private String[] mTrackColors;
    private String mTimeTaken;
    private String mDistance;
    private String[] mBadgeGroups;
    private String mDescription;
    private String mBannerImageName;
    private String mSummary;
    private String mHtml;
    /**
     * Set to 1 by `loadBundle` when the metadata has no "kmlCount" key.
     */
    private int mKmlCount;
    private TrailTracks mTrailTracks;
    private KmlParser mCachedKml;
    /**
     * Keys are zero-based waypoint indices and values are place bundle ids; null when the metadata
     * has no "waypointPlaceMap".
     */
    private Map<Integer,String> mWaypointPlaceMap;
    private String mSection;
    /**
     * True when the metadata omits "onMap".
     */
    private boolean mIncludeInDefaultMap;
    /**
     * A latitude and longitude of both zero mean no location (see `isLocationAvailable`).
     */
    private double mLongitude;
    private double mLatitude;
    private String mPin;
    private String mPrimaryColor;
    private String mSecondaryColor;
    private GPX cachedGpx;
    private String mMediaLibraryWaypointPinName;
    private String mMediaLibraryTrailStartPinName;
    public boolean fixedOrder;
    /**
     * `loadBundle` sets this to true when "veerAlarm" is absent, while `fixedOrder` stays false
     * when its key is absent.
     */
    public boolean veerAlarm;

    /**
     * Stores the version and size in the inherited fields; the metadata is not read until
     * `loadBundle` is called.
     */
    public TrailBundle(Context context, String bundleId, int version, long fileSize)
    {
        super(context, bundleId, CONTAINER, true);
        mVersion = version;
        mFileSize = fileSize;
        mTrailTracks = new TrailTracks(this);
    }

    public TrailBundle(Context context, String bundleId, String bundleStore)
    {
        super(context, bundleId, bundleStore, true);
        mTrailTracks = new TrailTracks(this);
    }

    /**
     * Reads the metadata in a fixed key order inside one try block. A JSONException on any
     * required key stops the rest, so fields read earlier keep their values and later ones stay
     * unset. For example, a missing "title" leaves every field unset. If the file itself cannot be
     * loaded, the method logs and returns before `mError` is touched.
     */
    public void loadBundle()
    {
        JSONObject metaContent;
        try
        {
            metaContent = SDMetaLoader.load(getLocalizedPathToBundle());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not load walking route bundle " + getBundleId());
            return;
        }

        try
        {
            mTitle = metaContent.getString("title");
            mIncludeInDefaultMap = !metaContent.has("onMap")
                || metaContent.getBoolean("onMap");
            setOrder(metaContent.has("order") ? metaContent.getInt("order") : 0);
            setSection(metaContent.has("section") ? metaContent.getString("section") : null);

            if (metaContent.has("distance"))
                mDistance = metaContent.getString("distance");

            if (metaContent.has("time"))
                mTimeTaken = metaContent.getString("time");

            // "version" is required; if it is absent, every key after it is skipped.
            mVersion = metaContent.getInt("version");

            if (metaContent.has("description"))
                mDescription = metaContent.getString("description");

            if (metaContent.has("summary"))
                mSummary = metaContent.getString("summary");

            if (metaContent.has("html"))
                mHtml = metaContent.getString("html");

            if (metaContent.has("latitude") && metaContent.has("longitude"))
            {
                mLatitude = metaContent.getDouble("latitude");
                mLongitude = metaContent.getDouble("longitude");
            }

            if (metaContent.has("pin"))
                mPin = metaContent.getString("pin");

            if (metaContent.has("primaryColor"))
                mPrimaryColor = metaContent.getString("primaryColor");

            if (metaContent.has("secondaryColor"))
                mSecondaryColor = metaContent.getString("secondaryColor");

            if (metaContent.has("bannerImageName"))
                mBannerImageName = metaContent.getString("bannerImageName");

            if (metaContent.has("fixedOrder"))
                fixedOrder = metaContent.getBoolean("fixedOrder");

            if (metaContent.has("veerAlarm"))
                veerAlarm = metaContent.getBoolean("veerAlarm");
            else
                veerAlarm = true;

			// Absent means a single KML track is assumed.
			if (metaContent.has("kmlCount"))
				mKmlCount = metaContent.getInt("kmlCount");
			else
				mKmlCount = 1;

            if (metaContent.has("trackColors"))
                mTrackColors = JSONArrayToStringArray(metaContent.getJSONArray("trackColors"));

			mMediaLibraryWaypointPinName = metaContent.has("mediaLibraryWaypointPinName") ?
				metaContent.getString("mediaLibraryWaypointPinName") : null;

			mMediaLibraryTrailStartPinName = metaContent.has("mediaLibraryTrailStartPinName") ?
				metaContent.getString("mediaLibraryTrailStartPinName") : null;

            // A missing or non-array "badgeGroups" leaves the groups null, so `hasBadge` then
            // returns false for every name.
            try
            {
                mBadgeGroups = JSONArrayToStringArray(metaContent.getJSONArray("badgeGroups"));
            }
            catch (JSONException e)
            {
                mBadgeGroups = null;
            }

            // JSON object keys are strings and are parsed as integers. For example, {"2":"placeX"}
            // maps waypoint index 2 to "placeX".
            if (metaContent.has("waypointPlaceMap"))
            {
                mWaypointPlaceMap = new HashMap<Integer, String>();
                JSONObject waypointMap = metaContent.getJSONObject("waypointPlaceMap");
                Iterator<?> keys = waypointMap.keys();
                while( keys.hasNext() )
                {
                    String key = (String)keys.next();
                    String linkedPlaceId = waypointMap.getString(key);
                    mWaypointPlaceMap.put(Integer.valueOf(key), linkedPlaceId);
                }
            }

            // Each entry needs name, summary, latitude and longitude. If one is missing, loading
            // stops there and the list keeps only the entries parsed before it.
            if (metaContent.has("definedWaypoints"))
            {
                mDefinedWaypoints = new ArrayList<>();
                JSONArray waypoints = metaContent.getJSONArray("definedWaypoints");

                for (int n = 0; n < waypoints.length(); n++)
                {
                    JSONObject waypoint = waypoints.getJSONObject(n);
                    String name = waypoint.getString("name");
                    String wpSummary = waypoint.getString("summary");
                    double lat = waypoint.getDouble("latitude");
                    double lng = waypoint.getDouble("longitude");

                    DefinedWaypoint wp = new DefinedWaypoint(name, wpSummary, lat, lng);
                    if (waypoint.has("placeBundleId"))
                        wp.setPlaceBundleId(waypoint.getString("placeBundleId"));

                    mDefinedWaypoints.add(wp);
                }
            }

            // A missing "tour" array yields an empty list, so the theme ids are always set once
            // loading gets this far.
            try
            {
                String[] applicableContentThemeIds =
                    JSONArrayToStringArray(metaContent.getJSONArray("tour"));

                List<String> applicableContentThemeIdsList = new ArrayList<>();
                Collections.addAll(applicableContentThemeIdsList, applicableContentThemeIds);
                setApplicableContentThemeIds(applicableContentThemeIdsList);
            }
            catch (JSONException je)
            {
                setApplicableContentThemeIds(new ArrayList<String>());
            }
        }
        catch (JSONException e)
        {
            // Just skip initialising this bundle
        }

        // Cleared even when JSON parsing stopped partway, as long as the file itself was loaded.
        mError = false;
    }

    public File getBadgePath()
    {
        File result = new File(getLocalizedPathToBundle(), "icon@2x.png");
        if (!result.exists())
            result = new File(getLocalizedPathToBundle(), "icon.png");

        if (!result.exists())
            result = new File(getPathToBundleContent(), "icon@2x.png");

        return result;
    }
    
    private File getGPXPath()
    {
        return new File(getLocalizedPathToBundle(), "trail.gpx");
    }
    
    /**
     * True only when a trail.gpx file is present in the localized bundle folder.
     */
    public boolean isGPX()
    {
    	return getGPXPath().exists();
    }
    

    /**
     * Returns null both when no map was loaded and when the index has no linked place.
     */
    public String getPlaceIdForWaypoint(int waypointIndex)
    {
        if (mWaypointPlaceMap == null)
            return null;

        return mWaypointPlaceMap.get(waypointIndex);
    }

    /**
     * Builds a dense array indexed by waypoint index up to the highest key, with "" in the gaps.
     * For example, {0:"a",3:"b"} gives ["a","","","b"]. An empty map gives [""].
     */
    public String[] getPlaceIdsWithLinkedWaypoints()
    {
        if (mWaypointPlaceMap == null) return new String[0];

        int highestIndex = 0;
        for (Integer index : mWaypointPlaceMap.keySet())
        {
            highestIndex = Math.max(highestIndex, index);
        }
        highestIndex++;
        String[] placesWithWaypoints = new String[highestIndex];

        for (int n = 0; n < highestIndex; n++)
        {
            String placeId = mWaypointPlaceMap.get(n);
            if (placeId == null)
                placesWithWaypoints[n] = "";
            else
                placesWithWaypoints[n] = placeId;
        }

        return placesWithWaypoints;
    }

    /**
     * Scans the map linearly; if several waypoints link to the same place, which index is returned
     * follows HashMap iteration order.
     */
    public int getWaypointIndexForLinkedPlace(PageBundle pageBundle)
    {
        if (mWaypointPlaceMap == null)
            return -1;

        for (int waypointIndex : mWaypointPlaceMap.keySet())
        {
            if (mWaypointPlaceMap.get(waypointIndex).equals(pageBundle.getBundleId()))
                return waypointIndex;
        }

        return -1;
    }

    /**
     * Defined waypoints are converted to new GPX waypoints on every call rather than cached.
     */
    public List<Waypoint> getWayPoints()
    {
        if (mDefinedWaypoints != null && !mDefinedWaypoints.isEmpty())
        {
            List<Waypoint> waypoints = new ArrayList<>();
            for (DefinedWaypoint wp : mDefinedWaypoints)
            {
                waypoints.add(wp.toGPXWaypoint());
            }
            return waypoints;
        }

        return mTrailTracks.getWaypoints();
    }

    /**
     * Fills the array as [minLat, minLon, maxLat, maxLon]. The first waypoint, if it has
     * coordinates, overwrites all four slots, so any earlier contents are discarded. For example,
     * (51.5,-0.1) and (51.6,-0.2) give [51.5,-0.2,51.6,-0.1]. An empty list leaves the array
     * untouched.
     */
    public void getBoundingBoxForRoute(double[] boundingBox)
    {
        List<Waypoint> waypoints = getWayPoints();
        if (waypoints == null)
            return;

        for (Waypoint wp : waypoints)
        {
            if (wp.getLatitude() != null && wp.getLongitude() != null)
            {
                if (wp == waypoints.get(0) || wp.getLatitude() < boundingBox[0])
                    boundingBox[0] = wp.getLatitude();

                if (wp == waypoints.get(0) || wp.getLongitude() < boundingBox[1])
                    boundingBox[1] = wp.getLongitude();

                if (wp == waypoints.get(0) || wp.getLatitude() > boundingBox[2])
                    boundingBox[2] = wp.getLatitude();

                if (wp == waypoints.get(0) || wp.getLongitude() > boundingBox[3])
                    boundingBox[3] = wp.getLongitude();
            }
        }
    }

    /**
     * Only indices at or beyond the list size return "".
     */
    public String getWaypointDescription(int waypoint)
    {
        List<Waypoint> wps = getWayPoints();

        if (waypoint >= wps.size())
            return "";

        return wps.get(waypoint).getDescription();
    }

    /**
     * Numbers titles from 1; for example, index 0 named "Start" gives "1. Start".
     */
    public String getWaypointTitle(int waypoint)
    {
        List<Waypoint> wps = getWayPoints();

        if (waypoint >= wps.size())
            return "";

        return String.format("%d. %s", waypoint + 1, wps.get(waypoint).getName());
    }

    /**
     * Assembles HTML in this order: localized distance and time paragraphs when present, then
     * summary or description text chosen by theme flags, a horizontal rule, and an ordered list of
     * waypoints with bold names.
     */
    public String getRouteDescription()
    {
        HtmlPage page = new HtmlPage();

        if (getDistance() != null)
        {
            String routeDistance =
                    String.format(Localiser.INSTANCE.stringForIdentifier("RouteDescriptionDistance"),
                            getDistance());

            page.addParagraph(routeDistance);
        }

        if (getTimeTaken() != null)
        {
            String routeTime =
                    String.format(Localiser.INSTANCE.stringForIdentifier("RouteDescriptionTime"),
                            getTimeTaken());

            page.addParagraph(routeTime);
        }

        // The summary-only flag takes precedence, so the disable flag and the description are then
        // ignored.
        if (Theme.getInstance().getBoolean("modules.trails.route_description_use_only_summary"))
        {
            page.addHtml(getSummary());
        }
        else if (!Theme.getInstance().getBoolean(
                "modules.trails.disable_trail_summary_in_overview") && getDescription() != null)
        {
            page.addHtml(getDescription());
        }

        page.addHorizontalLine();

        page.startOrderedList();

        // A null description becomes "" so the list item never shows the text "null".
        for (Waypoint wp : getWayPoints())
        {
            page.addListItem(String.format("<b>%s</b><br />%s",
                wp.getName(),
                wp.getDescription() != null ? wp.getDescription() : ""));
        }

        page.endOrderedList();

        return page.page();
    }

    /**
     * A 9-character value is cut to its first seven characters, '#' included; null and other
     * lengths are returned as stored.
     */
    public String getPrimaryColor()
    {
        if (mPrimaryColor != null && mPrimaryColor.length() == 9)
            return mPrimaryColor.substring(0, 7);
        else
            return mPrimaryColor;
    }

    /**
     * Uses exact, case-sensitive string equality against each group name.
     */
    public boolean hasBadge(String badgeName)
    {
        if (mBadgeGroups == null)
            return false;

        for (String name : mBadgeGroups)
        {
            if (name.equals(badgeName))
                return true;
        }
        return false;
    }

	public String[] getBadgeGroups()
	{
		return mBadgeGroups;
	}

	public String getBannerImageName()
	{
		return mBannerImageName;
	}

	public List<DefinedWaypoint> getDefinedWaypoints()
	{
		return mDefinedWaypoints;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getDistance()
	{
		return mDistance;
	}

	public String getHtml()
	{
		return mHtml;
	}

	public int getKmlCount()
	{
		return mKmlCount;
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public String getMediaLibraryTrailStartPinName()
	{
		return mMediaLibraryTrailStartPinName;
	}

	public String getMediaLibraryWaypointPinName()
	{
		return mMediaLibraryWaypointPinName;
	}

	public String getPin()
	{
		return mPin;
	}

	public String getSecondaryColor()
	{
		return mSecondaryColor;
	}

    public String getSection()
    {
        return mSection;
    }

    public String getSummary()
	{
		return mSummary;
	}

	public String getTimeTaken()
	{
		return mTimeTaken;
	}

	public String[] getTrackColors()
	{
		return mTrackColors;
	}

	public TrailTracks getTrailTracks()
	{
		return mTrailTracks;
	}

	public Map<Integer, String> getWaypointPlaceMap()
	{
		return mWaypointPlaceMap;
	}

	public boolean isIncludeInDefaultMap()
	{
		return true;
	}

	/**
	 * (0,0) counts as no location, since the fields default to zero when the metadata omits
	 * coordinates.
	 */
	public boolean isLocationAvailable()
	{
		return mLatitude != 0 || mLongitude != 0;
	}

	public void setBadgeGroups(String[] badgeGroups)
	{
		mBadgeGroups = badgeGroups;
	}

	public void setBannerImageName(String bannerImageName)
	{
		mBannerImageName = bannerImageName;
	}

	public void setDefinedWaypoints(List<DefinedWaypoint> definedWaypoints)
	{
		mDefinedWaypoints = definedWaypoints;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public void setDistance(String distance)
	{
		mDistance = distance;
	}

	public void setHtml(String html)
	{
		mHtml = html;
	}

	public void setIncludeInDefaultMap(boolean isOnMap)
	{
		mIncludeInDefaultMap = isOnMap;
	}

	public void setKmlCount(int kmlCount)
	{
		mKmlCount = kmlCount;
	}

	public void setLatitude(double lat)
	{
		mLatitude = lat;
	}

	public void setLongitude(double lng)
	{
		mLongitude = lng;
	}

	public void setMediaLibraryTrailStartPinName(String waypoint)
	{
		mMediaLibraryTrailStartPinName = waypoint;
	}

	public void setMediaLibraryWaypointPinName(String waypoint)
	{
		mMediaLibraryWaypointPinName = waypoint;
	}

	public void setPin(String pin)
	{
		mPin = pin;
	}

	public void setPrimaryColor(String primaryColor)
	{
        // Note primaryColor can be hex rgb or argb:
        //
        //     #ffffff   - rgb (7 characters)
        // or  #ffffffff - argb (9 characters)
        //
        mPrimaryColor = primaryColor;
	}

	public void setSecondaryColor(String secondaryColor)
	{
        mSecondaryColor = secondaryColor;
	}

	public void setSection(String section)
    {
        mSection = section;
    }

	public void setSummary(String summary)
	{
		mSummary = summary;
	}

	public void setTimeTaken(String time)
	{
		mTimeTaken = time;
	}

	public void setTrackColors(String[] trackColours)
	{
		mTrackColors = trackColours;
	}

	/**
	 * Stores the given map itself, so the three waypoint-place lookups read it directly.
	 */
	public void setWaypointPlaceMap(Map<Integer, String> waypointPlaceMap)
	{
		mWaypointPlaceMap = waypointPlaceMap;
	}
}
