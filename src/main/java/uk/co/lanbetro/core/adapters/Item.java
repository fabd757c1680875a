package uk.co.lanbetro.core.adapters;

/**
 * A row of a sectioned list.
 */
public interface Item {

	boolean isSection();

	boolean isSpecialTitle();
}
