/*
 * Represents one badge group, holding its id, label, image file name and the ids of the place
 * bundles it covers, tied to the badges bundle it was read from. The image path and the list of
 * places are worked out on demand from that source bundle and the media library. Equality and
 * hashing use the id alone. Order and the hide flag are not constructor arguments; they default to
 * 0 and false until their setters are called.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;

public class BadgeGroup {
	private String mId;
	private boolean mHideOnBadgeGroupsScreen;
	private final String mName;
	private String mImagePath;
	private ArrayList<String> mPlaceBundleIds;
	private BadgesBundle mFromBadgesBundle;
	private int mOrder;

	public BadgeGroup(String id, String name, String image,
			ArrayList<String> placeIDs, BadgesBundle fromBundle) {
		mId = id;
		mName = name;
		mImagePath = image;
		mPlaceBundleIds = placeIDs;
		mFromBadgesBundle = fromBundle;
	}

	/**
	 * Prefers the image inside the source bundle's content folder. If that file is missing, it
	 * falls back to "badge_<name>.png" in the media bundle, where the name is the id passed
	 * through urlStringToName. With no media bundle it still returns the missing bundle path, so
	 * callers always get a path.
	 */
	public String getBadgeImagePath() {
		File dir = mFromBadgesBundle.getPathToBundleContent();
		File img = new File(dir, mImagePath);
		if(img.exists())
			return img.getAbsolutePath();
		else {
			String fn = "badge_" + MediaLibrary.INSTANCE.urlStringToName(mId) + ".png";
			PageBundle mediabundle = MediaLibrary.INSTANCE.getMediaBundle();
			
			if(mediabundle != null) {
				return mediabundle.getImagePath(fn).getAbsolutePath();
			} else {
				return img.getAbsolutePath();
			}
		}
	}

	/**
	 * Loads every "place" page bundle on each call and keeps those whose bundle id is listed here;
	 * listed ids with no matching bundle are dropped, so the result can be shorter than
	 * getNumberOfPlaces.
	 */
	public ArrayList<PageBundle> getPlaces() {
		ArrayList<PageBundle> allPlaces = LanbeTroBundleManager
				.getBundles(mFromBadgesBundle.getContext(), "PageBundles",
						"place", PageBundle.class);
		ArrayList<PageBundle> myPlaces = new ArrayList<PageBundle>();
		for (PageBundle p : allPlaces) {
			if (mPlaceBundleIds.contains(p.getBundleId()))
				myPlaces.add(p);
		}
		// Titles are compared, ignoring case, only when both orders are 0; otherwise orders are
		// compared as numbers. For example, orders 0 "B" and 0 "a" give "a", "B", while orders 0
		// and 3 put the order-0 place first.
		Collections.sort(myPlaces, new Comparator<PageBundle>() {
			public int compare(PageBundle p1, PageBundle p2) {
				if ((p1.getOrder() == 0) && (p2.getOrder() == 0))
					return p1.getTitle()
							.compareToIgnoreCase(p2.getTitle());
				else
					return Integer.compare(p1.getOrder(), p2.getOrder());
			}
		});
		return myPlaces;
	}

	/**
	 * Counts the stored ids, duplicates included, not the bundles that resolve.
	 */
	public int getNumberOfPlaces() {
		return mPlaceBundleIds.size();
	}

	@Override
	public boolean equals(Object other) {
		// Only ids are compared; label, image and places are ignored, matching hashCode.
		if (other != null && other instanceof BadgeGroup)
			return this.getId().equals(((BadgeGroup) other).getId());

		return false;
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}

	public String getId() {
		return mId;
	}

	public String getImageFileName() {
		return mImagePath;
	}

	public String getLabel() {
		return mName;
	}

	public int getOrder() {
		return mOrder;
	}

	public boolean isHideOnBadgeGroupsScreen() {
		return mHideOnBadgeGroupsScreen;
	}

	public void setHideOnBadgeGroupsScreen(boolean hideOnBadgeGroupsScreen) {
		mHideOnBadgeGroupsScreen = hideOnBadgeGroupsScreen;
	}

	public void setOrder(int order) {
		mOrder = order;
	}
}
