/*
 * Runs the content update screen. onResume builds or reuses the bundle registry, picks an updater
 * by the api_version theme value, optionally waits for a WordPress download, then calls
 * startUpdate. With api_version "2", NewApiBundleUpdater does the work and reports back through
 * the BundleUpdaterListener methods. Any other value uses the chain authorize,
 * checkIfUpdatesAvailable, downloadUpdates, parseDownloadedJson, ending in BundleCreator. Both
 * paths share mBundleRegistry and mWordPressUpdatesDownloaded, and end in parsingFinished,
 * reportNoUpdatesAvailable or handleError, whose dialogs lead to dismissUpdate or
 * updateFailedOnInitialRun.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.BundleDatabase;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.BundleCreator;
import uk.co.lanbetro.core.cms.BundleFileManager;
import uk.co.lanbetro.core.cms.BundleUpdaterListener;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.NewApiBundleUpdater;
import uk.co.lanbetro.core.cms.PageBundleWriter;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.cms.StreamingContentDownloader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TagManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.welcome.WelcomeActivity;
import uk.co.lanbetro.core.services.LocationServiceHelper;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.wordpress.WordPressUpdater;

public class UpdaterFragment extends BaseFragment implements BundleCreator.BundleCreatorListener, BundleUpdaterListener
{
	/**
	 * Argument keys. FORCE_UPDATE only feeds the api_version "2" force flag. INITIAL_UPDATE
	 * changes both the completion dialog text and where the error dialog's OK button leads.
	 */
	public static final String ARG_FORCE_UPDATE = "FORCE_UPDATE";
	public static final String ARG_INITIAL_UPDATE = "INITIAL_UPDATE";

	/**
	 * Only used by the legacy flow. A new instance is created on each onResume that passes the
	 * mBundleCreator guard.
	 */
	private RemoteBundleDownloader mRemoteBundleDownloader;
	private NewApiBundleUpdater mNewApiBundleUpdater;
	/**
	 * Set by parseDownloadedJson, or for a WordPress-only image download. While it is non-null,
	 * onResume does not restart the legacy flow.
	 */
	private BundleCreator mBundleCreator;
	/**
	 * Loaded once, lazily, in onResume and kept across resumes. Each flow writes the last modified
	 * date into it and saves it after parsing or after media downloads finish.
	 */
	private PreferencesBundleRegistry mBundleRegistry;
	private StreamingContentDownloader mMediaDownloader;
	private WordPressUpdater mWordPressUpdater;

	private TextView mMessageLabel;
	private TextView mProgressLabel;
	private ProgressBar mProgressView;
	private Theme theme = Theme.getInstance();
	// Set by the WordPress updater callback, read by the bundle updaters
	private boolean mWordPressUpdatesDownloaded;

	@Override
	public void setupContentLayout(View view, Bundle savedInstanceState)
	{
		// startUpdate and progress write to these views, so they must be bound before either runs.
		mMessageLabel = view.findViewById(R.id.messageLabel);
		mProgressLabel = view.findViewById(R.id.progressLabel);
		mProgressView = view.findViewById(R.id.progress_bar);

		mMessageLabel.setText(Localiser.INSTANCE.stringForIdentifier("DownloadDownloadingUpdates"));

		this.theme.setFontStyle(FontStyle.REGULAR, mMessageLabel);
		this.theme.setFontStyle(FontStyle.REGULAR, mProgressLabel);

		// Stays blank until the first progress callback supplies text.
		mProgressLabel.setText("");
	}

	/**
	 * Each guard return keeps a later resume from starting a second update. For api_version "2"
	 * the guard trips once the updater exists. For the legacy flow it only trips once
	 * mBundleCreator has been created.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Context context = getContext();
		// A fragment without a context is detached, so nothing can be constructed.
		if (context == null) return;

		String authURL = Theme.getInstance().getString("modules.updater.auth_url");
		String downloadURL = Theme.getInstance().getString("modules.updater.download_url");
		String key = Theme.getInstance().getString("modules.updater.key");
		// Only the legacy downloader uses this. It stays null unless the app is localised and the
		// theme defines the key.
		String localisationURL = null;
		if (Theme.getInstance().has("modules.updater.localisation_url") && Theme.getInstance().getBoolean("localised"))
			localisationURL = Theme.getInstance().getString("modules.updater.localisation_url");

		if (mBundleRegistry == null)
		{
			mBundleRegistry = new PreferencesBundleRegistry(getContext());
			mBundleRegistry.load();
		}

		// Any value other than "2" selects the legacy RemoteBundleDownloader flow.
		if (theme.getString("modules.updater.api_version").equals("2"))
		{
			if (mNewApiBundleUpdater != null) return;
			String version = null;
			if (theme.getBoolean("localised") && theme.has("modules.updater.translation_url"))
			{
				String translationURL = theme.getString("modules.updater.translation_url");
				String currentLanguage = Localiser.INSTANCE.getCurrentLanguage();
				// Plain concatenation: translation_url "t/" with language "fr" gives "t/fr". It
				// stays null when not localised.
				version = String.format("%s%s", translationURL, currentLanguage);
			}
			// The force flag passed here is replaced by setForceUpdate in startUpdate before
			// downloadUpdates is called.
			mNewApiBundleUpdater = new NewApiBundleUpdater(context, false,
				key, authURL, downloadURL, version, this);
		}
		else
		{
			if (mBundleCreator != null) return;
			String instance = Theme.getInstance().getString("modules.updater.instance");

			mRemoteBundleDownloader = new RemoteBundleDownloader(instance, key, authURL, downloadURL, localisationURL);
		}

		// The callback stores the outcome even when it is false, and startUpdate runs either way.
		// The flag is therefore set before any bundle updater callback reads it.
		if (theme.has("modules.wordpress"))
		{
			// The bundle update starts once the WordPress download has finished
			mWordPressUpdater = new WordPressUpdater(context, downloadSucceeded -> {
				mWordPressUpdatesDownloaded = downloadSucceeded;
				startUpdate();
				}, false);
			mWordPressUpdater.downloadUpdates();
		}
		else
		{
			startUpdate();
		}
	}

	/**
	 * Returns false when the fragment was created without arguments.
	 */
	private boolean isInitialUpdate()
	{
		Bundle bundle = getArguments();
		return bundle != null && bundle.getBoolean(ARG_INITIAL_UPDATE);
	}

	/**
	 * Force is true when the argument asks for it or when StreamingContentDownloader still reports
	 * pending downloads for this context. Without a context, only the argument counts.
	 */
	private void startUpdate()
	{
		mMessageLabel.setText(Localiser.INSTANCE.stringForIdentifier("DownloadDownloadingUpdates"));

		if (theme.getString("modules.updater.api_version").equals("2")) {
			boolean forceUpdate;
			Context context = getContext();
			if (context == null)
				forceUpdate = getArgumentBoolean(ARG_FORCE_UPDATE, false);
			else
				forceUpdate = getArgumentBoolean(ARG_FORCE_UPDATE, false) || !StreamingContentDownloader.Companion.pendingDownloads(context).isEmpty();
			mNewApiBundleUpdater.setForceUpdate(forceUpdate);
			mNewApiBundleUpdater.downloadUpdates();
		} else {
			authorize();
		}
	}

	/**
	 * First step of the legacy chain. Success moves on to checkIfUpdatesAvailable. Failure passes
	 * the listener's message and VolleyError to handleError.
	 */
	private void authorize()
	{
		mRemoteBundleDownloader.authorize(new RemoteBundleDownloader.AuthorizeListener()
		{
			@Override
			public void authorizeCompleted(boolean result, String errorMessage, VolleyError error)
			{
				if (result)
				{
					checkIfUpdatesAvailable();
				}
				else
				{
					handleError(errorMessage, error);
				}
			}
		});
	}

	/**
	 * Three outcomes. A null date is an error. An unchanged language with a registry that needs no
	 * update leads either to a WordPress image download or to the "already updated" dialog.
	 * Anything else downloads, so a language change forces a full download even when the server
	 * date is unchanged.
	 */
	private void checkIfUpdatesAvailable()
	{
		mRemoteBundleDownloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener()
		{
			@Override
			public void dataLastUpdated(Date date, String errorMessage, VolleyError error)
			{
				if (date == null)
				{
					handleError(errorMessage, error);
				}
				else if (!Localiser.INSTANCE.getLanguageChanged() && !mBundleRegistry.isUpdateRequired(date))
				{
					if (mWordPressUpdater != null && mWordPressUpdatesDownloaded)
					{
						// Reuses an existing creator, otherwise builds one with no localisation
						// data and language "en", just to reach its writer and content downloader.
						if (mBundleCreator == null)
						{
							BundleFileManager bundleFileManager = new BundleFileManager(getContext(), StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath());
							mBundleCreator = new BundleCreator(getContext(), bundleFileManager, mBundleRegistry, null, null, "en");
							mBundleCreator.setListener(UpdaterFragment.this);
						}

						List<DownloadableAsset> assetsToDownload = BundleDatabase.Companion.getInstance().queryImagesToDownload(mBundleCreator.getMPageBundleWriter());
						mBundleCreator.getMContentDownloader().downloadContent(assetsToDownload);
					}
					else
						reportNoUpdatesAvailable();
				}
				else
				{
					downloadUpdates(date);
				}
			}
		});
	}

	/**
	 * updateDate is final because the nested anonymous listeners capture it.
	 */
	private void downloadUpdates(final Date updateDate)
	{
		if (Theme.getInstance().getBoolean("localised"))
		{
			// Localised path: English is fetched first, then the current language if it is not
			// "en", and the main data last.
			mRemoteBundleDownloader.loadISOLanguageConversion(getContext());

			mRemoteBundleDownloader.downloadLanguageWithISO6391Code("en", new RemoteBundleDownloader.DownloadListener()
			{
				@Override
				public void dataDownloaded(final JSONObject englishJson, String errorMessage, VolleyError error)
				{
					if (englishJson != null)
					{
						final String currentLanguage = Localiser.INSTANCE.getCurrentLanguage();
						if (!currentLanguage.equals("en"))
						{
							mRemoteBundleDownloader.downloadLanguageWithISO6391Code(currentLanguage, new RemoteBundleDownloader.DownloadListener()
							{
								@Override
								public void dataDownloaded(final JSONObject currentLanguageJson, String errorMessage, VolleyError error)
								{
									// A failed current-language download is not treated as an
									// error. downloadData still runs, currentLanguageJson reaches
									// parseDownloadedJson as null, and only English localisation
									// is updated.
									mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener()
									{
										@Override
										public void dataDownloaded(JSONObject data, String errorMessage, VolleyError error)
										{
											if (data != null)
											{
												parseDownloadedJson(data, englishJson, currentLanguageJson, currentLanguage, updateDate);
											}
											else
											{
												handleError(errorMessage, error);
											}
										}
									});
								}
							});
						}
						else
						{
							mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener()
							{
								@Override
								public void dataDownloaded(JSONObject data, String errorMessage, VolleyError error)
								{
									if (data != null)
									{
										parseDownloadedJson(data, englishJson, null, "en", updateDate);
									}
									else
									{
										handleError(errorMessage, error);
									}
								}
							});
						}
					}
					else
					{
						// Without English localisation the chain stops here, and no data is
						// downloaded.
						handleError(errorMessage, error);
					}
				}
			});
		}
		else
		{
			mRemoteBundleDownloader.downloadData(new RemoteBundleDownloader.DownloadListener()
			{
				@Override
				public void dataDownloaded(JSONObject data, String errorMessage, VolleyError error)
				{
					if (data != null)
					{
						// Unlocalised apps pass no localisation JSON and always use "en".
						parseDownloadedJson(data, null, null, "en", updateDate);
					}
					else
					{
						handleError(errorMessage, error);
					}
				}
			});
		}
	}

	/**
	 * A JSONException in the localisation stage is only printed, and bundle parsing still goes
	 * ahead. A JSONException in the bundle stage shows the updater_data_error dialog and leaves
	 * the saved date untouched.
	 */
	private void parseDownloadedJson(JSONObject json, JSONObject englishJson, JSONObject currentLanguageJson, String currentLanguage, Date date)
	{
		JSONObject englishData = null;
		JSONObject currentData = null;

		if (englishJson != null)
		{
			try
			{
				englishData = englishJson.getJSONObject("data");
				// English data is always stored first. The current language is added only when it
				// differs from "en". The language is then set up from the system.
				Localiser.INSTANCE.updateLocalisationData(getContext(), englishData, "en");

				if (currentLanguageJson != null && !currentLanguage.equals("en"))
				{
					currentData = currentLanguageJson.getJSONObject("data");
					Localiser.INSTANCE.updateLocalisationData(getContext(), currentData, currentLanguage);
				}

				Localiser.INSTANCE.setupCurrentLanguageFromSystem(getContext());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// pages.data and places.data are required; a missing key throws and ends in the data
			// error dialog.
			JSONArray pages = json.getJSONObject("data").getJSONObject("pages").getJSONArray("data");

			JSONArray places = json.getJSONObject("data").getJSONObject("places").getJSONArray("data");

			// tags, home and rewards default to null. tours and treasureHunts default to empty
			// arrays. rewards is read as a direct array with no inner "data" wrapper.
			JSONArray tags = null;
			if (json.getJSONObject("data").has("tags"))
			{
				tags = json.getJSONObject("data").getJSONObject("tags").getJSONArray("data");
			}

			JSONObject home = null;
			if (json.getJSONObject("data").has("home"))
			{
				home = json.getJSONObject("data").getJSONObject("home").getJSONObject("data");
			}

			JSONArray rewards = null;
			if (json.getJSONObject("data").has("rewards"))
			{
				rewards = json.getJSONObject("data").getJSONArray("rewards");
			}

			JSONArray trails = new JSONArray();
			if (json.getJSONObject("data").has("tours"))
			{
				trails = json.getJSONObject("data").getJSONObject("tours").getJSONArray("data");
			}

			JSONArray challenges = new JSONArray();
			if (json.getJSONObject("data").has("treasureHunts"))
			{
				challenges = json.getJSONObject("data").getJSONObject("treasureHunts").getJSONArray("data");
			}



			BundleFileManager bundleFileManager = new BundleFileManager(getContext(), StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath());
			// Replaces any earlier creator and carries both localisation objects, which are null
			// when unlocalised, plus the chosen language.
			mBundleCreator = new BundleCreator(getContext(), bundleFileManager, mBundleRegistry, currentData, englishData, currentLanguage);
			mBundleCreator.setListener(UpdaterFragment.this);

			mBundleCreator.parse(places, tags, home, rewards, pages, trails, challenges);

			// Written as soon as parse returns, so the next checkIfUpdatesAvailable compares
			// against this date.
			mBundleRegistry.updateLastModifiedDate(date);
			mBundleRegistry.save();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			handleError(Localiser.INSTANCE.stringForIdentifier("updater_data_error"), null);
		}
	}

	@Override
	public void showBluetoothWarningMessage()
	{
		// Do nothing
	}

	/**
	 * The error type wins over the message: NetworkError and TimeoutError replace whatever text
	 * was passed. A still-null message falls back to updater_unknown_error. Without a live,
	 * non-finishing activity no dialog appears, and the flow simply stops.
	 */
	private void handleError(String message, VolleyError error)
	{
		if (error instanceof NetworkError)
		{
			message = Localiser.INSTANCE.stringForIdentifier("UpdaterErrorMessage");
		}
		else if (error instanceof TimeoutError)
		{
			message = Localiser.INSTANCE.stringForIdentifier("updater_slow_server");
		}

		if (message == null)
		{
			message = Localiser.INSTANCE.stringForIdentifier("updater_unknown_error");
		}

		Context context = getContext();
		Activity activity = getActivity();
		if (context != null && activity != null && !activity.isFinishing())
		{
			new AlertDialog.Builder(getContext())
				.setTitle(Theme.getInstance().getString("modules.updater.title"))
				.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// On the first run the user is sent back to the start flow; later failures
						// continue into the app as normal.
						if (isInitialUpdate())
						{
							updateFailedOnInitialRun();
						}
						else
						{
							dismissUpdate();
						}
					}
				}).show();
		}

	}

	/**
	 * Starts onboarding when it is enabled, and FirstUpdateActivity otherwise. Either way the
	 * existing task is cleared.
	 */
	private void updateFailedOnInitialRun()
	{
		Intent intent;
		if (theme.getBoolean("modules.onboarding.enabled"))
		{
			intent = new Intent(getActivity(), OnboardingActivity.class);
		}
		else
		{
			intent = new Intent(getActivity(), FirstUpdateActivity.class);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Unlike handleError, this only checks for a context, not whether the activity is finishing.
	 */
	private void reportNoUpdatesAvailable()
	{
		final Context context = getContext();

		if (context != null)
		{
			new AlertDialog.Builder(context)
				.setTitle(Theme.getInstance().getString("modules.updater.title"))
				.setCancelable(false)
				.setMessage(Localiser.INSTANCE.stringForIdentifier("UpdateAlreadyUpdatedBody"))
				.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dismissUpdate();
					}
				}).show();
		}
	}


	@Override
	public int getContentLayout()
	{
		return R.layout.updater_fragment;
	}

	// --- BundleCreator.BundleCreatorListener ---

	@Override
	public void parsingFinished(boolean success, boolean missingAssets)
	{
		// Shared completion point for the legacy parse, the api_version "2" update and the update
		// check. The success argument is never read. Resetting the language-changed flag stops the
		// next legacy check from forcing a download.
		mProgressView.setVisibility(View.INVISIBLE);
		reloadAllBundles();
		Localiser.INSTANCE.setLanguageChanged(false);

		Context context = getContext();
		Activity activity = getActivity();
		if (context != null && activity != null && !activity.isFinishing())
		{
			TagManager.INSTANCE.update(this.getContext());

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext())
				.setTitle(Theme.getInstance().getString("modules.updater.intro_complete_title"));

			String message;
			String continueButtonTitle;

			// Missing assets take priority. An initial update with missing assets shows
			// intro_missing_assets, not intro_complete_body.
			if (missingAssets)
			{
				message = Theme.getInstance().getString("modules.updater.intro_missing_assets");
				continueButtonTitle = Theme.getInstance().getString("modules.updater.intro_complete_continue");
			}
			else if (isInitialUpdate())
			{
				message = Theme.getInstance().getString("modules.updater.intro_complete_body");
				continueButtonTitle = Theme.getInstance().getString("modules.updater.intro_complete_continue");
			}
			else
			{
				message = Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody");
				continueButtonTitle = Localiser.INSTANCE.stringForIdentifier("BaseOK");
			}

			builder.setMessage(message);

			builder.setCancelable(false);
			builder.setPositiveButton(continueButtonTitle, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismissUpdate();
				}
			});

			builder.show();

			// The service starts only when the dialog branch ran, and only if location alerts or
			// beacons are enabled.
			if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled"))
			{
				Context triggerContext = this.getContext();
				if (triggerContext != null)
				{
					LocationServiceHelper.INSTANCE.startService(triggerContext);
				}
			}
		}
	}

	private void reloadAllBundles()
	{
		// Caches are cleared first. The two getBundles calls then load place page bundles and
		// trails with this context, and their return values are discarded.
		LanbeTroBundleManager.clearCache();
		MediaLibrary.INSTANCE.clearCache();

		Context context = getContext();
		if (context != null)
		{
			LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle.class);
			LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);
		}
	}

	private void dismissUpdate()
	{
		Intent i;

		// Checked in order: the welcome screen, then the content theme selector when enabled and
		// no theme is selected yet, then MainActivity.
		if (Theme.getInstance().getBoolean("modules.post_update_welcome.enabled"))
		{
			i = new Intent(getActivity(), WelcomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else if (Theme.getInstance().getBoolean("modules.content_theme.enabled") && LanbeTroBundleManager.getSelectedContentThemeId(getContext()) == null)
		{
			// Launched without the new-task and clear-task flags, so the current task is kept.
			i = new Intent(getActivity(), ContentThemeSelectorActivity.class);
		}
		else
		{
			i = new Intent(getActivity(), MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		startActivity(i);
	}

	// -- BundleUpdaterListener (a.k.a. NewApi)

	@Override
	public void progress(String message, String progressText)
	{
		// A null argument leaves that label unchanged. progressUpdated relies on this to change
		// only the progress text.
		if (message != null)
		{
			mMessageLabel.setText(message);
		}

		if (progressText != null)
		{
			mProgressLabel.setText(progressText);
		}
	}

	@Override
	public void progressUpdated(String progressText)
	{
		progress(null, progressText);
	}

	/**
	 * Downloads the pending assets, plus the WordPress images if those were updated,
	 * then saves the last modified date.
	 */
	@Override
	public void updateCompleted(List<? extends DownloadableAsset> pendingDownloads, Date lastUpdated)
	{
		// Without a context, media downloads and saving the date are skipped. parsingFinished then
		// shows no dialog either.
		Context context = getContext();
		if (context == null)
		{
			parsingFinished(true, false);
			return;
		}
		BundleFileManager bundleFileManager = new BundleFileManager(getContext(), StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath());
		mMediaDownloader = new StreamingContentDownloader(context, bundleFileManager, new StreamingContentDownloader.StreamingContentDownloaderListener()
		{
			@Override
			public void progress(String progressText)
			{
				UpdaterFragment.this.progress(null, progressText);
			}

			@Override
			public void downloadsFinished(boolean success)
			{
				// The date is saved whether or not every download succeeded. Failure only marks
				// assets as missing through !success.
				mBundleRegistry.updateLastModifiedDate(lastUpdated);
				mBundleRegistry.save();
				parsingFinished(true, !success);
			}
		});

		PageBundleWriter pageBundleWriter = new PageBundleWriter(bundleFileManager);
		// Copied into a new list so that WordPress images can be appended without changing the
		// caller's list.
		List<DownloadableAsset> assetsToDownload = new ArrayList<>(pendingDownloads);

		if (mWordPressUpdatesDownloaded)
		{
			BundleDatabase database = BundleDatabase.Companion.getInstance();
			// WordPress images are added only after a successful WordPress download, and only when
			// the database instance exists.
			if (database != null) assetsToDownload.addAll(database.queryImagesToDownload(pageBundleWriter));
		}

		mMediaDownloader.downloadContent(assetsToDownload);
	}

	@Override
	public void updateFailed()
	{
		// Passing null for both arguments always results in the updater_unknown_error message.
		handleError(null, null);
	}

	@Override
	public void updateCheckComplete(boolean hasUpdates)
	{
		// A WordPress download alone counts as an update. For example, hasUpdates false with
		// WordPress content downloaded shows the completion dialog rather than "already updated".
		if (hasUpdates || mWordPressUpdatesDownloaded)
		{
			parsingFinished(true, false);
		}
		else
		{
			reportNoUpdatesAvailable();
		}
	}
}
