/*
 * Backs a grid of badge groups. Each cell shows the group label, an optional "visited of total"
 * count taken from CheckInManager, and the badge image. The image is loaded from a file path, or
 * from a drawable named after the image file when that path does not exist. The circular flag
 * chooses between two cell layouts. A new cell is inflated on every call, and convertView is not
 * reused.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class BadgeGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<BadgeGroup> mBadges;

	/**
	 * Defaults to false; setCircular only affects cells created after the call.
	 */
	private boolean mIsCircular;
	/**
	 * When true, the count text is blanked and no dimming is applied.
	 */
	private boolean mHideCheckInCount;
	
	private final SDImageLoader mImageLoader = new SDImageLoader();
	private final CheckInManager mCheckInManager;
	
	public BadgeGridAdapter(Context c, List<BadgeGroup> badges, boolean hideCheckInCount) {
		mContext = c;
		mBadges = badges;
		mHideCheckInCount = hideCheckInCount;
		mCheckInManager = new CheckInManager(c);
	}

	public int getCount() {
		return mBadges.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// Inflates a new grid cell for each badge group
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a fresh cell.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		BadgeGroup badgeGroup = mBadges.get(position);
		
		View grid;
		if (mIsCircular) {
			grid = inflater.inflate(R.layout.badge_circular_grid_item, null);
		} else {
			grid = inflater.inflate(R.layout.badge_grid_item, null);
		}
		
		TextView textView = grid.findViewById(R.id.grid_item_label);
		textView.setText(badgeGroup.getLabel());
		textView.setLines(1);
		Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", textView);
		TextView visitedTextView = grid.findViewById(R.id.grid_item_visited);
		Theme.getInstance().applyColorToTextView("general.ui_screen_secondary_text_color", visitedTextView);
		
		ImageView imageView = grid.findViewById(R.id.grid_item_image);
		
		if (mHideCheckInCount) {
			visitedTextView.setText("");
		} else {
			// Counts the places that have at least one check-in. For example, 3 places with 2
			// visited show "2 of 3".
			int numberVisited = 0;
			for (PageBundle place : badgeGroup.getPlaces()) {
				if (mCheckInManager.numberOfCheckIns(place) > 0) {
					numberVisited ++;
				}
			}
			visitedTextView.setText(numberVisited+" of "+badgeGroup.getNumberOfPlaces());
		
			// Dims the badge only when check-ins are enabled and the group is incomplete.
			// ImageView.setAlpha(int) takes 0 to 255, so 50 is about 20% opacity.
			if (Theme.getInstance().getBoolean("modules.page.allow_check_in") && numberVisited != badgeGroup.getNumberOfPlaces()) {
				imageView.setAlpha(50);
			}
		}
		
		// A badge file on storage takes priority over a bundled drawable.
		File badgePath = new File(badgeGroup.getBadgeImagePath());
		
		if (badgePath.exists()) {
			mImageLoader.load(badgeGroup.getBadgeImagePath(), imageView, 0);
		} else {
			String badgeName = badgeGroup.getImageFileName();
			int resID = mContext.getResources().getIdentifier(badgeName, "drawable", mContext.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so the missing icon is shown
			// instead.
			if (resID == 0) {
				imageView.setImageResource(R.drawable.missing_icon);
			} else {
				imageView.setImageResource(resID);
			}
		}
		
		return grid;
	}

	/**
	 * Does not notify the view; call notifyDataSetChanged afterwards to redraw the grid.
	 */
	public void setBadges(List<BadgeGroup> data) {
		this.mBadges = data;
	}

	public void setCircular(boolean circular) {
		mIsCircular = circular;
	}
}
