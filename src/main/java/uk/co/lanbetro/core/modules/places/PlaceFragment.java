/*
 * Shows a place page built on rich content, with options for a map menu, favouriting, and sharing
 * or checking in, plus an optional waypoint bar for a related trail. setupContentLayout creates
 * the CheckInManager and a hidden WaypointBar before the menu is requested, and
 * updateMenuBasedOnLocation relies on both the stored menu and that manager. A share awards badges
 * and records check-ins, queues each award in mQueuedCheckIns, and shows them as dialogs one at a
 * time through showNextCheckInMessage. When the queue is empty, it opens a share through
 * ShareHelper. When that share's result returns, onActivityResult offers one text share for a
 * badge group completed during it. waypointUpdated swaps in another page bundle and reloads,
 * reusing the cached trail.
 */
package uk.co.lanbetro.core.modules.places;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import trikita.log.Log;

import uk.co.lanbetro.core.BundleDatabase;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.ContentItem;
import uk.co.lanbetro.core.model.ContentType;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.richcontent.WaypointBar;
import uk.co.lanbetro.core.modules.richcontent.WaypointBarListener;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Acts as its own waypoint listener, so choosing a waypoint reloads this same fragment instead of
 * opening a new screen.
 */
public class PlaceFragment extends RichContentFragment implements WaypointBarListener {
    /**
     * Argument key for a trail id; when it is absent, loadPage falls back to the active trail from
     * TrailCompletionManager.
     */
    public static final String EXTRA_TRAIL_ID = "EXTRA_TRAIL_ID";

    private final SDImageLoader mImageLoader = new SDImageLoader();
    private Menu mMenu;
    private MenuItem mShareItem;
    private MenuItem mFavouriteItem;
    private MenuItem mUnfavouriteItem;
    private CheckInManager mCheckInManager;
    /**
     * Award dialogs still to show: a PageBundle entry stands for a place badge and a BadgeGroup
     * entry for a completed group; each share replaces the list.
     */
    private ArrayList<Object> mQueuedCheckIns;
    /**
     * Last badge group awarded during a share, held until the share result returns so a follow-up
     * group share can be offered; cleared once used.
     */
    private BadgeGroup mObtainedBadgeGroup = null;

    /**
     * Request code handed to ShareHelper and matched again in onActivityResult.
     */
    private final static int BADGE_SHARE_REQUEST = 1;

    /**
     * Loaded at most once, then kept across the reloads triggered by waypointUpdated.
     */
    private TrailBundle mRelatedTrail;
    private WaypointBar mWaypointBar = null;

    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {
       super.setupContentLayout(view, savedInstanceState);
        // Created here because both the menu logic and share depend on it; the menu itself is
        // requested only at the end of this method.
        mCheckInManager = new CheckInManager(getContext());
        mWaypointBar = new WaypointBar(view, this);
        // Starts hidden; loadPage shows it only after a trail bundle is found.
        mWaypointBar.hide();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_places_detail, menu);
        // Kept so later refreshes, such as after a share, update the items of this same menu.
        mMenu = menu;
        updateMenuBasedOnLocation();
    }

    @Override
    public void loadPage(boolean ignoreHTMLTemplate) {
        super.loadPage(ignoreHTMLTemplate);
        // Trail lookup order is the explicit argument first, then the active trail; with neither,
        // or with no context, the bar keeps whatever visibility it already had.
        if (WaypointBar.Companion.isEnabled()) {
            Context context = getContext();
            String trailId = getArgumentString(EXTRA_TRAIL_ID, null);
            if (trailId == null && context != null) {
                TrailCompletionManager trailmanager = new TrailCompletionManager(context);
                trailId = trailmanager.activeTrail();
            }
            if (trailId != null && context != null) {
                if (mRelatedTrail == null) {
                    // Fetched only while the cache is null, so a failed lookup leaves the bar
                    // hidden and is retried on the next load.
                    mRelatedTrail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle.class);
                }
                if (mRelatedTrail != null) {
                    mWaypointBar.show();
                    // Updated on every load, so the bar follows the page set by waypointUpdated.
                    mWaypointBar.update(mRelatedTrail, getPageBundle());
                }
            }
        } else {
            mWaypointBar.hide();
        }
    }

    /**
     * Recomputes item visibility from theme flags, favourite state and check-in state; it needs
     * mMenu set by onCreateOptionsMenu and mCheckInManager set in setupContentLayout.
     */
    private void updateMenuBasedOnLocation() {
        mShareItem = mMenu.findItem(R.id.action_share);
        mFavouriteItem = mMenu.findItem(R.id.action_favourite);
        mUnfavouriteItem = mMenu.findItem(R.id.action_unfavourite);

        PageBundle pageBundle = getPageBundle();

        boolean showFavourites = Theme.getInstance().getBoolean("modules.favourites.place_heart");
        if (showFavourites) {
            // When favourites are enabled, exactly one heart is visible: unfavourite if the page
            // is already saved, favourite otherwise.
            if (BundleDatabase.Companion.getInstance().isFavourite(pageBundle.getBundleId())) {
                mFavouriteItem.setVisible(false);
                mUnfavouriteItem.setVisible(true);
            } else {
                mFavouriteItem.setVisible(true);
                mUnfavouriteItem.setVisible(false);
            }
        } else {
            mFavouriteItem.setVisible(false);
            mUnfavouriteItem.setVisible(false);
        }

        boolean displayMapButton = Theme.getInstance().getBoolean("modules.page.hide_map_button");

        // The map item is hidden when the theme flag is true or the caller passed the disable-map
        // extra; otherwise it keeps its inflated visibility.
        if (displayMapButton || getArgumentBoolean("uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_MAP_BUTTON", false)) {
            mMenu.findItem(R.id.action_show_map).setVisible(false);
        }

        // The first matching rule wins. Check-ins disabled hides share. A place already checked
        // in, with no share text, hides it. A required presence at the place hides it until the
        // location check answers.
        if (!Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            mShareItem.setVisible(false);
        } else if (mCheckInManager.numberOfCheckIns(pageBundle) > 0 && !isSharingEnabled()) {
            mShareItem.setVisible(false);
        } else if (!Theme.getInstance().getBoolean("modules.page.allow_check_in_if_not_at_place")) {
            // If the user has NOT been given permission to share / check in only enable the button if
            // they are near the location.
            mShareItem.setVisible(false);
            // The answer comes back through this callback and sets visibility on whatever item
            // mShareItem holds at that moment.
            mCheckInManager.determineIfCanCheckIn(pageBundle, new kotlin.jvm.functions.Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean visible) {
                    mShareItem.setVisible(visible);
                    return null;
                }
            });
        } else {
            mShareItem.setVisible(Theme.getInstance().getBoolean("modules.page.allow_check_in_if_not_at_place"));
        }
    }

    private void favouritePage() {
        PageBundle pageBundle = getPageBundle();
        BundleDatabase.Companion.getInstance().addFavourite(pageBundle.getBundleId());
        // Rebuilding the menu re-runs onCreateOptionsMenu, which swaps the heart icons through
        // updateMenuBasedOnLocation.
        this.getActivity().invalidateOptionsMenu();
    }

    private void unfavouritePage() {
        PageBundle pageBundle = getPageBundle();
        BundleDatabase.Companion.getInstance().removeFavourite(pageBundle.getBundleId());
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Sharing is on unless the theme's share text is empty.
     */
    private boolean isSharingEnabled() {
        return !Theme.getInstance().getString("modules.page.share_text").equals("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_map) {
            showMapOptions();
        } else if (id == R.id.action_share) {
            this.share();
        } else if (id == R.id.action_favourite) {
            this.favouritePage();
        } else if (id == R.id.action_unfavourite) {
            this.unfavouritePage();
        } else {
            Log.d(RichContentFragment.class.getName(), "Unknown option item selected");
            // Only unhandled items reach the superclass, which then decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean shouldShowAutoPlayedAudio(String audioBundleId) {
        // For example, with page id "p1", auto-played audio "p1" is suppressed and its
        // recently-triggered record reset, while "p2" is shown. Without a page bundle, the
        // superclass decides.
        PageBundle pageBundle = getPageBundle();
        if (pageBundle != null) {
            if (audioBundleId.equals(pageBundle.getBundleId())) {
                AudioService service = this.audioServiceBridge.getBoundService();
                if (service != null) {
                    service.resetRecentlyTriggeredAudio();
                }
                return false;
            }
            return true;
        } else {
            return super.shouldShowAutoPlayedAudio(audioBundleId);
        }
    }

    private void showMapOptions() {
        Activity activity = this.getActivity();
        // Skips the menu when the fragment is detached or the activity is finishing, so no dialog
        // opens on a closing screen.
        if (activity != null && !activity.isFinishing()) {
            PlaceMenu menu = new PlaceMenu(activity);

            PageBundle pageBundle = getPageBundle();
            menu.show(pageBundle);
        }
    }

    /**
     * The first share at a place awards its badge, records a check-in and may complete badge
     * groups, all queued as dialogs. Later shares record at most one check-in per day and go
     * straight to the share text.
     */
    private void share() {
        mQueuedCheckIns = new ArrayList<>();

        PageBundle pageBundle = getPageBundle();

        if (!mCheckInManager.userHasBadgeForPlace(pageBundle)) {
            mCheckInManager.awardUserBadgeForPlace(pageBundle);
            mCheckInManager.checkInToday(pageBundle);
            mQueuedCheckIns.add(pageBundle);
            // Runs after the place badge is awarded, so this place already counts toward
            // userHasAllBadgesInBadgeGroup.
            updateBadgeGroupAwards();
        } else {
            if (!mCheckInManager.visitedToday(pageBundle)) {
                mCheckInManager.checkInToday(pageBundle);
            }
        }

        showNextCheckInMessage();
    }

    private void updateBadgeGroupAwards() {
        BadgesBundle allBadgeGroups = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        for (String badgeGroupId : getPageBundle().getBadgeGroups()) {
            // Ids beginning with an underscore are skipped; the rest are matched in US lower case
            // against the BadgeGroups bundle.
            if (badgeGroupId.startsWith("_"))  {
                continue;
            }
            BadgeGroup badgeGroup = allBadgeGroups.getBadgeGroupWithId(badgeGroupId.toLowerCase(Locale.US));
            if (badgeGroup == null) {
                // A group id with no matching group is skipped; groups later in the list are
                // still examined.
                continue;
            }

            // A group is awarded once, only when every badge in it is held and the group badge is
            // not. If several groups complete together, all are queued, but mObtainedBadgeGroup
            // keeps only the last.
            if (mCheckInManager.userHasAllBadgesInBadgeGroup(badgeGroup)) {
                if (!mCheckInManager.userHasBadgeForBadgeGroup(badgeGroup)) {
                    mCheckInManager.awardUserBadgeForBadgeGroup(badgeGroup);
                    mQueuedCheckIns.add(badgeGroup);
                    mObtainedBadgeGroup = badgeGroup;
                }
            }
        }
    }

    /**
     * Dismissing or cancelling each dialog calls back here, so the queue drains in order, and the
     * final call, with an empty queue, opens the share.
     */
    private void showNextCheckInMessage() {
        // Refreshed first, so the share item reflects the check-in just recorded.
        updateMenuBasedOnLocation();

        if (mQueuedCheckIns.size() == 0) {
            if (isSharingEnabled()) {
                Localiser localiser = Localiser.INSTANCE;
                String rawStr = localiser.stringForIdentifier("SharePlaceBadge");
                // The place title replaces %s by literal substitution, while the award messages
                // below use String.format.
                String str = rawStr.replace("%s", getPageBundle().getTitle());
                boolean includesImage = Theme.getInstance().getBoolean("modules.page.share_includes_image");
                this.shareCheckIn(str, includesImage, true);
            }
            return;
        }

        // Takes the head of the queue: with [place, group], the place dialog shows now and the
        // group dialog on the next call.
        Object obj = mQueuedCheckIns.get(0);
        mQueuedCheckIns.remove(0);

        String badgeImageStr = null;
        String message = "";

        // Matched by exact class; each kind picks its own badge image and localised format string.
        if (obj.getClass() == PageBundle.class) {
            PageBundle pageBundle = (PageBundle)obj;
            badgeImageStr = pageBundle.getBadgePath().getAbsolutePath();
            Localiser localiser = Localiser.INSTANCE;
            String rawStr = localiser.stringForIdentifier("place_got_badge");
            message = String.format(rawStr, pageBundle.getTitle());
        } else if (obj.getClass() == BadgeGroup.class) {
            BadgeGroup badgeGroup = (BadgeGroup)obj;
            badgeImageStr = badgeGroup.getBadgeImagePath();
            Localiser localiser = Localiser.INSTANCE;
            String rawStr = localiser.stringForIdentifier("place_got_badge_group");
            message = String.format(rawStr, badgeGroup.getLabel());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.checkin_dialog, null);
        TextView titleTextView = layoutView.findViewById(R.id.title);
        titleTextView.setText(getPageBundle().getTitle());
        TextView messageTextView = layoutView.findViewById(R.id.message);
        messageTextView.setText(message);
        Button okButton = layoutView.findViewById(R.id.btn_ok);

        Theme.getInstance().themeButton(okButton, null);

        Localiser localiser = Localiser.INSTANCE;
        okButton.setText(localiser.stringForIdentifier("BaseOK"));
        ImageView iconImageView = layoutView.findViewById(R.id.image);
        // missing_icon is passed as the fallback drawable for the badge image.
        this.mImageLoader.load(badgeImageStr, iconImageView, R.drawable.missing_icon);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layoutView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Both a cancel (back press or outside touch) and OK lead to the next message. OK
        // dismisses rather than cancels, so the cancel listener does not also fire for it.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showNextCheckInMessage();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showNextCheckInMessage();
            }
        });
        alertDialog.show();
    }

    private String primaryImagePathForSharing(PageBundle pageBundle) {
        // Find the first image in the contents
        String shareImagePath = null;
        // The first IMAGE item's first data entry supplies the image; when there is no image item,
        // the place badge image is used instead.
        for (ContentItem contentItem : pageBundle.getContentItems()) {
            if (contentItem.getType() != ContentType.IMAGE) {
                continue;
            }
            String imageUri = contentItem.getData().get(0);
            shareImagePath = pageBundle.getImagePath(imageUri).getAbsolutePath();
            break;
        }
        if (shareImagePath == null) {
            shareImagePath = pageBundle.getBadgePath().getAbsolutePath();
        }

        return shareImagePath;
    }

    private void shareCheckIn(String message, boolean shareImage, boolean allowQueuedCheckInShowAfterwards) {
        Context context = this.getContext();
        // With the fragment detached, nothing is shared.
        if (context == null) {
            return;
        }

        String shareImagePath = null;
        if (shareImage) {
            shareImagePath = primaryImagePathForSharing(getPageBundle());
        }

        ShareHelper shareHelper = new ShareHelper();
        // Only the place share registers this fragment and BADGE_SHARE_REQUEST; the follow-up
        // badge-group share passes neither.
        if (allowQueuedCheckInShowAfterwards) {
            shareHelper.share(context, message, shareImagePath, this, BADGE_SHARE_REQUEST);
        } else {
            shareHelper.share(context, message, shareImagePath, null, null);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // After the place share returns, a newly completed badge group gets one text-only
        // follow-up share 500 ms later. The field is cleared before posting, so the share is
        // offered only once.
        if (requestCode == BADGE_SHARE_REQUEST) {
            if (mObtainedBadgeGroup != null) {
                final BadgeGroup obtainedBadgeGroup = mObtainedBadgeGroup;
                mObtainedBadgeGroup = null;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Localiser localiser = Localiser.INSTANCE;
                        String rawStr = localiser.stringForIdentifier("SharePlaceBadgeGroup");
                        String str = rawStr.replace("%s", obtainedBadgeGroup.getLabel());
                        shareCheckIn(str, false, false);
                    }
                }, 500);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void waypointUpdated(PageBundle pageBundle) {
        // Set this as the newly active page bundle
        this.setPageBundle(pageBundle);
        // Reload the page
        loadPage(true);
    }
}
