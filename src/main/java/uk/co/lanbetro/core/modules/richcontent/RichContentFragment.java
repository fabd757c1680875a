/*
 * Shows a page or place bundle, chosen by an id in the fragment arguments, through a
 * RichContentController that renders it into a WebView. Around it sit an optional gallery, an
 * additional-content bar, a missing-resources icon and an options menu trimmed by argument flags
 * and theme settings. onResume caches the bundle, loads the page and sets up the gallery on the
 * first resume only, configures the content bar and listens for trail updates. onPause sends form
 * values, pauses the WebView and stops listening. The controller calls back through
 * RichContentControllerListener to switch bundles, reload, check file URIs and report missing
 * files.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentLauncher;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.gallery.GalleryActivity;
import uk.co.lanbetro.core.modules.gallery.GalleryFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.settings.SettingsActivity;
import uk.co.lanbetro.core.modules.tutorial.TutorialFragment;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Displays rich content to the user, such as a "place" or a "page" from a bundle.
 */

public class RichContentFragment extends BaseFragment implements RichContentControllerListener {


	/**
	 * Tag under which the tutorial overlay is added to the child fragment manager.
	 */
	public static final String TUTORIAL_TAG = "tutorial";

	/**
	 * Argument key for the bundle id; ids starting with "place" load as places, all others as
	 * pages.
	 */
	public static final String EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";

	public static final String EXTRA_REUSE_FRAGMENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT";
	public static final String EXTRA_FORCE_REUSE_FRAGMENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_FORCE_REUSE_FRAGMENT";

	/**
	 * Argument flags are read with getArgumentBoolean and default to false; the settings item
	 * stays only when this flag is true.
	 */
	public static final String EXTRA_SETTINGS_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SETTINGS_BUTTON";
	/**
	 * When true, the content-update menu item is removed rather than shown.
	 */
	public static final String EXTRA_UPDATE_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_UPDATE_BUTTON";
	/**
	 * The map menu item stays only when this flag is true.
	 */
	public static final String EXTRA_SHOW_TRAILS_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SHOW_TRAILS_BUTTON";
	/**
	 * When true, a PlaceViewed event carries from_beacon=true.
	 */
	public static final String EXTRA_VIA_BEACON = "uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON";
	public static final String EXTRA_DISABLE_MAP_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_MAP_BUTTON";
	/**
	 * When true, the additional-content bar is always hidden.
	 */
	public static final String EXTRA_DISABLE_ADDITIONAL_CONTENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_ADDITIONAL_CONTENT";

	/**
	 * Created on the first loadPage that has a bundle, then reused; it stays null until then, so
	 * onPause and locationUpdated check it first.
	 */
	protected RichContentController mRichContentController;

	private ScrollGalleryView mGalleryView;
	/**
	 * Cached by getPageBundle, and replaced by loadPageBundleId or setPageBundle.
	 */
	private PageBundle mPageBundle;
	private WebView mWebView;
	private ImageView mMissingResources;
	/**
	 * False until the first onResume completes; loadPage(!mLoadedPage) therefore sends the view
	 * analytics event only on the first load, and the gallery is set up only once.
	 */
	private boolean mLoadedPage;
	/**
	 * Set true when partial sync is on and the page's section is not among the synced sections; it
	 * is never set back to false.
	 */
	private boolean mNotAllResourcesDownloaded;
	/**
	 * Keeps a second tutorial overlay from being added while one is open.
	 */
	private boolean mTutorialVisible = false;

	/**
	 * Assigned only when the update item is kept as a nav button, so it may be null when
	 * updateDetected runs.
	 */
	private View mContentUpdateDetectedIndicator = null;

	private ImageView mAdditionalContentIcon;
	private ViewGroup mAdditionalContentBar;
	private TextView mAdditionalContentCTATitle;
	private TextView mAdditionalContentCTASubtitle;

	/**
	 * The tutorial opens automatically only if tutorials are enabled, this is the start page and
	 * the tutorial has not been shown before. Arguments must be set here, because getArguments is
	 * used without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (Theme.getInstance().getBoolean("modules.tutorial.enabled")) {
			Bundle args = getArguments();
			String pageId = args.getString(EXTRA_PAGE_ID);

			if (pageId != null && pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"))) {

				if (!TutorialFragment.Companion.isShownBefore(getContext())) {
					showTutorial();
				}
			}
		}
	}

	/**
	 * Reloads the page when the fragment is shown again; a view is tracked only if the page has
	 * never loaded.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadPage(!mLoadedPage);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Called for its caching effect, so that mPageBundle is set before loadPage, which returns
		// early when it is null.
		getPageBundle();

		loadPage(!mLoadedPage);

		// mLoadedPage is still false only on the first resume, so the gallery is wired once.
		if (!mLoadedPage && Theme.getInstance().getBoolean("modules.page.nxgallery")) {
			com.veinhorn.scrollgalleryview.ScrollGalleryView gallery = GalleryFragment.Companion.setupGallery(mGalleryView, getChildFragmentManager(), true, mPageBundle);
			// A null result means there is no gallery for this bundle, so the view is hidden.
			if (gallery == null) {
				mGalleryView.setVisibility(View.GONE);
			} else {
				gallery.addOnImageClickListener(position -> {
					Context context = getContext();
					if (context == null)
						return;

					Intent intent = new Intent(context, GalleryActivity.class);
					// The gallery screen gets the bundle's content items, the "images" folder
					// under the bundle content path, and the tapped position.
					intent.putExtras(GalleryFragment.Companion.createBundle(mPageBundle.getContentItems(), new File(mPageBundle.getPathToBundleContent(), "images").getAbsolutePath(), position));

					Activity activity = getActivity();
					// Nothing is launched if the fragment is detached or its activity is
					// finishing.
					if (activity == null || activity.isFinishing()) {
						return;
					}

					activity.startActivity(intent);
				});
				mGalleryView.setVisibility(View.VISIBLE);
			}
		}

		mLoadedPage = true;

		configureContentBar();

		// WebView timers are process-wide, so they are resumed here and paused again in onPause.
		mWebView.resumeTimers();
		mWebView.onResume();

		// The receiver is registered here and removed in onPause, so trail updates reload the page
		// only while the fragment is resumed.
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mTrailUpdatedReceiver, new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()));

	}

	@Override
	public void onPause() {
		String bundleId = mPageBundle != null ? mPageBundle.getBundleId() : null;
		if (mRichContentController != null) {
			// The bundle id may be null if no bundle loaded; the callback ignores the returned
			// form string and returns Unit for the Kotlin function type.
			mRichContentController.sendFormValues(bundleId, formString -> Unit.INSTANCE);

			mRichContentController.onPause();
		}

		mWebView.onPause();
		mWebView.pauseTimers();

		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mTrailUpdatedReceiver);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// After destroy the reference is cleared, so nothing may use mWebView once onDestroy has
		// run.
		mWebView.destroy();
		mWebView = null;

		super.onDestroy();
	}

	/**
	 * Inflates the full menu and then removes items. The start page is the one whose id equals the
	 * theme's show_on_start value.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_start, menu);

		boolean fromStartPage = false;

		Bundle args = getArguments();
		String pageId = null;
		if (args != null)
			pageId = args.getString(EXTRA_PAGE_ID);

		if (pageId != null && pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"))) {
			fromStartPage = true;
		}

		if (!getArgumentBoolean(EXTRA_SETTINGS_BUTTON, false)) {
			menu.removeItem(R.id.action_show_settings);
		}

		// Both branches remove the download item. The update item survives only on the start page
		// with from_nav_button set, as an action view that opens the updater.
		if (getArgumentBoolean(EXTRA_UPDATE_BUTTON, false)) {
			menu.removeItem(R.id.action_content_update);
		} else {
			if (fromStartPage && Theme.getInstance().getBoolean("modules.updater.from_nav_button")) {

				View view = menu.findItem(R.id.action_content_update).getActionView();
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), UpdaterActivity.class);
						startActivity(intent);
					}
				});

				mContentUpdateDetectedIndicator = view.findViewById(R.id.img_content_indicator);
				// The indicator starts hidden; updateDetected shows it if the host already knows
				// of an update.
				mContentUpdateDetectedIndicator.setVisibility(View.GONE);

				updateDetected();

				menu.removeItem(R.id.action_content_update_download);

			} else {
				menu.removeItem(R.id.action_content_update);
				menu.removeItem(R.id.action_content_update_download);
			}
		}

		// The tutorial item is kept only on the start page when tutorials are enabled.
		if (!Theme.getInstance().getBoolean("modules.tutorial.enabled") || !fromStartPage) {
			menu.removeItem(R.id.action_show_tutorial);
		}

		if (!getArgumentBoolean(EXTRA_SHOW_TRAILS_BUTTON, false)) {
			menu.removeItem(R.id.action_show_map);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handled items return true; unhandled ones go to the superclass. Launches are skipped when
	 * the fragment has no context.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_show_tutorial) {
			showTutorial();
		} else if (item.getItemId() == R.id.action_content_update_download) {
			Context context = getContext();
			if (context != null) {
				Intent intent = new Intent(context, UpdaterActivity.class);
				startActivity(intent);
			}
		} else if (item.getItemId() == R.id.action_show_settings) {
			Context context = getContext();
			if (context != null) {
				Intent intent = new Intent(context, SettingsActivity.class);
				startActivity(intent);
			}
		} else if (item.getItemId() == R.id.action_show_map) {
			Context context = getContext();
			if (context != null) {
				Intent intent = new Intent(context, OnlineMapActivity.class);
				intent.putExtra("ONLY_SHOW_ROUTE_START_PINS_EXTRA", true);
				startActivity(intent);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Does nothing while a tutorial is open. On close, the overlay removes itself, drops its
	 * callback and clears the flag; it returns null to satisfy the Kotlin lambda type.
	 */
	public void showTutorial() {
		if(mTutorialVisible) {
			return;
		}

		mTutorialVisible = true;

		final TutorialFragment fragment = TutorialFragment.Companion.newInstance(getContext());
		fragment.setOnClose(() -> {
			getChildFragmentManager().beginTransaction().remove(fragment).commit();
			fragment.setOnClose(null);
			mTutorialVisible = false;
			return null;
		});

		// The tutorial is laid over the page inside the inner_content container.
		getChildFragmentManager().beginTransaction().add(R.id.inner_content, fragment, TUTORIAL_TAG).commit();
	}

	private BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads after a trail update without tracking another view.
			loadPage(false);
		}

	};

	/**
	 * Returns the bundle's section, or null when there is no bundle; the missing-resources icon
	 * passes it to partial sync as the preselected section.
	 */
	@Override
	public String getRelatedSectionId() {
		PageBundle pageBundle = getPageBundle();
		return pageBundle != null ? pageBundle.getSection() : null;
	}

	/**
	 * True only on the start page; like onCreate, it needs arguments to be set.
	 */
	@Override
	public boolean alwaysShowBluetoothOffMessage() {
		Bundle args = getArguments();
		String pageId = args.getString(EXTRA_PAGE_ID);

		return pageId != null && pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"));
	}

	@Override
	public int getContentLayout() {
		return R.layout.activity_page;
	}

	/**
	 * Binds the views used by the lifecycle methods; the missing-resources icon opens partial sync
	 * for this page's section.
	 */
	@Override
	public void setupContentLayout(View inflatedView, Bundle savedInstanceState) {

		mGalleryView = inflatedView.findViewById(R.id.gallery);
		mWebView = inflatedView.findViewById(R.id.webViewMain);

		mAdditionalContentBar = inflatedView.findViewById(R.id.lytAdditionalContentBar);
		mAdditionalContentIcon = inflatedView.findViewById(R.id.imgAdditionalContentType);
		mAdditionalContentCTATitle = inflatedView.findViewById(R.id.txtAdditionalContentCTATitle);
		mAdditionalContentCTASubtitle = inflatedView.findViewById(R.id.txtAdditionalContentCTASubtitle);

		mMissingResources = inflatedView.findViewById(R.id.imgMissingResources);
		mMissingResources.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PartialSyncActivity.class);
				intent.putExtra("PRESELECT_SECTION", getRelatedSectionId());

				startActivity(intent);
			}
		});

	}


	/**
	 * Can only show the indicator, never hide it, and acts only when the host is a MainActivity.
	 */
	public void updateDetected() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			if (mContentUpdateDetectedIndicator != null && ((MainActivity) activity).isUpdatedDetected()) {
				mContentUpdateDetectedIndicator.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Lazily loads and caches the bundle, returning null when there is no page id. A null load
	 * result is stored as null, so the next call tries again.
	 */
	public PageBundle getPageBundle() {
		if (mPageBundle != null) {
			return mPageBundle;
		}
		Bundle args = getArguments();
		String pageId = args.getString(EXTRA_PAGE_ID);
		if (pageId == null) {
			return null;
		}

		return mPageBundle = loadPageBundle(pageId);
	}

	/**
	 * For example, "placeHall" loads with type "place", while "page3" and "intro" load with type
	 * "page".
	 */
	public PageBundle loadPageBundle(String pageBundleId) {
		String type = pageBundleId.startsWith("place") ? "place" : "page";

		PageBundle pageBundle = LanbeTroBundleManager.getBundle(getContext(), pageBundleId, "PageBundles", type, PageBundle.class);

		return pageBundle;
	}


	/**
	 * Does nothing until a bundle is set. It builds the controller once, sets the title and
	 * renders the bundle, then logs PageViewed or PlaceViewed only when trackView is true.
	 */
	public void loadPage(boolean trackView) {
		if (mPageBundle == null) {
			return;
		}

		if (mRichContentController == null) {
			// Configure the content component for the activity.
			mRichContentController = new RichContentController(this.getActivity(), mWebView, audioServiceBridge, this);
		}

		setTitle(mPageBundle.getTitle());

		mRichContentController.loadPage(mPageBundle, null);

		if (mPageBundle.isPage() && trackView) {
			AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PageViewed", getPageBundle().getBundleId(), null));
		} else if (mPageBundle.isPlace() && trackView) {
			Map<String, String> props = new HashMap<>();
			if (getArgumentBoolean(EXTRA_VIA_BEACON, false)) {
				props.put("from_beacon", "true");
			}
			AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PlaceViewed", getPageBundle().getBundleId(), props));
		}

		// Has this trail been fully downloaded?
		String section = mPageBundle.getSection();
		if (section != null) {
			AppPreferences preferences = new AppPreferences(getContext());

			if (Theme.getInstance().getBoolean("modules.partial_sync.enabled") && !preferences.getPartialSyncSections().contains(section)) {
				// Trail has not been fully downloaded.
				mNotAllResourcesDownloaded = true;
			} else {
				// Trail has been fully downloaded.
				mMissingResources.setVisibility(View.GONE);
			}
		} else {
			// No section, so assume fully downloaded.
			mMissingResources.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the bar when there is no bundle or context, when it is disabled by argument, or when
	 * no items are available; otherwise shows it if location allows.
	 */
	private void configureContentBar() {
		PageBundle pageBundle = getPageBundle();
		Context context = getContext();

		if (pageBundle == null || context == null || getArgumentBoolean(EXTRA_DISABLE_ADDITIONAL_CONTENT, false)) {
			mAdditionalContentBar.setVisibility(View.GONE);
			return;
		}

		AdditionalContent addCon = new AdditionalContent(context, pageBundle.getBundleId());

		if (!addCon.areAnyItemsAvailable()) {
			mAdditionalContentBar.setVisibility(View.GONE);
		} else {
			// With no known location the distance stays at Double.MAX_VALUE, so location-only
			// content stays hidden. With radius 50 m, a distance of 30 m shows the bar and 80 m
			// hides it.
			double distanceInMetres = Double.MAX_VALUE;
            Location lastLoc = getLastLocation();
            if(lastLoc != null) {
                distanceInMetres = pageBundle.getDistanceFrom(lastLoc);
            }

			double triggerRadiusInMetres = (pageBundle.getTriggerRadius());

			if (!addCon.getOnlyOnLocation() || distanceInMetres <= triggerRadiusInMetres) {
				mAdditionalContentBar.setVisibility(View.VISIBLE);

				// The icon is looked up by drawable name in this app's package.
				mAdditionalContentIcon.setImageResource(getContext().getResources().getIdentifier(
						addCon.primaryCTAIconName(),
						"drawable",
						getContext().getPackageName()));

				mAdditionalContentCTATitle.setText(addCon.primaryCTATitle());
				mAdditionalContentCTASubtitle.setText(addCon.primaryCTASubtitle());

				mAdditionalContentBar.setOnClickListener(view -> openAdditionalContent());
			} else {
				// not in range of trail
				mAdditionalContentBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Logs the banner tap. With exactly one available item it launches that item directly; with
	 * any other count it opens the list screen for this bundle.
	 */
	private void openAdditionalContent() {
		PageBundle pageBundle = getPageBundle();
		Context context = getContext();
		if (context == null)
			return;

		AdditionalContent addCon = new AdditionalContent(context, pageBundle.getBundleId());
		AnalyticsManager.INSTANCE.event(new AnalyticsEvent("AdditionalContentBanner", pageBundle.getBundleId(), null));

		if(addCon.availableItemsCount() == 1) {
			AdditionalContentLauncher additionalContentLauncher = new AdditionalContentLauncher(getContext());
			additionalContentLauncher.launchFirstAvailableItem(addCon);
		}
		else {
			Intent replyIntent = new Intent(getContext(), AdditionalContentActivity.class);
			replyIntent.putExtra("BUNDLE_ID", getPageBundle().getBundleId());
			startActivity(replyIntent);
		}
	}

	/**
	 * A new location can move the user into or out of the trigger radius, so the bar and the
	 * location-dependent content are checked again.
	 */
	@Override
	public void locationUpdated() {
		super.locationUpdated();

		configureContentBar();
		if (mRichContentController != null) {
			mRichContentController.showHideLocationContent(getLastLocation());
		}
	}

	@Override
	public void loadPageBundleId(String bundleId) {
		// A bundle switch asked for by the controller replaces the cached bundle and counts as a
		// new view.
		mPageBundle = loadPageBundle(bundleId);
		loadPage(true);
	}

	@Override
	public void updateForWebContent(boolean trackView) {
		loadPage(trackView);
	}

	/**
	 * Ignores the URI scheme; the result is true only when the URI has a path and a file exists
	 * there.
	 */
	@Override
	public boolean isResourceAvailable(String uri) {
		String path = Uri.parse(uri).getPath();

		if (path == null) {
			return false;
		}

		return new File(path).exists();
	}

	@Override
	public void resourceUnavailable(String uri) {
		// The dialog is skipped if the fragment is not attached.
		if (getContext() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
			alertBuilder.setTitle("Missing Resource")
					.setMessage("You don't have this document downloaded. Use Content Update to download the content for this section.")
					.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
					.show();
		}
	}

	/**
	 * Replaces the cached bundle without rendering it; the next loadPage or getPageBundle uses it.
	 */
	public void setPageBundle(PageBundle pageBundle) {
		mPageBundle = pageBundle;
	}

}
