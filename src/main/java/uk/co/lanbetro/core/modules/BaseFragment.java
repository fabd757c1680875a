/*
 * Provides an abstract base for screens: a subclass supplies a layout and set-up step, and the
 * result is localised and its stored title mirrored onto the host activity whenever the fragment
 * is visible. The audio service is bound through AudioServiceBridge from onStart to onStop, and a
 * local play-request receiver is live from onResume to onPause. The bind callback, onResume and
 * the receiver all lead to handleAudioPlayed, which may offer a dialog to open the place page for
 * the audio just played. The rest are shared helpers for theme colours, button styling, argument
 * lookup, a Bluetooth-off toast, badge groups and last location.
 */
package uk.co.lanbetro.core.modules;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.audio.AudioServiceBridge;
import uk.co.lanbetro.core.audio.AudioTrigger;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public abstract class BaseFragment extends Fragment {
    /**
     * Static, so it is shared by every BaseFragment in the process: once one fragment shows the
     * toast, the others skip it unless they override alwaysShowBluetoothOffMessage to return true.
     */
    private static boolean mHasShownBluetoothOff = false;

    /**
     * Stays null until setTitle is called; while null, the fragment leaves the activity title
     * alone.
     */
    private String mActivityTitle;
    private View mRootView;
    /**
     * Read from the theme in onCreateView, so it is false until the view has been created.
     */
    private boolean mTitleAllCaps;
    /**
     * True while the auto-played audio dialog is up; any dismissal clears it. Stops a second
     * dialog stacking on the first.
     */
    private boolean mShowingAutoPlayedAudioDialog = false;
    /**
     * One-shot: the next dialog handleAudioPlayed would show is skipped and the flag cleared. The
     * recent trigger has already been reset by then, so the skipped audio is not offered again.
     */
    private boolean mSquashAudioPlayedDialog;
    /**
     * handleAutoPlayedAudio and handleAudioPlayed do nothing while this bridge has no bound
     * service.
     */
    protected AudioServiceBridge audioServiceBridge = new AudioServiceBridge();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getContentLayout(), container, false);

        // Subclass set-up runs before translateUi, so the translation pass sees the fully built
        // hierarchy.
        setupContentLayout(view, savedInstanceState);

        // The layout's root must be a ViewGroup, otherwise this cast throws ClassCastException.
        Localiser.INSTANCE.translateUi((ViewGroup) view);

        mRootView = view;
        mTitleAllCaps = Theme.getInstance().getBoolean("general.ui_nav_all_caps");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden through a transaction does not take the title; onHiddenChanged applies
        // it when the fragment is shown again.
        if (!isHidden()) {
            updateActivityTitle();
        }

        showBluetoothWarningMessage();

        final Context context = getContext();
        if (context != null) {
            // Paired with the unregister in onPause, so play requests are only handled while this
            // fragment is resumed.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(mAudioPlaybackReceiver,
                            new IntentFilter("uk.co.lanbetro.core.audio.PLAY_REQUEST"));
        }

        // Picks up audio that was triggered while the fragment was not resumed. If the service is
        // not bound yet, this returns quietly and onAudioServiceBridgeStart repeats the check once
        // binding completes.
        handleAutoPlayedAudio();
    }

    @Override
    public void onPause() {
        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mAudioPlaybackReceiver);
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The callback runs once the service is bound; it returns Unit.INSTANCE because the
            // bridge takes a Kotlin function.
            audioServiceBridge.onFragmentStart(activity, () -> {
                onAudioServiceBridgeStart();
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            audioServiceBridge.onFragmentStop(activity);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateActivityTitle();
        }
    }

    public void setTitle(String title) {
        this.mActivityTitle = title;

        updateActivityTitle();
    }

    /**
     * All three conditions must hold, so a title set before attach is applied later from onResume
     * or onHiddenChanged.
     */
    private void updateActivityTitle() {
        Activity activity = getActivity();

        if ((mActivityTitle != null) && (activity != null) && (!isHidden())) {
            if (mTitleAllCaps) {
                // toUpperCase() without a Locale uses the device's default locale.
                activity.setTitle(mActivityTitle.toUpperCase());
            } else {
                activity.setTitle(mActivityTitle);
            }
        }
    }

    public abstract int getContentLayout();

    public abstract void setupContentLayout(View v, Bundle savedInstanceState);

    /**
     * Default null; getColor with relatedSection true and applyColorsToView pass this value to
     * Theme as the section.
     */
    public String getRelatedSectionId() {
        return null;
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Subclasses that override this should call super to keep the auto-played audio check after
     * binding.
     */
    protected void onAudioServiceBridgeStart() {
        handleAutoPlayedAudio();
    }

    /**
     * Only the bundle id of the recent trigger is used, and it is always treated as auto-played,
     * so the active trail is attached.
     */
    private void handleAutoPlayedAudio() {
        final AudioService service = audioServiceBridge.getBoundService();
        final Context context = getContext();
        if (service != null && context != null) {
            final AudioTrigger audioTriggered = service.recentlyTriggeredAudio();
            if (audioTriggered == null) {
                return;
            }
            handleAudioPlayed(audioTriggered.getBundleId(), true);
        }
    }

    /**
     * Gates run in order: the theme switch, the subclass filter, then a bound service. The recent
     * trigger is reset before the dialog check, so later onResume or bind callbacks do not offer
     * the same audio again even when a dialog is already up.
     */
    protected void handleAudioPlayed(String bundleId, boolean autoPlay) {
        final boolean disableAutoPlayBox
                = Theme.getInstance().getBoolean("modules.trails.audio_autoplay_alert_off");

        if (disableAutoPlayBox) {
            // If the box is disabled, don't do anything
            return;
        }

        if (!shouldShowAutoPlayedAudio(bundleId)) {
            return;
        }

        final AudioService service = audioServiceBridge.getBoundService();
        if (service == null) {
            return;
        }
        // Reset the "recently triggered audio" so that we don't get back into this loop
        service.resetRecentlyTriggeredAudio();

        // Don't bother if we're already showing the auto play dialog
        if (mShowingAutoPlayedAudioDialog) {
            return;
        }

        // A detached or finishing activity gets no dialog, because a dialog cannot be shown on it.
        final Context context = getContext();
        final Activity activity = getActivity();
        if (context != null && activity != null && !activity.isFinishing()) {
            // A missing place bundle, or one with disablePlacePage set, leaves no page to open, so
            // nothing is shown.
            final PageBundle bundle
                    = LanbeTroBundleManager
                    .getBundle(context, bundleId, "PageBundles",
                            "place", PageBundle.class);

            if (bundle == null || bundle.disablePlacePage) {
                return;
            }

            final String trailId;
            // Only auto-played audio passes the active trail id on to handleUrl; other plays pass
            // null.
            if (autoPlay) {
                // Check to see if the user has activated a trail
                TrailCompletionManager manager = new TrailCompletionManager(context);
                trailId = manager.activeTrail();
            } else {
                trailId = null;
            }

            // The squash is consumed here, after the trigger reset and bundle lookup, so it only
            // blocks one dialog.
            if (mSquashAudioPlayedDialog) {
                mSquashAudioPlayedDialog = false;
                return;
            }

            // Set before show(); the positive button, the neutral button and dismissal all clear
            // it.
            mShowingAutoPlayedAudioDialog = true;
            new AlertDialog.Builder(context)
                    .setMessage(String.format(Localiser.INSTANCE.stringForIdentifier("Audio.AutoPlayedBody"), bundle.getTitle()))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("Audio.AutoPlayedYes"), (dialogInterface, i) -> {
                        IntentBuilderKt.handleUrl(activity, true, String.format("wt://place/%s", bundleId), null, trailId, null);
                        service.resetRecentlyTriggeredAudio();
                        mShowingAutoPlayedAudioDialog = false;
                    })
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("Audio.AutoPlayedNo"), (dialogInterface, i) -> {
                        service.resetRecentlyTriggeredAudio();
                        mShowingAutoPlayedAudioDialog = false;
                    })
                    .setOnDismissListener(dialogInterface -> mShowingAutoPlayedAudioDialog = false)
                    .show();
        }
    }

    /**
     * Suppresses only the next dialog handleAudioPlayed would show; removeSquashAudioPlayedDialog
     * cancels it before then.
     */
    protected void squashAudioPlayedDialog() {
        mSquashAudioPlayedDialog = true;
    }

    protected void removeSquashAudioPlayedDialog() {
        mSquashAudioPlayedDialog = false;
    }

    /**
     * Default allows every bundle; subclasses override this to refuse the dialog for particular
     * bundle ids.
     */
    protected boolean shouldShowAutoPlayedAudio(String bundleId) {
        return true;
    }

    /**
     * With relatedSection true, the colour is resolved within the section from
     * getRelatedSectionId, which is null by default.
     */
    public int getColor(String id, boolean relatedSection) {
        if (relatedSection) {
            return Theme.getInstance().getColor(getRelatedSectionId(), id);
        }

        return Theme.getInstance().getColor(id);
    }

    /**
     * Both the background and text keys are resolved against the related section before being
     * applied.
     */
    public void applyColorsToView(String bg, String text, View view) {
        String key1 = Theme.getInstance().getColorKey(getRelatedSectionId(), bg);
        String key2 = Theme.getInstance().getColorKey(getRelatedSectionId(), text);

        Theme.getInstance().applyColorsToView(key1, key2, view);
    }

    public void locationUpdated() {
    }

    /**
     * Gates in order: the theme must define the message; it must not have been shown yet unless
     * the subclass asks to repeat it; the device must have an adapter; the adapter must be exactly
     * STATE_OFF, so the turning-on and turning-off states do not count.
     */
    public void showBluetoothWarningMessage() {
        if (!Theme.getInstance().has("modules.beacons.bluetooth_off_message")) {
            return;
        }

        if (mHasShownBluetoothOff && !alwaysShowBluetoothOffMessage()) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return;
        }

        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
            return;
        }

        // The flag is set before the toast is built, so a failure below still counts as shown.
        mHasShownBluetoothOff = true;
        String text = Theme.getInstance().getString("modules.beacons.bluetooth_off_message");

        // getContext() is used without a null check, so this must only run while the fragment is
        // attached.
        Toast toast = new Toast(getContext());
        toast.setDuration(Toast.LENGTH_LONG);
        // Offsets the toast 64dp from the top; on a display with density 2.0 that is 128 pixels.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getContext().getResources().getDisplayMetrics());
        toast.setGravity(Gravity.TOP, 0, padding);

        LayoutInflater inflater = getLayoutInflater();

        // Inflated with no parent, because the toast takes the view as its own.
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView textView = layout.findViewById(R.id.txtMessage);
        textView.setText(text);

        toast.setView(layout);
        toast.show();
    }

    public boolean alwaysShowBluetoothOffMessage() {
        return false;
    }

    /**
     * The singleton BadgeGroups bundle is used without a null check.
     */
    public List<BadgeGroup> getBadgeGroups() {
        BadgesBundle bundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);

        return bundle.getBadgeGroups();
    }

    /**
     * Labels come back in the same order as getBadgeGroups.
     */
    public List<String> getBadgeGroupNames() {
        List<BadgeGroup> badgeGroups = getBadgeGroups();
        List<String> groupNames = new ArrayList<>();
        for (BadgeGroup g : badgeGroups) {
            groupNames.add(g.getLabel());
        }

        return groupNames;
    }

    /**
     * Returns defaultValue when there is no arguments bundle, and Bundle.getBoolean does the same
     * when the key is missing.
     */
    public boolean getArgumentBoolean(String id, boolean defaultValue) {

        if (getArguments() == null) {
            return defaultValue;
        }

        return getArguments().getBoolean(id, defaultValue);
    }

    public String getArgumentString(String id, String defaultValue) {
        if (getArguments() == null) {
            return defaultValue;
        }

        return getArguments().getString(id, defaultValue);
    }

    public int getArgumentInt(String id, int defaultValue) {
        if (getArguments() == null) {
            return  defaultValue;
        }

        return getArguments().getInt(id, defaultValue);
    }

    /**
     * Never returns null: a missing arguments bundle or a missing key yields a new empty list.
     */
    public List<String> getArgumentStringList(String id) {
        if (getArguments() == null) {
            return new ArrayList<String>();
        }

        ArrayList<String> arr = getArguments().getStringArrayList(id);

        if (arr == null) {
            return new ArrayList<String>();
        }

        return arr;
    }

    /**
     * Unlike getArgumentStringList, this returns null when there are no arguments or no list under
     * the key, so callers can tell "absent" from "empty".
     */
    public List<String> getArgumentStringListOrNull(String id) {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getStringArrayList(id);
    }

    /**
     * A drawable id of 0 means no image on that side. Example: "Next" with both images becomes "
     * Next " (length 6); the left image covers index 0 and the right one covers 5 to 6, drawn in
     * place of the padding spaces.
     */
    public void addImagesToButton(Button button, int leftDrawable, int rightDrawable) {
        String newText =
                (leftDrawable != 0 ? " " : "") +
                        button.getText() +
                        (rightDrawable != 0 ? " " : "");

        Spannable spannable = new SpannableString(newText);

        if (leftDrawable != 0) {
            ImageSpan left = new ImageSpan(button.getContext(), leftDrawable, ImageSpan.ALIGN_BASELINE);
            spannable.setSpan(left, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (rightDrawable != 0) {
            ImageSpan right = new ImageSpan(button.getContext(), rightDrawable, ImageSpan.ALIGN_BASELINE);
            // newText.length() - 1 is the added trailing space, so the image replaces it instead
            // of the last letter.
            spannable.setSpan(right, newText.length() - 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        button.setText(spannable);
    }

    /**
     * The single button has a null listener, so pressing it only dismisses the dialog.
     */
    public void quickAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNegativeButton(getString("BaseOK"), null);
        builder.show();
    }

    /**
     * Sets the host activity's result and finishes it; getActivity() must not be null here.
     */
    public void returnResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
        getActivity().finish();
    }

    /**
     * Falls back to the app-wide last location when the activity has none; returns null when
     * detached or hosted by something other than a BaseActivity.
     */
    public Location getLastLocation() {
        if (getActivity() != null && (getActivity() instanceof BaseActivity)) {
            Location loc = ((BaseActivity) getActivity()).getLastLocation();

            if (loc == null) {
                loc = BaseApplication.getLastLoc();
            }

            return loc;
        }

        return null;
    }

    /**
     * Example: identifier "primary" reads "primary_background_color" (or "primary_normal_color" if
     * that key is absent), "primary_text_color" and the font "primary_font", falling back to bold.
     */
    public void styleButton(Button button, String identifier, int left, int right) {
        Theme theme = Theme.getInstance();

        String bgKey = String.format("%s_background_color", identifier);
        String normalKey = String.format("%s_normal_color", identifier);
        String textKey = String.format("%s_text_color", identifier);

        int bgColor = theme.has(bgKey) ? theme.getColor(bgKey) : theme.getColor(normalKey);
        int textColor = theme.getColor(textKey);

        setButtonColors(button, bgColor, textColor);

        // A drawable id of 0 leaves that side empty; the top and bottom drawables are always
        // cleared.
        button.setCompoundDrawablesWithIntrinsicBounds(
                left != 0 ? ContextCompat.getDrawable(getContext(), left) : null,
                null,
                right != 0 ? ContextCompat.getDrawable(getContext(), right) : null,
                null
        );

        String fontKey = identifier + "_font";

        if (theme.has(fontKey)) {
            theme.setFont(fontKey, button);
        } else {
            theme.setFontStyle(FontStyle.BOLD, button);
        }
    }

    /**
     * Both the background colour and a tint list of the same colour are set, so the button shows
     * this colour whether its background is painted directly or tinted.
     */
    protected void setButtonColors(Button button, int backgroundColor, int textColor) {
        button.setBackgroundColor(backgroundColor);
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        button.setTextColor(textColor);
    }

    /**
     * Default is an empty list; BaseFragmentActivity merges this into its own list and passes
     * found beacons back to onBeaconFound.
     */
    public List<Beacon> getBeaconsToFind() {
        return new ArrayList<Beacon>();
    }

    public void onBeaconFound(Beacon beacon, boolean multiple) {
    }

    /**
     * Looks up text by string identifier through the Localiser, alongside Fragment's resource-id
     * getString.
     */
    public String getString(String identifier) {
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

    /**
     * Clears the task and starts MainActivity fresh; it does nothing when detached or while the
     * activity is finishing.
     */
    public void returnUserToStart() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Only broadcasts that carry a bundle id and have AUTO_PLAY set to true lead to
     * handleAudioPlayed; other play requests are ignored here.
     */
    private final BroadcastReceiver mAudioPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String bundleId = intent.getStringExtra("uk.co.lanbetro.core.audio.BUNDLE_ID");
            if (bundleId != null) {
                final boolean autoPlay = intent.getBooleanExtra("uk.co.lanbetro.core.audio.AUTO_PLAY", false);
                if (autoPlay) {
                    handleAudioPlayed(bundleId, true);
                }
            }
        }
    };
}
