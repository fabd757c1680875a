/*
 * Shows one trail's info screen: a banner image, a badge, the title, distance and time, summary
 * HTML in a WebView, and a primary action button, plus menu items for the PDF, rating, completed
 * view and deleting downloads. setupContentLayout must run first, because it loads trailBundle
 * from the arguments and binds the lateinit views and surveyBundleManager that onResume and
 * updateActionButtons rely on. updateActionButtons caches needsDownload and surveyState, and
 * primaryActionTapped reads them, so the button label and the tap handler follow the same
 * priority: purchase, download, rate, then start or continue. Starting a trail may first offer to
 * turn on alerts at places, then passes password authorisation, records the active trail and opens
 * either the explore screen or the legacy map.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.Activity
import android.app.AlertDialog
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import trikita.log.Log

import uk.co.lanbetro.core.ContentConfig
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.cms.OptionalDownloads
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.PurchaseHelper
import uk.co.lanbetro.core.model.Section
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.model.TrailSurveyState
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.explore.ExploreActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.TrailMapBehaviour
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.modules.survey.ProgressDialog
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.updater.OptionalDownloaderActivity
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.services.LocationServiceHelper
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils
import uk.co.lanbetro.core.utils.PdfUtils

class TrailInfoFragment : BaseFragment() {
    companion object {
        /**
         * Argument key that retrieveTrailBundle reads to look up the trail among the "Trails"
         * bundles.
         */
        val EXTRA_TRAIL_BUNDLE_ID = "EXTRA_TRAIL_BUNDLE_ID"
    }

    /**
     * Created on the first onResume, once detailsWebView is bound. While it is non-null the HTML
     * is not loaded again, and later resumes and pauses are only forwarded to it.
     */
    private var richContentController: RichContentController? = null
    internal val theme = Theme.getInstance()

    private lateinit var detailsWebView: WebView
    private lateinit var startTrailButton: Button
    private lateinit var resetTrailButton: Button
    private lateinit var imageHeader: ImageView
    /**
     * Makes the TrailOverviewViewed event fire once per fragment instance rather than on every
     * resume.
     */
    private var loggedAnalyticsEvent = false
    /**
     * Set by updateActionButtons when the trail is in the _od group and not yet marked for
     * download. primaryActionTapped reads it to send the tap to the downloader, and clears it when
     * the downloader has nothing to offer.
     */
    private var needsDownload = false
    /**
     * Set on the first resume that has a context, whether or not a prompt was shown, so onResume
     * offers the automatic download at most once per instance.
     */
    private var askedUserToDownloadContent = false
    /**
     * Assigned at the end of setupContentLayout and read by updateActionButtons and
     * showTrailSurvey, so both depend on setup having run.
     */
    private lateinit var surveyBundleManager: SurveyBundleManager
    /**
     * Stays NOT_AVAILABLE until updateActionButtons fetches it. In that state the rate menu item
     * is hidden and neither the label nor the tap handler takes the survey branch.
     */
    private var surveyState = TrailSurveyState.NOT_AVAILABLE
    /**
     * Created by the first showTrail call and reused for later taps.
     */
    private var passwordProtectedTrail: PasswordProtectedTrail? = null

    /**
     * Most members read this without a check, so the fragment must be created with arguments
     * holding EXTRA_TRAIL_BUNDLE_ID.
     */
    lateinit var trailBundle: TrailBundle

    /**
     * retrieveTrailBundle runs first because the banner, the header colours, relatedSectionId and
     * the getColor override all read trailBundle.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        retrieveTrailBundle()

        setTitle(theme.getString("modules.trails.info_title"))

        if (theme.has("modules.trails.info_background"))
        {
            contentView?.setBackgroundColor(theme.getColor("modules.trails.info_background"))
        }
        else
        {
            contentView?.setBackgroundColor(Color.WHITE)
        }

        imageHeader = contentView?.findViewById<ImageView>(R.id.img_trail_banner) as ImageView

        // Use the named banner image if one is set, otherwise any of the trail's images
        val imagePaths =
            trailBundle.imagePaths.filter {
                return@filter trailBundle.bannerImageName == null || it.absolutePath.endsWith(trailBundle.bannerImageName!!)
            }

        // When a banner name is set but no path ends with it, the list is empty and the header is
        // hidden; no other image is used instead.
        if (imagePaths.isNotEmpty()) {
            val headerImage = BitmapFactory.decodeFile(imagePaths.first().absolutePath)
            imageHeader.setImageBitmap(headerImage)

            // The same check runs again in onConfigurationChanged, so the banner is hidden
            // whenever the device is in landscape.
            updateImageHeaderVisibilityForOrientation()
        } else {
            imageHeader.visibility = View.GONE
        }

        val header = contentView.findViewById<LinearLayout>(R.id.llt_header)

        // The trail colour is used only when the use_trail_color_on_info_screen key is present
        // (whatever its value), the info_title flag is not explicitly false, and the trail defines
        // a primary colour.
        if (theme.has("modules.trails.use_trail_color_on_info_screen") &&
            theme.getExplicitBoolean("modules.trails.use_trail_color_info_title", true) &&
            trailBundle.primaryColor != null) {
            header?.setBackgroundColor(ColorUtils.parseColor(trailBundle.primaryColor))
        }
        else {
            // This call goes through the override below, so with allowSectionOverride true it can
            // still return the trail's primary colour when both trail colours exist.
            header?.setBackgroundColor(getColor("modules.trails.info_header_background_color", true))
        }

        if (!theme.getBoolean("modules.trails.info_header_hide_badge")) {
            val mask = contentView.findViewById<ImageView>(R.id.imgMask)
            val badge = contentView.findViewById(R.id.img_trail_badge) as ImageView
            val badgeBitmap = BitmapFactory.decodeFile(trailBundle.badgePath.absolutePath)
            badge.setImageBitmap(badgeBitmap)
            // SRC_IN paints the header colour over only the opaque pixels of the mask, which keeps
            // the mask's shape.
            mask.setColorFilter(getColor("modules.trails.info_header_background_color", true), PorterDuff.Mode.SRC_IN)
        } else {
            val badgeHolder = contentView.findViewById<View>(R.id.lytBadge)
            badgeHolder.visibility = View.GONE
        }


        val title = contentView.findViewById(R.id.txt_trail_title) as TextView
        title.text = trailBundle.title
        title.isAllCaps = theme.getBoolean("modules.trails.info_header_all_caps")
        theme.setFont("modules.trails.info_header_font", title)

        // The key contains "text", so when trail colours apply the override returns the trail's
        // secondary colour here.
        title.setTextColor(getColor("modules.trails.info_header_text_color", true))

        val subHeaders = listOf(
            contentView.findViewById(R.id.txt_distance) as TextView,
            contentView.findViewById(R.id.txt_time) as TextView
        )
        val headerText = listOf(
            trailBundle.distance,
            trailBundle.timeTaken
        )
        // Empty values are dropped, so the remaining texts move up. For example, an empty distance
        // with a time of "2 hours" puts "2 hours" in the first sub header, and the loop below
        // hides the second one.
        val subHeaderContents = headerText.filter { !it.isEmpty() }.toMutableList()

        // Optionally show distance and time together in the first sub header
        if (theme.getBoolean("modules.trails.info_distance_time_single_line") && subHeaderContents.size > 1) {
            // For example, "5 km" and "2 hours" become "5 km | 2 hours" in the first view, and the
            // second view is left with no text and hidden.
            subHeaderContents[0] = subHeaderContents.joinToString(" | ")
            subHeaderContents.removeAt(1)
        }

        // Each view past the number of remaining texts is hidden, so with no texts at all both
        // views disappear.
        for ((i, view) in subHeaders.withIndex()) {
            if (i < subHeaderContents.size) {
                view.text = subHeaderContents[i]

                if (theme.has("modules.trails.info_subheader_font")) {
                    theme.setFont("modules.trails.info_subheader_font", view)
                }
            } else {
                view.visibility = View.GONE
            }
        }

        detailsWebView = contentView.findViewById(R.id.wv_trail_summary)
        startTrailButton = contentView.findViewById(R.id.btn_start_trail)
        resetTrailButton = contentView.findViewById(R.id.btn_reset_trail)

        theme.themeButton(startTrailButton, null)
        theme.themeButton(resetTrailButton, null)
        // This key is used only by the styleButton branch below.
        val keyname = theme.getColorKey(relatedSectionId, "modules.trails.info_action", true)

        // When trail colours don't apply and info_action_no_images is true, neither branch runs
        // and the buttons keep only the themeButton styling.
        when {
            theme.getBoolean("modules.trails.use_trail_color_on_info_screen")
                    && theme.getExplicitBoolean(
                "modules.trails.use_trail_color_info_button",
                true
            ) && trailBundle.primaryColor != null -> {
                val backgroundColor =
                    ColorUtils.parseColor(trailBundle.primaryColor)
                val textColor =
                    ColorUtils.parseColor(trailBundle.secondaryColor)
                setButtonColors(startTrailButton, backgroundColor, textColor)
                setButtonColors(resetTrailButton, ColorUtils.parseColor(trailBundle.primaryColor), ColorUtils.parseColor(trailBundle.secondaryColor))
            }

            !theme.getBoolean("modules.trails.info_action_no_images") -> {
                styleButton(
                    startTrailButton,
                    keyname,
                    R.drawable.button_start_trail,
                    R.drawable.button_disclosure
                )
                styleButton(
                    resetTrailButton,
                    keyname,
                    R.drawable.button_start_trail,
                    R.drawable.button_disclosure
                )
            }
        }

        startTrailButton.setOnClickListener { primaryActionTapped() }

        resetTrailButton.text = Localiser.stringForIdentifier("ResetTrail")
        resetTrailButton.setOnClickListener { confirmResetTrail() }

        // The context!! assumes the fragment is attached during setup. The manager must exist
        // before onResume calls updateActionButtons.
        surveyBundleManager = SurveyBundleManager(context!!)

        // Turns on onCreateOptionsMenu. onResume later calls invalidateOptionsMenu so the menu
        // reflects the survey state fetched there.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_trail_information, menu)

        // The PDF item is shown only when documents/trail.pdf exists in the trail's content
        // folder.
        if (!pdfPath().exists()) {
            menu.findItem(R.id.action_show_pdf)?.isVisible = false
        }

        // Trails in the "_od" badge group have optional downloadable content
        if (trailBundle.badgeGroups.contains("_od") &&
            context?.let { OptionalDownloads(it).isTrailMarkedForDownload(trailBundle.bundleId) } == true) {
            menu.findItem(R.id.action_delete_downloads)?.isVisible = true
        }
        else {
            menu.findItem(R.id.action_delete_downloads)?.isVisible = false
        }

        // surveyState comes from the last updateActionButtons call. Before the first call it is
        // NOT_AVAILABLE, so the item is hidden.
        menu.findItem(R.id.action_rate_trail)?.isVisible = surveyState != TrailSurveyState.NOT_AVAILABLE

        // The completed-trail item keeps its inflated visibility only when the trail is completed
        // and CompletedTrailFragment.canBeShown allows it. A null context also leaves it as
        // inflated.
        if (context != null &&
                (!TrailCompletionManager(context!!).isTrailCompleted(trailBundle.bundleId) ||
                        !CompletedTrailFragment.canBeShown(context!!, trailBundle))) {
            menu.findItem(R.id.action_show_completed_trail)?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_pdf -> {
                PdfUtils.viewPdf(context, pdfPath())
                true
            }
            R.id.action_show_completed_trail -> {
                activity?.let { CompletedTrailFragment.show(trailBundle, it) }
                true
            }
            R.id.action_delete_downloads -> {
                confirmDeleteTrailDownloads()
                true
            }
            R.id.action_rate_trail -> {
                showTrailSurvey()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Trail colours win only when section override is allowed, both trail colours are set and
     * use_trail_color_on_info_screen is true. Then keys containing "font" or "text" get the
     * secondary colour and every other key gets the primary; for example,
     * "modules.trails.info_header_text_color" resolves to secondaryColor. In every other case the
     * base class lookup applies.
     */
    override fun getColor(keyname: String?, allowSectionOverride: Boolean): Int {
        return if (allowSectionOverride && trailBundle.primaryColor != null && trailBundle.secondaryColor != null && theme.getBoolean("modules.trails.use_trail_color_on_info_screen")) {
            if (keyname != null && (keyname.contains("font") || keyname.contains("text")))
                ColorUtils.parseColor(trailBundle.secondaryColor)
            else
                ColorUtils.parseColor(trailBundle.primaryColor)
        } else {
            super.getColor(keyname, allowSectionOverride)
        }
    }

    private fun pdfPath(): File {
        // Resolves to <bundle content>/documents/trail.pdf. The menu only checks that this file
        // exists before offering to view it.
        return File(File(trailBundle.pathToBundleContent, "documents"), "trail.pdf")
    }

    private fun updateImageHeaderVisibilityForOrientation() {
        imageHeader.visibility =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                View.GONE
            else View.VISIBLE
    }

    override fun getContentLayout(): Int = R.layout.activity_trail_intro

    /**
     * Used by the theme colour lookup in setupContentLayout to pick section-specific keys.
     */
    override fun getRelatedSectionId() = Section.relatedSection(trailBundle)

    public override fun onResume() {
        super.onResume()

        if (!loggedAnalyticsEvent)
        {
            AnalyticsManager.event(
                AnalyticsEvent(
                    "TrailOverviewViewed",
                    trailBundle.bundleId
                )
            )
            loggedAnalyticsEvent = true
        }

        updateActionButtons()

        // getActivity() is cast without a null check, so this assumes the fragment is attached
        // when it resumes.
        if (richContentController == null) {
            val activity = getActivity() as Activity
            richContentController = RichContentController(
                activity,
                detailsWebView,
                audioServiceBridge,
                null
            ).also {
                it.setRelatedTrail(trailBundle)
            }

            // HTML supplied by the bundle takes priority; otherwise HTML is built from the summary
            // text.
            val html = trailBundle.html
                ?: TrailInformationHtmlBuilder(trailBundle.summary).build()

            // The trailing slash makes relative links in the HTML resolve inside the bundle's
            // content folder.
            val baseURL = "file://" + trailBundle.pathToBundleContent.absolutePath + "/"

            // postContent adds an empty scroll-indicator div after the trail content.
            richContentController?.loadHTML(
                html,
                baseUrl = baseURL,
                contentConfig = ContentConfig(
                    postContent = "<div id='scroll-indicator' class='scroll-indicator'></div>"
                )
            )
        }

        richContentController?.onResume()

        context?.let {
            // The automatic prompt is offered only for purchased or free trails outside the _od
            // group, and only when createForTrail returns an intent. Trails in the _od group go
            // through the Download label and primaryActionTapped instead.
            if (PremiumContentManager.isTrailPurchasedOrFree(it, trailBundle) && !askedUserToDownloadContent) {
                if (!trailBundle.badgeGroups.contains("_od")) {
                    val downloadIntent = OptionalDownloaderActivity.createForTrail(it, trailBundle)
                    if (downloadIntent != null) {
                        startActivity(downloadIntent)
                    }
                }
            }

            askedUserToDownloadContent = true
        }

        // Rebuilds the menu so the rate and delete items use the state that updateActionButtons
        // just computed.
        activity?.invalidateOptionsMenu()
    }

    public override fun onPause() {
        super.onPause()
        richContentController?.onPause()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateImageHeaderVisibilityForOrientation()
    }

    /**
     * Recomputes needsDownload and surveyState, then labels the primary button in priority order:
     * the purchase price, Download, Rate, Continue if this trail is the active one, otherwise
     * Start. primaryActionTapped checks the same conditions in the same order.
     */
    internal fun updateActionButtons() {
        val context = this.context ?: return

        val optionalDownloads = OptionalDownloads(context)
        val trailIsPurchasedOrFree = PremiumContentManager.isTrailPurchasedOrFree(context, trailBundle)
        needsDownload = (trailBundle.badgeGroups.contains("_od")
                && !optionalDownloads.isTrailMarkedForDownload(trailBundle.bundleId))

        val trailCompletionManager = TrailCompletionManager(context)
        surveyState = surveyBundleManager.trailSurveyState(context, trailBundle.bundleId)
        // The purchase label needs the price, so prices not yet loaded are loaded first.
        if (!trailIsPurchasedOrFree && !PremiumContentManager.loaded) {
            // The callback ignores its arguments and simply calls this method again. Until then
            // the button keeps whatever label it had before.
            PremiumContentManager.reload(context) { _, _ -> updateActionButtons() }
            return
        }
        val buttonLabel: CharSequence? = if (!trailIsPurchasedOrFree) {
            // The localised PurchaseTrail string is a format pattern that the trail's price is
            // substituted into.
            String.format(
                Localiser.stringForIdentifier("PurchaseTrail")!!,
                PremiumContentManager.priceForTrail(trailBundle)
            )
        } else if (needsDownload) {
            Localiser.stringForIdentifier("DownloadTrail")
        } else {
            if (surveyState == TrailSurveyState.AVAILABLE) {
                Localiser.stringForIdentifier("TrailRateTrail")
            } else {
                if (trailCompletionManager.activeTrail() == trailBundle.bundleId) {
                    theme.getString("modules.trails.info_action_continue_text")
                } else {
                    theme.getString("modules.trails.info_action_start_text")
                }
            }
        }
        startTrailButton.text = buttonLabel

        // Reset is only offered for a trail that is active or has progress
        resetTrailButton.visibility = if (
            !trailIsPurchasedOrFree ||
            !theme.getBoolean("modules.trails.auto_checkin") ||
                (trailCompletionManager.activeTrail() != trailBundle.bundleId &&
                        trailCompletionManager.trailNumberCompletedPlaces(trailBundle.bundleId) <= 0)) View.GONE else View.VISIBLE

        // The visibility just set also hides reset for unpaid trails and whenever the auto_checkin
        // theme flag is off, whatever the trail's progress. The margin below depends on it.
        val params = startTrailButton.layoutParams as ViewGroup.MarginLayoutParams
        // With reset hidden, the start button gets a 20dp bottom margin, converted to pixels with
        // rounding. At density 2.0 this is (40 + 0.5).toInt() = 40 px. With reset visible the
        // margin is 0.
        params.bottomMargin = if (resetTrailButton.visibility == View.VISIBLE) 0 else (20 * getResources().getDisplayMetrics().density + 0.5).toInt()
        startTrailButton.layoutParams = params
    }

    /**
     * Looks up the trail by the argument ID among the "Trails" bundles and casts the result to
     * TrailBundle. When there are no arguments, nothing is assigned.
     */
    private fun retrieveTrailBundle() {
        arguments?.let { bundle ->
            val trailBundleId = bundle.getString(EXTRA_TRAIL_BUNDLE_ID)
            trailBundle = LanbeTroBundleManager.getBundle(
                context,
                trailBundleId,
                "Trails",
                null,
                TrailBundle::class.java
            ) as TrailBundle
        }
    }

    private fun isAlertAtPlacesOn() : Boolean {
        return LocationHelper(context, null).isAlertAtPlacesOn
    }

    /**
     * Choosing No still opens the trail, and Enable opens it after turning alerts on. Dismissing
     * the dialog without choosing a button opens nothing.
     */
    private fun askUserToTurnOnAlertAtPlaces() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(Localiser.stringForIdentifier("TrailInfoEnableAlerting"))
        builder.setNegativeButton("No") { _, _ -> showTrail() }

        builder.setPositiveButton("Enable") { _, _ ->
            enableAlertAtPlaces()
        }

        builder.show()
    }

    private fun enableAlertAtPlaces() {
        val activity = activity ?: return
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        // The preference is stored before the service starts, so the service can read the new
        // value when it runs.
        editor.putBoolean(getString(R.string.pref_check_alert_at_places), true).apply()

        val serviceIntent = Intent(activity, LocationService::class.java)
        // API 26 and above need startForegroundService. From API 31 this call can throw
        // ForegroundServiceStartNotAllowedException, which is caught and logged so that showTrail
        // below still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    activity.startForegroundService(serviceIntent)
                }
                catch (e: ForegroundServiceStartNotAllowedException) {
                    Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                }
            }
            else {
                activity.startForegroundService(serviceIntent)
            }
        }
        else {
            activity.startService(serviceIntent)
        }

        showTrail()
    }

    /**
     * Purchase comes first, then download, then the survey, and only then the trail itself, with a
     * prompt to enable place alerts if they are off.
     */
    private fun primaryActionTapped() {
        val context = this.context ?: return

        if (!PremiumContentManager.isTrailPurchasedOrFree(context, trailBundle)) {
            startPurchase()
        } else if (needsDownload) {
            val downloadIntent = OptionalDownloaderActivity.createForTrail(context, trailBundle)

            if (downloadIntent != null) {
                startActivity(downloadIntent)
            } else {
                // No downloader intent means there is nothing to fetch, so the flag is cleared and
                // the tap is evaluated again. The recursion stops because needsDownload is now
                // false.
                needsDownload = false
                primaryActionTapped()
            }
        } else if (surveyState == TrailSurveyState.AVAILABLE) {
            showTrailSurvey()
        }
        else if (isAlertAtPlacesOn()) {
            showTrail()
        } else {
            askUserToTurnOnAlertAtPlaces()
        }
    }

    private fun showTrailSurvey() {
        val context = this.context ?: return

        // Returns without doing anything when there is no trail survey bundle.
        val survey = surveyBundleManager.trailSurvey() ?: return

        val intent = Intent(context, SurveyActivity::class.java)
        intent.putExtra("SURVEY_ID", survey.bundleId)
        // The survey screen gets the survey's bundle ID and this trail's ID as the related item.
        intent.putExtra("RELATED_ITEMS", trailBundle.bundleId)
        startActivity(intent)
    }

    private fun startPurchase() {
        val activity = activity
        // A finishing activity cannot host the purchase flow, so the call is skipped.
        if (activity != null && !activity.isFinishing)
        {
            // On failure the label is refreshed after the error dialog; on success purchaseSuccess
            // does the refresh.
            PurchaseHelper().purchaseTrail(activity, trailBundle) { error: String? ->
                if (error == null) {
                    purchaseSuccess()
                } else {
                    purchaseError(error)
                    updateActionButtons()
                }
            }
        }
    }

    private fun purchaseSuccess() {
        val activity = activity
        val context = this.context
        if (activity != null && !activity.isFinishing && context != null) {
            val message = Localiser.stringForIdentifier("TrailPurchaseSuccess")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            // Tapping OK opens the downloader for the newly bought trail when createForTrail
            // returns an intent.
            builder.setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                val downloadIntent = OptionalDownloaderActivity.createForTrail(context, trailBundle)
                downloadIntent?.let { startActivity(it) }
            }
            builder.show()
        }
        // Runs even when the dialog could not be shown because the activity was finishing or
        // detached.
        updateActionButtons()
    }

    private fun purchaseError(error: String) {
        val context = this.context
        val activity = activity
        if (activity != null && !activity.isFinishing && context != null)
        {
            val builder = AlertDialog.Builder(context)
            // The error string is used as a localisation key, not shown as it is.
            builder.setMessage(Localiser.stringForIdentifier(error))
            builder.setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
            builder.show()
        }
    }

    private fun showTrail() {
        val context = this.context ?: return

        // This theme flag makes every trail start post a sample check-in notification.
        if (theme.getBoolean("modules.trails.test_complete_notification")) {
            NotificationHelper.showTrailCheckInNotification(
                context,
                trailBundle,
                "TEST TRAIL COMPLETED",
                true,
                R.drawable.ic_trail_checkin,
                true
            )
        }

        (passwordProtectedTrail ?: PasswordProtectedTrail(context).also { passwordProtectedTrail = it }).authorise(trailBundle) {
            // Everything in this block runs only after the trail is authorised. The location
            // service is started before the trail is recorded as active.
            LocationServiceHelper.startService(context)

            val trailCompletionManager = TrailCompletionManager(context)

            // Opening a trail that is already active skips this setup and only reopens the map,
            // which keeps its progress and audio queue.
            if (trailBundle.bundleId != trailCompletionManager.activeTrail()) {
                if (theme.getBoolean("modules.trails.trail_auto_rotate_centre_behaviour") || trailBundle.hasBadge("_autobehaviour")) {
                    val trailMapBehaviour = TrailMapBehaviour(
                        context,
                        trailBundle,
                        false,
                        false,
                        null
                    )
                    trailMapBehaviour.trailStarted()
                }

                val service = audioServiceBridge.boundService
                // Clears audio queued for an earlier trail before this one becomes active.
                service?.clearQueue()

                trailCompletionManager.startTrail(trailBundle.bundleId)

                // A local broadcast, so only receivers in this app process learn that a trail
                // started.
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(LocationService.TRAIL_STARTED_EVENT))
            }

            if (Theme.getInstance().getBoolean("modules.trails.use_explore")) {
                showTrailUsingExplore(context)
            } else {
                showTrailUsingLegacyMap(context)
            }
        }
    }

    internal fun showTrailUsingExplore(context: Context) {
        val intent = Intent(context, ExploreActivity::class.java)
        // Collects every PageBundle matched by "place" and passes all their IDs to the explore
        // screen, together with this single trail's ID.
        val pois = LanbeTroBundleManager.getBundles(
            context,
            "PageBundles",
            "place",
            PageBundle::class.java
        )

        intent.putStringArrayListExtra(
            "TRAIL_BUNDLEIDS_ARG",
            ArrayList(listOf(trailBundle.bundleId))
        )
        intent.putStringArrayListExtra(
            "PLACE_BUNDLEIDS_ARG",
            ArrayList(pois.toList().map { it.bundleId })
        )

        startActivity(intent)
    }

    internal fun showTrailUsingLegacyMap(context: Context) {
        val intent = Intent(context, OnlineMapActivity::class.java)
        intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailBundle.bundleId)
        // Asks the legacy map to show only this trail's route.
        intent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true)
        startActivity(intent)
    }

    private fun confirmResetTrail() {
        val context = this.context ?: return

        val trailCompletionManager = TrailCompletionManager(context)

        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setTitle(Localiser.stringForIdentifier("ResetTrail"))
        builder.setMessage(Localiser.stringForIdentifier("ResetTrailConfirm"))
        builder.setPositiveButton(Localiser.stringForIdentifier("ResetTrail")) { _, _ ->
            audioServiceBridge.boundService?.clearQueue()

            // activeTrail is read after the reset, and stopTrail runs only if this trail is still
            // the active one.
            trailCompletionManager.resetTrail(trailBundle.bundleId)
            if (trailCompletionManager.activeTrail() == trailBundle.bundleId) {
                trailCompletionManager.stopTrail()
            }

            if (theme.has("modules.trails.checkin_type") &&
                theme.getString("modules.trails.checkin_type") == "badge") {
                val checkInManager = CheckInManager(context)
                // When badgeGroups is null, the trail's section is used as the only group; when
                // both are null, no badges are reset.
                val badgesGroupNames =
                    trailBundle.badgeGroups ?: if (trailBundle.section != null) arrayOf(trailBundle.section!!) else arrayOf()

                for (badgeGroupName in badgesGroupNames) {
                    // This badgeGroups is the fragment's inherited list, matched to the trail's
                    // group names by id.
                    val group = badgeGroups.first { it.id == badgeGroupName }
                    checkInManager.resetAllUserBadgesInBadgeGroup(group)
                }
            }

            updateActionButtons()
        }
        builder.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)

        builder.show()
    }

    private fun confirmDeleteTrailDownloads() {
        val context = this.context ?: return

        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setMessage(Localiser.stringForIdentifier("TrailInfoDeleteDownloadsMessage"))
        builder.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
        builder.setPositiveButton(Localiser.stringForIdentifier("TrailInfoDeleteDownloadsDelete")) { _, _ ->
            deleteTrailDownloads()
        }

        builder.show()
    }

    private fun deleteTrailDownloads() {
        val context = this.context ?: return

        val optionalDownloads = OptionalDownloads(context)

        // The dialog stays up until the deletion below finishes.
        val dialog = ProgressDialog.create(context, Localiser.stringForIdentifier("TrailInfoDeleteDownloadsProgress")!!)
        dialog.show()

        // Unmarking runs on Dispatchers.Default, away from the main thread. Afterwards the dialog
        // is closed and the menu and buttons are refreshed on Main, which makes the delete item
        // disappear and brings back the Download label.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            withContext(Dispatchers.Default) {
                optionalDownloads.unmarkTrailForDownload(trailBundle, true)
            }
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                activity?.invalidateOptionsMenu()
                updateActionButtons()
            }
        }
    }
}
