/*
 * Drives one WebView that shows either a page bundle or raw HTML, keeping its timers, rendering
 * and audio monitoring in step with the host's lifecycle. loadPage and loadHTML decide whether the
 * page has audio, resume the view and hand the content to WebUtil, keeping the returned HTML for
 * the next load. Form queries and location checks run JavaScript in the loaded page, so they
 * depend on content already being loaded. Bundles are pushed into the shared
 * RichContentWebViewClient so link handling knows the current page and trail.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.location.Location
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import uk.co.lanbetro.core.ContentConfig
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.audio.AudioPageHandler
import uk.co.lanbetro.core.audio.AudioServiceBridge
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

class RichContentController(
    val activity: Activity?,
    val webView: WebView,
    val audioServiceBridge: AudioServiceBridge,
    val listener: RichContentControllerListener?
) {
    /**
     * Starts true so the first onResume really resumes; onResume and onPause act only on a change
     * of state, so a repeated call does nothing.
     */
    private var paused = true
    /**
     * Whether audioPageHandler should monitor changes while the view is resumed.
     */
    private var hasAudio = false
    private var pageBundle: PageBundle? = null
    private val audioPageHandler: AudioPageHandler = AudioPageHandler(
        webView,
        audioServiceBridge,
    )

    private val webViewClient = RichContentWebViewClient(
        context = webView.context,
        activity = activity,
        audioPageHandler = audioPageHandler,
        listener = listener,
    )

    internal val context = webView.context
    /**
     * HTML returned by the last load, passed back to WebUtil as previousContent; cleared when the
     * user's theme preferences change.
     */
    private var previousHtml: String? = null

    /**
     * Theme preferences seen at the last load. They are null before the first load, so the first
     * check always reports a change, because the stored 0 differs from null.
     */
    private var foregroundColor: Int? = null
    private var backgroundColor: Int? = null
    private var fontSize: String? = null

    init {
        paused = true
    }

    // Pause timers and webview so this view does not use resources
    // Retains content once visible again
    fun onResume() {
        if (paused) {
            webView.resumeTimers()
            webView.onResume()
            if (hasAudio) {
                audioPageHandler.startMonitoringChanges()
            }

            paused = false
        }
    }

    fun onPause() {
        if (!paused) {
            webView.pauseTimers()
            webView.onPause()
            if (hasAudio) {
                audioPageHandler.stopMonitoringChanges()
            }

            paused = true
        }
    }

    fun setRelatedTrail(trail: TrailBundle) {
        webViewClient.trailBundle = trail
    }

    fun loadPage(pageBundle: PageBundle, contentConfig: ContentConfig? = null) {
        this.pageBundle = pageBundle

        val pageHasAudio = pageBundle.getContentItems().any { it.type == ContentType.AUDIO }
        // Monitoring must be stopped before hasAudio is overwritten, because once hasAudio is
        // false onPause would skip stopping it.
        if (!paused && hasAudio && !pageHasAudio) {
            audioPageHandler.stopMonitoringChanges()
        }
        hasAudio = pageHasAudio
        onResume()

        webViewClient.pageBundle = pageBundle
        if (isUserThemePrefsChanged()) {
            previousHtml = null
        }
        cacheUserThemePrefs()
        previousHtml = WebUtil.loadPageBundle(
            context = context,
            webView = webView,
            webViewClient = webViewClient,
            webChromeClient = WebChromeClient(),
            bundle = pageBundle,
            previousContent = previousHtml,
            contentConfig = contentConfig,
        )
    }

    fun loadHTML(
        html: String,
        additionalIncludes: List<String> = emptyList(),
        baseUrl: String? = null,
        contentConfig: ContentConfig? = null,
    ) {
        // Assume the page has audio
        hasAudio = true

        onResume()

        // Without a baseUrl, relative links resolve against the app's webview_extras asset folder;
        // app JSON and preference CSS settings are switched off for raw HTML.
        previousHtml = WebUtil.loadHtml(
            contentHtml = html,
            context = context,
            webView = webView,
            webViewClient = webViewClient,
            webChromeClient = WebChromeClient(),
            previousContent = previousHtml,
            baseUrl = baseUrl ?: "file:///android_asset/webview_extras/",
            bundleId = null,
            section = null,
            useAppJsonAndPrefsCssSettings = false,
            additionalIncludes = additionalIncludes,
            contentConfig = contentConfig,
        )
    }

    fun showHideLocationContent(location: Location) {
        val pageBundle = pageBundle ?: return
        if (!pageBundle.isPlace) return

        val distance = pageBundle.getDistanceFrom(location)
        // Example: with a triggerRadius of 50, a distance of 30 shows the content and 80 hides it,
        // unless the theme flag forces it to always show.
        if (distance <= pageBundle.triggerRadius || Theme.getInstance()
                .getBoolean("modules.page.always_show_location_specific_content")
        ) {
            webView.evaluateJavascript("showLocationContent()", null)
        } else {
            webView.evaluateJavascript("hideLocationContent()", null)
        }
    }

    fun areAllFormsValid(callback: (valid: Boolean) -> Unit) {
        // With UI elements disabled, the page is reported valid without running any script.
        if (!Theme.getInstance().getBoolean("modules.page.allow_ui_elements")) {
            callback(true)
            return
        }

        // evaluateJavascript delivers a JSON-encoded result, so only a JavaScript true arrives as
        // "true"; null, false or anything else counts as invalid.
        webView.evaluateJavascript("arePageFormsValid()") { value ->
            callback(value == "true")
        }
    }

    fun valueOfAllForms(callback: (Map<String, String>) -> Unit) {
        if (!Theme.getInstance().getBoolean("modules.page.allow_ui_elements")) {
            callback(emptyMap())
            return
        }

        webView.evaluateJavascript("getPageFormValues()") { result ->
            val gson = Gson()
            val type = object : TypeToken<Map<String, String>>() {}.type

            // Any parse failure gives the callback an empty map instead of throwing.
            try {
                val map: Map<String, String> = gson.fromJson(result, type)
                callback(map)
            } catch (e: Exception) {
                callback(emptyMap())
            }
        }
    }

    fun sendFormValues(bundleId: String?, callback: (success: Boolean) -> Unit) {
        valueOfAllForms { values ->
            if (values.isNotEmpty()) {
                val event = AnalyticsEvent("PageQuestion", bundleId, values)
                AnalyticsManager.event(event)

                // Update in-app form values store
                context?.let { FormDatabase.update(it, values) }
            }

            callback(true)
        }
    }

    /**
     * Reads the same three preferences, with the same defaults, as isUserThemePrefsChanged; the
     * two must match for the change check to hold.
     */
    private fun cacheUserThemePrefs() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        foregroundColor = prefs.getInt(context.getString(R.string.pref_font_colour), 0)
        backgroundColor = prefs.getInt(context.getString(R.string.pref_background_colour), 0)
        fontSize = prefs.getString(context.getString(R.string.pref_font_size), "")
    }

    private fun isUserThemePrefsChanged(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val f = prefs.getInt(context.getString(R.string.pref_font_colour), 0)
        val b = prefs.getInt(context.getString(R.string.pref_background_colour), 0)
        val s = prefs.getString(context.getString(R.string.pref_font_size), "")

        return f != foregroundColor || b != backgroundColor || s != fontSize
    }
}
