/*
 * Shows the completion page for one trail, with a share button. setupContentLayout reads a trail
 * id from TRAIL_ARG and looks up the trail. It finds its page with pageForCompletedTrail, loads
 * the page into a RichContentController and themes the share button. If any lookup fails, setup
 * returns before the controller exists, so the lifecycle methods guard with isInitialized. The
 * companion's showAutomaticallyForLastCompletedTrail picks a completed trail whose screen has not
 * yet been shown. It records that trail in SharedPreferences, then calls show. show starts
 * CompletedTrailActivity with the trail's bundle id under TRAIL_ARG.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.Bundles
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class CompletedTrailFragment : BaseFragment() {

    private lateinit var richContentController: RichContentController
    /**
     * Taken from the page metadata key share_text; when it is null, tapping share does nothing.
     */
    private var shareText: String? = null

    override fun getContentLayout(): Int = R.layout.activity_completed_trail

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        if (contentView == null) { return }
        val context = this.context ?: return

        // A missing id, trail or page each return early, leaving the screen empty and the
        // controller uninitialised.
        val trailId = getArgumentString(
            TRAIL_ARG,
            null
        )
        if (trailId == null) { return }

        val trails = Bundles(context)
        val trail = trails.trail(trailId)
        if (trail == null) { return }

        val page = pageForCompletedTrail(context, trail)
        if (page == null) { return }

        val theme = Theme.getInstance()

        setTitle(page.title)
        shareText = page.metadata.string("share_text")

        // Configure web view content
        val webView = contentView.findViewById<WebView>(R.id.webview)
        richContentController = RichContentController(activity as Activity, webView, audioServiceBridge, null)

        // Theme share button.
        val button = contentView.findViewById<Button>(R.id.btn_share)
        theme.themeButton(button, null)
        val primaryColor = trail.primaryColor
        val secondaryColor = trail.secondaryColor
        // Trail colours replace the default button theming only when the theme flag is on and both
        // colours are non-null.
        if (theme.getBoolean("modules.trails.use_trail_color_completed_screen")
            && primaryColor != null && secondaryColor != null) {

            theme.themeButton(
                button,
                ColorUtils.parseColor(primaryColor),
                ColorUtils.parseColor(secondaryColor)
            )
        }
        button.text = Localiser.stringForIdentifier("CompletedTrailShareButton")
        button.setOnClickListener {
            showShareSheet()
        }

        richContentController.loadPage(page, null)
    }

    /**
     * The controller is paused before super.onPause and resumed after super.onResume.
     */
    override fun onPause() {
        if (::richContentController.isInitialized) {
            richContentController.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::richContentController.isInitialized) {
            richContentController.onResume()
        }
    }

    private fun showShareSheet() {
        val text = shareText ?: return

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)

        // The chooser title reuses the share button's label.
        val chooser = Intent.createChooser(
            sendIntent,
            Localiser.stringForIdentifier("CompletedTrailShareButton")
        )
        startActivity(chooser)
    }


    companion object {

        private const val PREFS = "CompletedTrailFragmentPrefs"
        private const val SHOWN_COMPLETED_TRAIL_SCREENS_KEY = "shownCompletedTrailScreensKey"
        const val TRAIL_ARG = "TRAIL_ARG"

        fun pageForCompletedTrail(context: Context, trail: TrailBundle): PageBundle? {

            // Only the first badge group with the _trailcompleted_ prefix is used; any later
            // matches are ignored.
            val completedBadgeGroup = trail.badgeGroups.firstOrNull { it.startsWith("_trailcompleted_") }
            if (completedBadgeGroup == null) {
                return null
            }

            val database = BundleDatabase.getInstance() ?: return null
            val completedDbBundles = database.queryAllBundles("page", listOf(completedBadgeGroup))
            if (completedDbBundles == null) {
                return null
            }

            // Returns the first database result that Bundles can resolve to a page; ids that don't
            // resolve are skipped.
            for (dbBundle in completedDbBundles) {
                val pageBundle = Bundles(context).page(dbBundle.id)
                if (pageBundle != null) {
                    return pageBundle
                }
            }

            return null
        }

        /**
         * True exactly when pageForCompletedTrail finds a page.
         */
        fun canBeShown(context: Context, trail: TrailBundle) : Boolean {
            return pageForCompletedTrail(context, trail) != null
        }

        /**
         * Returns true only when it launched a screen; the theme flag turns the whole feature off.
         */
        fun showAutomaticallyForLastCompletedTrail(activity: Activity): Boolean {

            val shouldShowTrailCompleteScreen = Theme.getInstance().getBoolean("modules.trails.show_trail_completed_automatically")
            if (! shouldShowTrailCompleteScreen) {
                return false
            }

            val trailCompletionManager = TrailCompletionManager(activity)
            val prefs: SharedPreferences =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            val shownTrailBundleIds: MutableSet<String> =
                prefs.getStringSet(SHOWN_COMPLETED_TRAIL_SCREENS_KEY, null)?.toMutableSet() ?: LinkedHashSet()
            // Takes the first completed trail in list order that is not yet recorded. For example,
            // completed [A, B] with {A} recorded picks B, and the set becomes {A, B}.
            val completedTrail = trailCompletionManager.completedTrails().find { completedTrail ->
                completedTrail.bundleId !in shownTrailBundleIds
            }

            if (completedTrail != null) {
                shownTrailBundleIds.add(completedTrail.bundleId)
                // Recording happens before the launch, so each trail is shown automatically at
                // most once.
                prefs.edit().putStringSet(SHOWN_COMPLETED_TRAIL_SCREENS_KEY, shownTrailBundleIds).apply()
                show(completedTrail, activity)

                return true
            } else {
                return false
            }
        }

        fun show(trail: TrailBundle, activity: Activity) {
            val intent = Intent(activity, CompletedTrailActivity::class.java)
            intent.putExtra(TRAIL_ARG, trail.bundleId)
            activity.startActivity(intent)
        }
    }
}
