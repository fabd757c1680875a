/*
 * Renders places as themed list rows, each with a title, the distance from a reference location, a
 * badge bitmap from TagManager, and check-in styling through image alpha or an outlined mask. The
 * theme settings for alpha and border are read once in the constructor. Other theme values are
 * applied to each row as it is built. updatePlaces replaces the list and notifies the view. The
 * reference location is set separately and is used the next time rows are drawn.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TagImageType;
import uk.co.lanbetro.core.model.TagManager;
import uk.co.lanbetro.core.theme.Theme;

public class PlacesListAdapter extends BaseAdapter implements ListAdapter {

	private Context mContext;

	private List<PageBundle> mPlaces;
	/**
	 * This field is static, so all instances share it and each new adapter replaces it. It is
	 * built from the application context.
	 */
	public static LayoutInflater inflater = null;

	private Location mReferenceLocation;

	private final SDImageLoader mImageLoader = new SDImageLoader();
	private final CheckInManager mCheckInManager;

	/**
	 * Stays 1, meaning no dimming, when the theme does not define the key.
	 */
	private float mAlphaIfNoCheckIn;
	/**
	 * When true, check-in state is shown by swapping the circle mask image instead of tinting it.
	 */
	private final boolean mAddBorderIfCheckIn;

	public PlacesListAdapter(Context context, List<PageBundle> objects) {
		// The application context is used for inflating views, formatting distances and loading
		// bitmaps.
		mContext = context.getApplicationContext();
		mPlaces = objects;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCheckInManager = new CheckInManager(context);

		// Theme-driven settings
		mAlphaIfNoCheckIn = Theme.getInstance().has("modules.page.list_alpha_if_no_check_in") ? Theme.getInstance().getFloat("modules.page.list_alpha_if_no_check_in") : 1;
		mAddBorderIfCheckIn = Theme.getInstance().getBoolean("modules.page.border_if_check_in");
	}

	public void updatePlaces(List<PageBundle> places) {
		mPlaces = places;
		// Unlike the other adapters, this setter redraws the list itself.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public Object getItem(int i) {
		return mPlaces.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Bundle ids with equal hash codes give equal item ids.
		return mPlaces.get(i).getBundleId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageBundle place = mPlaces.get(position);
		Theme theme = Theme.getInstance();

		// A new row is inflated on every call; convertView is ignored.
		View view = inflater.inflate(R.layout.place_list_item, parent, false);
		theme.applyColorToView("general.ui_tablerow_background_color", view);
		
		ImageView circleMask = view.findViewById(R.id.circle_mask);
    // When the theme flag is set, the mask is hidden, and later changes to it have no visible
    // effect.
    if (theme.getBoolean("modules.places.disable_circular_mask"))
      circleMask.setVisibility(View.GONE);
		// Without border mode, the mask is tinted to the row background so that it blends in. In
		// border mode its image is set below according to check-in state.
		if (!mAddBorderIfCheckIn)
			theme.applyTintToImage("general.ui_tablerow_background_color", circleMask);

		TextView titleView = view.findViewById(R.id.item_name);
		theme.applyColorToTextView("general.ui_screen_body_text_color", titleView);
		theme.setFont("general.ui_screen_primary_text_font", titleView);

		TextView locationView = view.findViewById(R.id.item_distance);
		theme.applyColorToTextView("general.ui_screen_secondary_text_color", locationView);

		ImageView imageView = view.findViewById(R.id.icon);
		imageView.setBackgroundColor(Color.TRANSPARENT);

        ImageView disclosureView = view.findViewById(R.id.disclosure);
		theme.applyTintToImage("general.ui_accessory_tint_color", disclosureView);

		View dividerView = view.findViewById(R.id.menu_divider);
		theme.applyColorToView("general.ui_table_separator_color", dividerView);

		// Update the TextViews
		titleView.setText(place.getTitle());
		// Shows nothing when there is no reference location or the distance is negative. Otherwise
		// the distance string fills the localised "MapDistanceAway" template.
		locationView.setText(mReferenceLocation == null || place.getDistanceFrom(mReferenceLocation) < 0 ? "" : String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceAway"), place.getDistanceFromString(mContext, mReferenceLocation)));

		// Get the image from the tagManager
		Bitmap image = TagManager.INSTANCE.bitmapForPlace(mContext, place, TagImageType.BADGE);
		// A null bitmap from TagManager means no badge was found for the place.
		if (image != null) {
			imageView.setImageBitmap(image);
		} else {
			// The image wasn't found, so show the missing image icon
			imageView.setImageResource(R.drawable.missing_icon);
		}

		// Special cases
		boolean hasCheckIn = mCheckInManager.numberOfCheckIns(place) > 0;
		// For example, a theme value of 0.4 draws an unvisited place at 40% opacity. A value of 1
		// or more leaves the image unchanged.
		if (mAlphaIfNoCheckIn < 1 && !hasCheckIn) {
			imageView.setAlpha(mAlphaIfNoCheckIn);
		}
		if (mAddBorderIfCheckIn) {
			if (hasCheckIn) {
				// The outlined mask marks places the user has checked in to.
				circleMask.setImageResource(R.drawable.circle_mask_outlined);
			} else {
				circleMask.setImageResource(R.drawable.circle_mask);
			}
		}

		return view;
	}

	/**
	 * Does not notify the view; the new location is used when rows are next drawn.
	 */
	public void setReferenceLocation(Location referenceLocation) {
		this.mReferenceLocation = referenceLocation;
	}
}
