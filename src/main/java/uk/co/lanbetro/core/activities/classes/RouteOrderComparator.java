package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by their order field, the order of the route.
 */
public class RouteOrderComparator implements Comparator<PageBundle> {

	@Override
	public int compare(PageBundle p1, PageBundle p2) {
		return Integer.compare(p1.getOrder(), p2.getOrder());
	}
}
