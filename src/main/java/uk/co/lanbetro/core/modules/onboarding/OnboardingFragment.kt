/*
 * Runs a multi-page onboarding screen. It builds an OnboardingViewModel from which permissions are
 * still missing, draws the model's current page into themed views, and moves forward as the user
 * taps. Permission pages set waitingForPermissionChanged before asking. A local
 * "BROADCAST_PERMISSION_CHANGED" broadcast then clears the flag, may subscribe to notifications,
 * and moves to the next page. When the model reports it is finished, the fragment unregisters the
 * receiver and starts the partial sync, updater or main activity in a fresh task, chosen by theme
 * flags. setupContentLayout must run before anything else, because every view and viewModel is a
 * lateinit set there.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.SupportMapFragment
import com.thefinestartist.finestwebview.FinestWebView

import java.util.Date

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppNotifications
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationServiceHelper
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.FontStyle
import uk.co.lanbetro.core.theme.Theme

/**
 * The LocationHelper delegate callbacks below do nothing. After a location request, the page only
 * moves on through the permission broadcast.
 */
class OnboardingFragment : BaseFragment(), LocationHelper.LocationHelperDelegate {

    private val theme = Theme.getInstance()

    /**
     * True only between sending a permission request and the next permission broadcast. Broadcasts
     * that arrive while it is false are ignored, so a broadcast nobody waited for cannot skip a
     * page.
     */
    private var waitingForPermissionChanged = false

    private lateinit var viewModel: OnboardingViewModel

    private lateinit var dummyMap: SupportMapFragment

    private lateinit var heading: TextView
    private lateinit var body: TextView
    private lateinit var image: ImageView
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button
    private lateinit var placesTrailsLogo: ImageView
    private lateinit var topLogo: ImageView
    private lateinit var pageControl: PageControlView
    private lateinit var optionCheckBox: CheckBox
    private lateinit var optionLabel: TextView

    private lateinit var locationHelper: LocationHelper

    /**
     * The flag is reset before anything else, so repeated broadcasts for one request move forward
     * at most one page. On the Notifications page, subscribing happens only when the option
     * checkbox is both visible and checked.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (waitingForPermissionChanged) {
                waitingForPermissionChanged = false

                if (viewModel.currentPage?.type == OnboardingPageType.Notifications) {
                    if (optionCheckBox.visibility == View.VISIBLE && optionCheckBox.isChecked && context != null) {
                        AppNotifications.subscribe(context)
                    }
                }

                moveToNextPage()
            }
        }
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return
        val activity = activity ?: return

        // The cast throws if R.id.mapDummy is missing or is not a SupportMapFragment.
        dummyMap = childFragmentManager.findFragmentById(R.id.mapDummy) as SupportMapFragment
        // This child map fragment's lifecycle is driven by hand here. The only result of its map
        // loading is a debug log line.
        dummyMap.onCreate(savedInstanceState)
        dummyMap.onResume()

        dummyMap.getMapAsync { Log.d("Map initialised") }

        heading = contentView.findViewById(R.id.txtHeading)
        theme.applyToTextView(heading, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")

        body = contentView.findViewById(R.id.txtBody)
        theme.setFontStyle(FontStyle.REGULAR, body)

        image = contentView.findViewById(R.id.imgImage)
        primaryButton = contentView.findViewById(R.id.btnPrimary)
        secondaryButton = contentView.findViewById(R.id.btnSecondary)
        placesTrailsLogo = contentView.findViewById(R.id.imgPlacesTrailsLogo)
        topLogo = contentView.findViewById(R.id.imgTopLogo)
        pageControl = contentView.findViewById(R.id.pageControl)
        optionCheckBox = contentView.findViewById(R.id.chkOption)
        optionLabel = contentView.findViewById(R.id.txtOption)

        theme.applyToTextView(optionLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        // hide_paging wins over paging_color, so the colour is only set when the page control can
        // be shown. populatePage sets this visibility again for every page.
        if (theme.getBoolean("modules.onboarding.hide_paging")) {
            pageControl.visibility = View.GONE
        } else if (theme.has("modules.onboarding.paging_color")) {
            pageControl.strokeColor = theme.getColor("modules.onboarding.paging_color")
        }

        if (!theme.getBoolean("modules.onboarding.show_top_logo")) {
            topLogo.visibility = View.GONE
        }

        // A module-specific button prefix is used only when its normal_color key exists. Otherwise
        // the general primary or secondary button style applies.
        if (theme.has("modules.onboarding.button_normal_color")) {
            theme.themeButton(primaryButton, "modules.onboarding.button_")
        } else {
            theme.themeButton(primaryButton, "general.ui_button_primary_")
        }

        if (theme.has("modules.onboarding.secondary_button_normal_color")) {
            theme.themeButton(secondaryButton, "modules.onboarding.secondary_button_")
        } else {
            theme.themeButton(secondaryButton, "general.ui_button_secondary_")
        }

        primaryButton.setOnClickListener { primaryButtonTapped() }
        secondaryButton.setOnClickListener { secondaryButtonTapped() }

        theme.applyColorToView("general.ui_screen_background_color", contentView)

        // The model receives three "still needed" flags in this order: location, storage (the
        // negation of hasPermission), notifications.
        viewModel = OnboardingViewModel(
                needsLocationPermission(),
                !StorageManager.hasPermission(activity),
                needsNotificationPermission()
        )

        locationHelper = LocationHelper(activity as BaseFragmentActivity, this)

        pageControl.numberOfPages = viewModel.totalPagesCount

        populatePage()

        // Registered only after viewModel and the first page exist, because onReceive reads
        // viewModel, a lateinit property. The receiver is unregistered in onboardingFinished and
        // when the view is destroyed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(permissionReceiver, IntentFilter("BROADCAST_PERMISSION_CHANGED"))

        // The distance unit is written only when the theme defines default_metric: true stores
        // "kilometres", false stores "miles". The key is looked up through Localiser. This runs on
        // every setup, so the stored value is replaced each time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        if (Theme.getInstance().has("modules.places.default_metric")) {
            editor.putString(Localiser.stringForIdentifier("pref_distance_units"),
                    if (Theme.getInstance().getBoolean("modules.places.default_metric")) "kilometres"  else "miles")
        }

        editor.apply()
    }

    /**
     * Does nothing if the model has no current page or the fragment has no context. It resets
     * every optional view on each call, so nothing carries over from the previous page.
     */
    private fun populatePage() {
        val currentPage = viewModel.currentPage ?: return
        val context = context ?: return

        // Literal backslash-n sequences become real line breaks. For example, "Welcome\\nAboard"
        // shows on two lines. altBody is shown as it is, without this replacement.
        heading.text = currentPage.title.replace("\\n", System.lineSeparator())
        body.text = if (currentPage.useAltBody && currentPage.altBody != null) {
            currentPage.altBody
        } else {
            currentPage.body.replace("\\n", System.lineSeparator())
        }

        if (currentPage.iconName != null) {
            image.visibility = View.VISIBLE

            // getIdentifier returns 0 when no drawable has this name in the app package.
            val id = context.resources.getIdentifier(
                    currentPage.iconName,
                    "drawable",
                    context.packageName
            )
            image.setImageResource(id)

            // SRC_IN replaces the icon's colours with the theme colour and keeps the icon's alpha
            // shape.
            if (theme.has("modules.onboarding.tint_icon_color")) {
                image.setColorFilter(
                        theme.getColor("modules.onboarding.tint_icon_color"),
                        PorterDuff.Mode.SRC_IN
                )
            }
        } else {
            image.visibility = View.GONE
        }

        primaryButton.text = currentPage.button

        if (currentPage.infoButton != null) {
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = currentPage.infoButton
        } else {
            secondaryButton.visibility = View.GONE
        }

        if (currentPage.optionText != null) {
            optionLabel.text = currentPage.optionText
            optionLabel.visibility = View.VISIBLE
            optionCheckBox.visibility = View.VISIBLE
            // The checkbox goes back to the page default every time the page is shown. The
            // receiver reads its state when the permission broadcast arrives.
            optionCheckBox.isChecked = currentPage.optionDefault
        } else {
            optionLabel.visibility = View.GONE
            optionCheckBox.visibility = View.GONE
        }

        // Pages that show progress display the dots and hide both logos. Other pages hide the
        // dots, show placesTrailsLogo, and show topLogo only when show_top_logo is set.
        if (viewModel.isProgressViewVisible) {
            pageControl.visibility = if (theme.getBoolean("modules.onboarding.hide_paging")) {
                View.GONE
            } else {
                View.VISIBLE
            }

            placesTrailsLogo.visibility = View.GONE
            topLogo.visibility = View.GONE

            // The page control gets currentPageIndex minus one. For example, a model index of 3
            // highlights dot 2.
            pageControl.currentPage = viewModel.currentPageIndex - 1
        } else {
            pageControl.visibility = View.GONE
            placesTrailsLogo.visibility = View.VISIBLE
            topLogo.visibility = if (theme.getBoolean("modules.onboarding.show_top_logo")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Info pages move on at once. Location and Storage pages send a request and wait for the
     * broadcast. Below API 33 there is no POST_NOTIFICATIONS runtime permission, so the
     * Notifications page moves on straight away. Other page types ignore the tap.
     */
    private fun primaryButtonTapped() {
        val currentPage = viewModel.currentPage ?: return

        when (currentPage.type) {
            OnboardingPageType.Info -> {
                moveToNextPage()
            }
            OnboardingPageType.Location -> {
                askForLocationPermission()
            }
            OnboardingPageType.Storage -> {
                askForStoragePermission()
            }
            OnboardingPageType.Notifications -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    askForNotificationsPermission()
                } else {
                    moveToNextPage()
                }
            }
            else -> {}
        }
    }

    /**
     * isFinished is checked before nextPage, so a tap on the last page finishes onboarding instead
     * of moving past the end.
     */
    private fun moveToNextPage() {
        if (viewModel.isFinished()) {
            onboardingFinished()
        } else {
            viewModel.nextPage()
            populatePage()
        }
    }

    private fun askForLocationPermission() {
        waitingForPermissionChanged = true
        locationHelper.connect()
    }

    private fun askForStoragePermission() {
        val activity = activity ?: return

        waitingForPermissionChanged = true

        // A false result clears the flag and moves on at once. Otherwise the page stays until the
        // permission broadcast arrives.
        if (!StorageManager.requestPermissionIfNeeded(activity)) {
            waitingForPermissionChanged = false
            moveToNextPage()
        }
    }

    private fun askForNotificationsPermission() {
        val activity = activity ?: return

        waitingForPermissionChanged = true

        // ActivityCompat sends the result to the host activity's onRequestPermissionsResult with
        // NOTIF_PERM_REQUEST. This fragment only moves on when the broadcast arrives.
        ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIF_PERM_REQUEST
        )
    }

    /**
     * infoURL takes priority over infoNotes. If neither is set, or there is no current page, the
     * tap does nothing.
     */
    private fun secondaryButtonTapped() {
        val activity = activity ?: return
        val currentPage = viewModel.currentPage

        if (currentPage?.infoURL != null) {
            FinestWebView.Builder(activity).show(currentPage.infoURL.toString())
        } else if (currentPage?.infoNotes != null) {
            AlertDialog.Builder(activity)
                    .setMessage(currentPage.infoNotes)
                    .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                    .show()
        }
    }

    /**
     * Returns true if either fine or coarse location is missing. Returns false when there is no
     * context.
     */
    private fun needsLocationPermission(): Boolean {
        val context = context ?: return false

        return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false below API 33 or when there is no context, so no notification permission is
     * requested there.
     */
    private fun needsNotificationPermission(): Boolean {
        val context = context ?: return false

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * If there is no context, this returns before unregistering or navigating. The receiver is
     * then removed in onDestroyView.
     */
    private fun onboardingFinished() {
        val context = context ?: return

        LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver)

        // The sync screens are used when the updater is enabled and either the download is not
        // optional or the app is not in its default language. Example: updater enabled, download
        // optional, default language, so the main activity branch runs.
        val intent = if (theme.getBoolean("modules.updater.enabled") &&
                (!theme.getBoolean("modules.onboarding.content_download_optional") ||
                        !Localiser.isDefaultLanguage())
        ) {
            if (theme.getBoolean("modules.partial_sync.enabled")) {
                val i = Intent(context, PartialSyncActivity::class.java)
                i.putExtra("FIRST_TIME", true)
                // Passes the onboarding page count on to the partial sync screen.
                i.putExtra("NUM_ONBOARDING_PAGES", viewModel.totalPagesCount)

                i
            } else {
                val i = Intent(context, UpdaterActivity::class.java)
                i.putExtra("INITIAL_UPDATE", true)

                i
            }
        } else {
            // load runs before the date update and save, so the bundle is written back from its
            // loaded state before the main screen opens.
            val prefs = PreferencesBundleRegistry(context)
            prefs.load()
            prefs.updateLastModifiedDate(Date(3600000L))
            prefs.save()

            val i = Intent(context, MainActivity::class.java)

            if (Theme.getInstance().getBoolean("modules.location_alerts.enabled")
                    || Theme.getInstance().getBoolean("modules.beacons.enabled")
            ) {
                // The location service starts only if location alerts or beacons are enabled in
                // the theme.
                LocationServiceHelper.startService(context)
            }

            i
        }

        // NEW_TASK together with CLEAR_TASK removes the current task's activities, so Back cannot
        // return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_onboarding
    }

    /**
     * This covers exits that do not go through onboardingFinished. If the receiver was already
     * removed there, LocalBroadcastManager ignores the second unregister.
     */
    override fun onDestroyView() {
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(permissionReceiver) }
        super.onDestroyView()
    }

    override fun onLocationHelperConnected() {}

    override fun locationUpdated(location: Location?): Boolean {
        return false
    }

    override fun userDeniedAccessToLocation() {}

    companion object {
        /**
         * Request code sent with the POST_NOTIFICATIONS request.
         */
        const val NOTIF_PERM_REQUEST = 1
    }
}
