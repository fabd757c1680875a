/*
 * Wraps the fused location provider so an activity or a plain context can run time-limited,
 * high-accuracy location updates. A call to connect checks permissions through askForPermission,
 * then requestLocationUpdates builds a request, checks the device's location settings
 * asynchronously, and registers mLocationCallback only if that check succeeds. Each fix is cached
 * and passed to the delegate, which can ask for a refresh by returning true.
 * mLocationUpdatesActive, mCurrentLocationRequest and the expiry runnable on mHandler are shared
 * state that pause, the settings listeners and the expiry timer all reset.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.AppPreferences;

public class LocationHelper {
	private static final String TAG = LocationHelper.class.getName();
	/**
	 * Used for the permission request and the settings resolution dialog, so the host activity
	 * receives both under this code.
	 */
	private static final int REQUEST_PERMISSION_ACCESS_LOCATION = 1002;
	/**
	 * Lifetime of each request in milliseconds, 12 hours, used both as the request's expiration
	 * and as the delay before mExpiredRunnable calls pause.
	 */
	private static final long EXPIRATION_DURATION = 43200000;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the helper.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Both intervals are in milliseconds and are read only when a new request is built.
	 */
	private long mLocationRequestFastestInterval = 5000;
	private long mLocationRequestInterval = 30000;

	private final Context mContext;
	private final AppCompatActivity mActivity;
	private final LocationHelperDelegate mDelegate;

	private @Nullable Location mLastKnownLocation;

	private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest mCurrentLocationRequest;
	/**
	 * Set before the asynchronous settings check finishes, so it means "requested", not "confirmed
	 * registered".
	 */
	private boolean mLocationUpdatesActive;
	/**
	 * Limits the settings resolution dialog to one showing for the life of this helper.
	 */
	private boolean mResolutionOffered;

	private final Runnable mExpiredRunnable = new Runnable() {
		@Override
		public void run() {
			pause();
		}
	};

	/**
	 * With an activity the helper can show permission prompts and the settings dialog.
	 */
	public LocationHelper(AppCompatActivity activity, LocationHelperDelegate delegate) {
		this.mActivity = activity;
		this.mContext = activity.getApplicationContext();
		this.mDelegate = delegate;
	}

	/**
	 * With no activity, askForPermission never prompts and settings failures are never resolved.
	 */
	public LocationHelper(Context context, LocationHelperDelegate delegate) {
		this.mActivity = null;
		this.mContext = context.getApplicationContext();
		this.mDelegate = delegate;
	}

	/**
	 * Returns true only when a new request was started, and false if updates are still running,
	 * permission is missing, or a recent request is still valid.
	 */
	public boolean connect() {
		if (mFusedLocationClient == null)
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

		if (!isLocationUpdatesActive())
			return requestLocationUpdates(false);

		return false;
	}

	public void disconnect() {
		if (mLocationUpdatesActive) pause();
	}

	/**
	 * Cancels the provider subscription and clears the current request, but leaves the expiry
	 * timer posted.
	 */
	public void pause() {
		if (mFusedLocationClient != null && mLocationUpdatesActive) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			mLocationUpdatesActive = false;
			mCurrentLocationRequest = null;
		}
	}

	/**
	 * All three must hold. After the 12-hour expiration passes, this returns false even though the
	 * flag is still set.
	 */
	public boolean isLocationUpdatesActive() {
        LocationRequest request = mCurrentLocationRequest;
		return mLocationUpdatesActive &&
                request != null &&
                request.getExpirationTime() - SystemClock.elapsedRealtime() > 0;
	}

	/**
	 * Reached only through the last-known-location path in requestLocationUpdates, and it applies
	 * the same caching and delegate handling as live updates.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(@NonNull Location location) {
			Log.d(TAG, "Location updated: " + location);
			mLastKnownLocation = location;

			if (mDelegate.locationUpdated(location)) {
				requestLocationUpdates(false);
			}
		}
	};

	private LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null) {
				return;
			}

			Location location = locationResult.getLastLocation();
			mLastKnownLocation = location;

			if (mDelegate.locationUpdated(location)) {
				requestLocationUpdates(false);
			}
		}
	};

	/**
	 * Defaults to true when the preference has never been written.
	 */
	public boolean isAlertAtPlacesOn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getBoolean(mContext.getString(R.string.pref_check_alert_at_places), true);
	}

	/**
	 * Only the first grant result is checked, which is the fine-location permission given the
	 * order in askForPermission.
	 */
	public void handleOnRequestPermissionResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_ACCESS_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // granted
				if (mDelegate != null) {
					mDelegate.onLocationHelperConnected();
				}
				try {
					requestLocationUpdates(false);
				} catch (SecurityException se) {
					showLocationPermissionDenied();
				}
			} else {
				// Recording the denial stops askForPermission from prompting again on later calls.
				new AppPreferences(mContext).setLocationDeniedAlertShown(true);
				showLocationPermissionDenied();
			}
		}
	}

	/**
	 * Both fine and coarse permission must be granted.
	 */
	@SuppressLint("MissingPermission")
	public boolean isAuthorised() {
		return ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true at once when both permissions are held. Otherwise it may start the system
	 * prompt, whose answer arrives later in handleOnRequestPermissionResult, and returns false.
	 */
	public boolean askForPermission() {
		if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (mDelegate != null) {
				mDelegate.onLocationHelperConnected();
			}
			return true;
		}

		AppPreferences prefs = new AppPreferences(mContext);

		if (mActivity != null && !prefs.isLocationDeniedAlertShown()) {
			ActivityCompat.requestPermissions(mActivity, new String[]{
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			}, REQUEST_PERMISSION_ACCESS_LOCATION);
		}

		return false;
	}

	/**
	 * Requests are rate-limited by their remaining lifetime. For example, a request made at
	 * elapsed time T expires at T+12h, so calls before T+11h still have over an hour left and
	 * return false; later calls replace it.
	 */
	@SuppressLint("MissingPermission")
	private boolean requestLocationUpdates(final boolean lastKnown) throws SecurityException {
		if (!askForPermission())
			return false;

		if (mCurrentLocationRequest != null && mCurrentLocationRequest.getExpirationTime() - SystemClock.elapsedRealtime() > AlarmManager.INTERVAL_HOUR) {
			return false;
		}

		// Removes any existing subscription first so the callback is never registered twice.
		this.pause();
		mLocationUpdatesActive = true;

		mCurrentLocationRequest = new LocationRequest();
		mCurrentLocationRequest.setExpirationDuration(EXPIRATION_DURATION);
		mCurrentLocationRequest.setFastestInterval(mLocationRequestFastestInterval);
		mCurrentLocationRequest.setInterval(mLocationRequestInterval);
		mCurrentLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		final LocationRequest request = mCurrentLocationRequest;
		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mCurrentLocationRequest);
		SettingsClient client = LocationServices.getSettingsClient(mContext);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// The settings check is asynchronous. A pause or a newer request in the meantime
				// makes this result stale, so it is dropped by comparing request identity.
				if (!mLocationUpdatesActive || mCurrentLocationRequest != request)
					return;
				if (mFusedLocationClient == null)
					mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
				mFusedLocationClient.requestLocationUpdates(mCurrentLocationRequest, mLocationCallback, null);
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// Only resets state that still belongs to this request, so a failure from an older
				// check cannot cancel a newer one.
				if (mLocationUpdatesActive && mCurrentLocationRequest == request) {
					mHandler.removeCallbacks(mExpiredRunnable);
					mLocationUpdatesActive = false;
					mCurrentLocationRequest = null;
				}
				// Only a resolvable settings failure with an activity available starts the system
				// dialog. Any other failure leaves no updates registered.
				// Offered once per helper, so a declined dialog is not shown again on every resume.
				if (e instanceof ResolvableApiException && mActivity != null && !mResolutionOffered) {
					mResolutionOffered = true;
					try {
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(mActivity, REQUEST_PERMISSION_ACCESS_LOCATION);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});

		// Restarting the timer gives each new request a full 12 hours before pause runs.
		mHandler.removeCallbacks(mExpiredRunnable);
		mHandler.postDelayed(mExpiredRunnable, EXPIRATION_DURATION);

		// Sends the provider's cached fix through the listener, so the delegate can get a location
		// before the first live update arrives.
		if (lastKnown) {
			Log.d(TAG, "Getting last known location");
			mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null && mLocationListener != null)
						mLocationListener.onLocationChanged(location);
				}
			});
		}

		return true;
	}

	private void showLocationPermissionDenied() {
		mDelegate.userDeniedAccessToLocation();
	}

	public @Nullable Location getLastKnownLocation() {
		return mLastKnownLocation;
	}

	public long getLocationRequestFastestInterval() {
		return mLocationRequestFastestInterval;
	}

	public long getLocationRequestInterval() {
		return mLocationRequestInterval;
	}

	/**
	 * Changes affect only the next request built. A running request keeps its old values until it
	 * is replaced.
	 */
	public void setLocationRequestFastestInterval(long locationRequestFastestInterval) {
		this.mLocationRequestFastestInterval = locationRequestFastestInterval;
	}

	public void setLocationRequestInterval(long locationRequestInterval) {
		this.mLocationRequestInterval = locationRequestInterval;
	}

	/**
	 * Returning true from locationUpdated asks for a new request, which is only made when the
	 * current one has less than an hour left.
	 */
	public interface LocationHelperDelegate {
		void onLocationHelperConnected();
		boolean locationUpdated(Location location);
		void userDeniedAccessToLocation();
	}
}
