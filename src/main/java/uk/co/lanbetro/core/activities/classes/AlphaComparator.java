/*
 * Compares places by title without regard to case, giving alphabetical order.
 */
package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by title, ignoring case.
 */
public class AlphaComparator implements Comparator<PageBundle> {

	@Override
	public int compare(PageBundle p1, PageBundle p2) {
		// Titles must not be null; "apple" sorts before "Banana".
		return p1.getTitle().compareToIgnoreCase(p2.getTitle());
	}
}
