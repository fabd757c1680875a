package uk.co.lanbetro.core.activities.classes;

import android.location.Location;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places nearest first. With no location every distance is -1, so the order is kept.
 */
public class DistanceComparator implements Comparator<PageBundle> {

	private final Location mLocation;

	public DistanceComparator(Location location) {
		mLocation = location;
	}

	@Override
	public int compare(PageBundle p1, PageBundle p2) {
		return Double.compare(p1.getDistanceFrom(mLocation), p2.getDistanceFrom(mLocation));
	}
}
