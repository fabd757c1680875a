/*
 * Holds one immutable list row: a title, a class to open with extras, an icon, and whether to hide
 * the divider. It reports itself as neither a section nor a special title.
 */
package uk.co.lanbetro.core.adapters;

import android.os.Bundle;

public class EntryItem implements Item {

	public final String title;
	public final Class target;
	public final Bundle extras;
	/**
	 * When true, the row is drawn without a divider below it.
	 */
	public final boolean hideDivider;
	public final int iconResource;

	public EntryItem(String title, Class target, Bundle extras, int iconResource, boolean hideDivider) {
		this.title = title;
		this.target = target;
		this.extras = extras;
		this.iconResource = iconResource;
		this.hideDivider = hideDivider;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public boolean isSpecialTitle() {
		return false;
	}

	public Bundle getExtras() {
		return extras;
	}

	public Class getTarget() {
		return target;
	}
}
