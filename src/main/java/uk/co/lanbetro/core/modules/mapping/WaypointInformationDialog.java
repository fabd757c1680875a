package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.ColorUtils;
import uk.co.lanbetro.core.utils.HtmlPage;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * Provides a dialog showing place information associated with a waypoint
 * of a route description.
 * <p>
 * As well as showing the information, the user may choose to view the place.
 */
public class WaypointInformationDialog {
    /**
     * Assigned only in show(), so it stays null until the dialog is first shown.
     */
    private AlertDialog             mDialog;
    private WebView                 mWebView;
    private AlertDialog.Builder     mAlertDialogBuilder;
    private Button                  mCheckInPlaceButton;
    /**
     * Must be set through setListener() before either button is tapped; the click handlers call it
     * without a null check.
     */
    private WaypointInformationDialogListener mListener;

    private final PageBundle        mLinkedPlace;
    private final TrailBundle       mTrailBundle;
    private final Location          mUserLocation;
    private final Integer           mWaypointIndex;

    private Activity mActivity;

    /**
     * Creates the dialog but does not show it.
     *  @param activity       The activity with which the dialog should be associated.
     * @param parent         The view which will own the dialog.
     * @param label          The label identifying the waypoint.
     * @param details        The HTML content (description) of the dialog.
     * @param linkedPlace    The place linked with the waypoint.
     * @param trailBundle    The trail bundle which describes the sought waypoint.
     * @param userLocation   The user's last known location.
     * @param waypointIndex  The index of the waypoint within the trail.
     */
    public WaypointInformationDialog(Activity activity,
                                     ViewGroup parent,
                                     String label,
                                     String details,
                                     PageBundle linkedPlace,
                                     TrailBundle trailBundle,
                                     Location userLocation, Integer waypointIndex)
    {
        // These fields are assigned before createDialog(), because that method and
        // distanceEstimates() read them.
        mLinkedPlace   = linkedPlace;
        mTrailBundle   = trailBundle;
        mUserLocation  = userLocation;
        mWaypointIndex = waypointIndex;
        createDialog(activity, label, details, parent);
    }

    /**
     * Creates the dialog.
     *
     * @param label        The title of the dialog.
     * @param details      The HTML content of the dialog.
     * @param parent       The view associated with the dialog.
     */
    private void createDialog(Activity activity, String label, String details, ViewGroup parent) {
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.walking_route_dialog, parent, false);

        mWebView = view.findViewById(R.id.webview_details);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");


        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                try {
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(
                            activity,
                            new URI(url),
                            null
                    );
                    activity.startActivity(intent);
                } catch (URISyntaxException e) {}
            }
        });

        // Content order: the bold label, then the optional distance estimate, then the details
        // HTML.
        HtmlPage page = new HtmlPage();
        page.addParagraph(String.format("<b>%s</b>", label));
        if (Theme.getInstance().getBoolean("modules.map.show_distance_to_waypoint")) {
            page.addParagraph(distanceEstimates());
        }
        page.addParagraph(details);

        mWebView.loadData(page.page(), "text/html; charset=utf-8", "utf-8");


        // The builder is kept so the first show() can create the dialog from this view.
        mAlertDialogBuilder = new AlertDialog.Builder(activity);
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = mAlertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);


        ImageButton dismissButton = view.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog is null until show() has run, hence the guard.
                if (mDialog != null) mDialog.dismiss();
            }
        });

        Button showPlaceButton = view.findViewById(R.id.btn_show_place);
        mCheckInPlaceButton = view.findViewById(R.id.btn_checkin_place);
        // Set the Check In visibility to gone by default
        mCheckInPlaceButton.setVisibility(View.GONE);
        // With no linked place, the show-place button is hidden and no click handler is installed.
        if (mLinkedPlace == null) {
            showPlaceButton.setVisibility(View.GONE);
        } else {
            showPlaceButton.setText(Localiser.INSTANCE.stringForIdentifier("WaypointAbout"));
            showPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) mDialog.dismiss();
                    // Let the listener show the linked place
                    mListener.onShowLinkedPlace(mLinkedPlace);
                }
            });
        }

        // Default theming is applied first. Trail colours override it below only when both colours
        // are set.
        Theme.getInstance().themeButton(showPlaceButton, null);
        Theme.getInstance().themeButton(mCheckInPlaceButton, null);

        if (mTrailBundle.getPrimaryColor() != null && mTrailBundle.getSecondaryColor() != null) {
            int bgColor   = ColorUtils.Companion.parseColor(mTrailBundle.getPrimaryColor());
            int textColor = ColorUtils.Companion.parseColor(mTrailBundle.getSecondaryColor());
            Theme.getInstance().themeButton(showPlaceButton, bgColor, textColor);
            Theme.getInstance().themeButton(mCheckInPlaceButton, bgColor, textColor);
        }
    }

    /**
     * When true, shows the check-in button. Its click dismisses the dialog and passes the linked
     * place to the listener. When false, the button is hidden.
     */
    public void setCheckInAvailable(boolean isRequired) {
        if (isRequired) {
            mCheckInPlaceButton.setVisibility(View.VISIBLE);
            mCheckInPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) mDialog.dismiss();
                    mListener.onCheckInToPlace(mLinkedPlace);
                }
            });
        } else {
            mCheckInPlaceButton.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the dialog from the builder; later calls show that same dialog again.
     */
    public void show() {
        if (mDialog == null) mDialog = mAlertDialogBuilder.create();
        mDialog.show();
        // The full-screen size is applied after show(), once the dialog's window is displayed.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns a sentence for the page body. When the calculator gives no distance, a fixed
     * fallback sentence is used.
     */
    private String distanceEstimates() {
        WaypointCalculator calculator = new WaypointCalculator();
        String distToNext = calculator.distanceAsString(
                mActivity,
                mTrailBundle,
                mUserLocation,
                mWaypointIndex);
        if (distToNext == null) {
            return "The distance to this waypoint cannot be estimated.";
        }
        return String.format("It is approximately %s to this waypoint if you are following the route as shown on the map.", distToNext);
    }

    public void setListener(WaypointInformationDialogListener listener) {
        mListener = listener;
    }


    /**
     * Receives the linked place when the user asks to view it or to check in.
     */
    public interface WaypointInformationDialogListener {
        void onShowLinkedPlace(PageBundle place);
        void onCheckInToPlace(PageBundle place);
    }
}
