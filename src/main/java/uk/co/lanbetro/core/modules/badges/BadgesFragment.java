/*
 * Shows the places of one badge group in a grid, reading the group from the "BadgeGroups"
 * singleton bundle by the id given in the "BADGE_ID" argument. setupContentLayout finishes the
 * host activity when the id is missing or no group matches it. Otherwise it titles the activity
 * with the group label, colours the grid from the theme and opens PlaceActivity for a tapped cell.
 * refreshBadges runs in setup and again on every onResume; it needs mGridView set first, because
 * it attaches the adapter to that grid.
 */
package uk.co.lanbetro.core.modules.badges;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.adapters.PlaceGridAdapter;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Allows badges for places to be viewed.
 */
public class BadgesFragment extends BaseFragment {
    /**
     * Null when the bundle has no group with mBadgeGroupId; setup then closes the screen.
     */
    private BadgeGroup mBadge;
    /**
     * Built on the first refresh that finds a group; later refreshes reuse it and only swap its
     * list.
     */
    private PlaceGridAdapter mAdapter;
    private GridView mGridView;
    private String mBadgeGroupId;

    @Override
    public int getContentLayout() {
        return R.layout.activity_places_grid;
    }

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        mBadgeGroupId = getArgumentString("BADGE_ID", null);
        if (mBadgeGroupId == null) {
            getActivity().finish();
            return;
        }

        // Must be assigned before refreshBadges, which sets the adapter on this grid.
        mGridView = contentView.findViewById(R.id.places_grid);
        refreshBadges();
        if (mBadge == null) {
            getActivity().finish();
            return;
        }

        getActivity().setTitle(mBadge.getLabel());

        // A badge-specific theme colour wins; without it, the general screen background colour is
        // used.
        if (Theme.getInstance().has("modules.badges.background")) {
            Theme.getInstance().applyColorToView("modules.badges.background", mGridView);
        } else {
            Theme.getInstance().applyColorToView("general.ui_screen_background_color", mGridView);
        }
        mGridView.setCacheColorHint(Color.WHITE);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), PlaceActivity.class);
                // The adapter gets the same list as mBadge.getPlaces() in refreshBadges, so
                // positions line up: tapping the third cell sends the bundle id of places.get(2).
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID",
                        mBadge.getPlaces().get(position).getBundleId());
                startActivity(intent);
            }
        });
    }

    private void refreshBadges() {
        BadgesBundle allBadges = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        mBadge = allBadges.getBadgeGroupWithId(mBadgeGroupId);
        // With no matching group, the adapter keeps whatever list it had before.
        if (mBadge == null) return;
        ArrayList<PageBundle> places = mBadge.getPlaces();

        if (mAdapter == null) {
            mAdapter = new PlaceGridAdapter(getActivity(), places);
            mAdapter.setCircular(Theme.getInstance().getBoolean("modules.badges.circular_place_badges"));
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.setPlaces(places);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the bundle so the grid shows its current places each time the fragment returns
        // to view.
        refreshBadges();
    }
}
