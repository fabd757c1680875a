/*
 * Backs a grid of places. Each cell shows the badge image from its file, or the missing icon if
 * the file is absent, and the title on two lines. When check-ins are enabled, places with no
 * check-ins are dimmed. The visited-count label is hidden. The inflater is fetched once in the
 * constructor and reused for every cell.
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
import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class PlaceGridAdapter extends BaseAdapter {
	private final static String TAG = "PlaceGridAdapter";
	private Context mContext;
	private ArrayList<PageBundle> mPlaces;

	private boolean mIsCircular;

	private final SDImageLoader mImageLoader = new SDImageLoader();
	private final CheckInManager mCheckInManager;
	
	LayoutInflater mInflater;
	
	public PlaceGridAdapter(Context c, ArrayList<PageBundle> places) {
		mContext = c;
		mPlaces = places;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCheckInManager = new CheckInManager(c);
	}

	public int getCount() {
		return mPlaces.size();
	}

	public Object getItem(int position) {
		return 0;
	}

	/**
	 * The id comes from the bundle id's hashCode, so two places whose ids hash to the same value
	 * would share an item id.
	 */
	public long getItemId(int position) {
		return mPlaces.get(position).getBundleId().hashCode();
	}

	// Inflates a new grid cell for each place
	public View getView(int position, View convertView, ViewGroup parent) {

		PageBundle place = mPlaces.get(position);

		View grid;
		if (mIsCircular) {
			// A fresh cell is inflated on every call; convertView is not reused.
			grid = mInflater.inflate(R.layout.badge_circular_grid_item, null);
		} else {
			grid = mInflater.inflate(R.layout.badge_grid_item, null);
		}
		
		ImageView imageView = grid.findViewById(R.id.grid_item_image);
		
		File badgePath = place.getBadgePath();
		// Only a badge file on storage is tried; there is no fallback to a named drawable here.
		if (badgePath.exists()) {
			mImageLoader.load(badgePath.getAbsolutePath(), imageView, 0);
		} else {
			imageView.setImageResource(R.drawable.missing_icon);
		}
		
		TextView textView = grid.findViewById(R.id.grid_item_label);
		Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", textView);
		if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
			if (mCheckInManager.numberOfCheckIns(place) == 0) {
				// ImageView.setAlpha(int) uses 0 to 255, so 50 leaves an unvisited place at about
				// 20% opacity.
				imageView.setAlpha(50);
			}
		}
		textView.setText(place.getTitle());
		// Two lines here, compared with one line in BadgeGridAdapter, leave room for longer place
		// titles.
		textView.setLines(2);
		
		TextView visitedTextView = grid.findViewById(R.id.grid_item_visited);
		// The shared cell layout includes a count label, which has no use for single places.
		visitedTextView.setVisibility(View.GONE);
		
		return grid;
	}

	public void setCircular(boolean circular) {
		mIsCircular = circular;
	}

	/**
	 * Does not notify the view; call notifyDataSetChanged afterwards.
	 */
	public void setPlaces(ArrayList<PageBundle> places) {
		mPlaces = places;
	}
}
