/*
 * Builds a complete HTML page for a WebView from a content bundle or from raw HTML, and loads it.
 * loadPageBundle finds the bundle's HTML, first from its template and then from a standalone
 * index.html. It normalises the body tags and gathers extra stylesheet names, then hands off to
 * loadHtml. loadHtml configures the WebView and lists script and style assets according to Theme
 * flags. It adds CSS built from user preferences, injects any per-bundle theme template and
 * expands shortcodes. It then loads the page unless it matches the previously loaded HTML, and
 * returns that HTML for the caller to pass back next time.
 */
package uk.co.lanbetro.core

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import uk.co.lanbetro.core.activities.classes.GenericFileLoader
import uk.co.lanbetro.core.cms.HtmlShortcodeGenerator
import uk.co.lanbetro.core.cms.HtmlTemplate
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.richcontent.HtmlIncluder
import uk.co.lanbetro.core.modules.richcontent.HtmlInjector
import uk.co.lanbetro.core.theme.Theme

object WebUtil {

    private const val WEBVIEW_EXTRAS = "webview_extras/"

    private fun addScriptTags(js: String) = "" +
            "<script type='text/javascript'>\n" +
            "$js\n" +
            "</script>\n"

    private fun addStyleTags(css: String) = "" +
            "<style type='text/css'>\n" +
            "${css.replace("url('", "url('file:///android_asset/" + WEBVIEW_EXTRAS)}\n" +
            "</style>\n"

    /**
     * Passes null previousContent and contentConfig, so the identical-content check in loadHtml
     * never applies and the page is always loaded.
     */
    fun loadPageBundle(
        context: Context, webView: WebView, webViewClient: WebViewClient?,
        webChromeClient: WebChromeClient?, bundle: PageBundle
    ): String? {
        return loadPageBundle(context, webView, webViewClient, webChromeClient, bundle, null, null)
    }

    private fun configureWebView(
        webView: WebView, webViewClient: WebViewClient?,
        webChromeClient: WebChromeClient?
    ) {
        with(webView.settings) {
            allowFileAccess = true
            loadsImagesAutomatically = true
            setSupportZoom(false)
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        webViewClient?.let { webView.webViewClient = it }
        webChromeClient?.let { webView.webChromeClient = it }
    }

    /**
     * Returns the final HTML that was loaded, or previousContent when nothing changed, or null
     * when the bundle yields no HTML at all.
     */
    fun loadPageBundle(
        context: Context, webView: WebView, webViewClient: WebViewClient?,
        webChromeClient: WebChromeClient?, bundle: PageBundle,
        previousContent: String?, contentConfig: ContentConfig?
    ): String? {
        val htmlIncluder = HtmlIncluder(context)
        val nt = HtmlTemplate(context, bundle)
        val path = bundle.pathToBundleContent
        // Is this a template bundle? If so use it.
        var templateReplaced = true
        // The includer returns a pair of expanded HTML and a flag. A true flag sets
        // templateReplaced to false, which later withholds previousContent so the page is always
        // reloaded.
        var contentHtml = nt.htmlForTemplate()?.let {
            val result = htmlIncluder.expand(it, bundle)
            templateReplaced = !result.second
            result.first
        }
        // try legacy standalone bundle
        if (contentHtml == null) {
            // Reached only when the template gives no HTML. The bundle directory's index.html is
            // loaded and expanded the same way, and the flag can only clear templateReplaced,
            // never set it.
            contentHtml = GenericFileLoader.load(path.absolutePath, "index.html")
            htmlIncluder.expand(
                contentHtml,
                bundle
            ).let { contentHtml = it.first; if (it.second) templateReplaced = false }
        }
        // Both null and "" end here without touching the WebView.
        if (TextUtils.isEmpty(contentHtml))
            return null
        else {
            // 19 is the length of "<html><head></head>" (6 + 6 + 7), so only that exact prefix is
            // cut, leaving the body content.
            if (contentHtml?.startsWith("<html><head></head>") == true)
                contentHtml = contentHtml?.substring(19)
            // Wrapping means loadHtml sees a leading "<body>" and adds no body tags of its own.
            // For example, "<p>Hi</p>" becomes "<body><p>Hi</p></body></html>".
            if (contentHtml?.startsWith("<body>") != true)
                contentHtml = "<body>" + contentHtml + "</body></html>"
        }
        // The base URL is the bundle directory, so relative links in the content resolve there.
        // Badge groups starting with "_css_" become stylesheet names, for example "_css_dark"
        // becomes "dark.css", and the template's CSS name is appended last. All of these end in
        // ".css", so loadHtml routes them to the style list.
        return loadHtml(
            contentHtml!!, context, webView, webViewClient, webChromeClient,
            if (templateReplaced) previousContent else null,
            "file://${path.absolutePath}/",
            bundle.bundleId, bundle.section,
            true, (bundle.badgeGroups?.filter { it.startsWith("_css_") }?.map{it.drop(5) + ".css"} ?: ArrayList<String>()).toMutableList().apply { nt.cssName()?.let { add(it + ".css") }},
            contentConfig
        )
    }

    /**
     * Builds the page around contentHtml, expands it, and returns the assembled HTML, or
     * previousContent when that is identical.
     */
    fun loadHtml(
        contentHtml: String, context: Context, webView: WebView,
        webViewClient: WebViewClient?, webChromeClient: WebChromeClient?,
        previousContent: String?, baseUrl: String?, bundleId: String?,
        section: String?, useAppJsonAndPrefsCssSettings: Boolean = true,
        additionalIncludes: List<String> = emptyList(),
        contentConfig: ContentConfig? = null
    ): String {

        // Configure WebView appropriately.
        configureWebView(webView, webViewClient, webChromeClient)
        // In "once" mode this call records the play in preferences even if the page ends up not
        // being reloaded because it is unchanged.
        val nxAudioLaunch = if (bundleId != null && audioAutoPlayAllowed(context, bundleId))
            "var audioAutoPlay = true;" else "var audioAutoPlay = false;"
        val t = Theme.getInstance()
        // Script tags run in list order: swipe, then jQuery, then caller extras, then init.js,
        // then the optional module scripts. Module scripts therefore always come after jQuery and
        // init.js.
        val jsIncludes = ArrayList<String>().apply {
            add("swipe/swipe.min.js")
        }
        val cssIncludes = ArrayList<String>().apply {
            add("swipe/style.css")
        }
        jsIncludes.add("jquery/jquery-1.12.4.min.js")
        // Extras ending in neither ".js" nor ".css" are dropped silently.
        additionalIncludes.forEach { extra -> if (extra.endsWith(".js")) jsIncludes.add(extra) else if (extra.endsWith(".css")) cssIncludes.add(extra) }
        jsIncludes.add("lanbetro/init.js")
        if (t.getBoolean("modules.page.nxaudioplayer"))
            jsIncludes.add("lanbetro/nxaudio.js")
        if (t.has("modules.wordpress"))
            jsIncludes.add("lanbetro/wordpress.js")
        if (t.getBoolean("modules.page.allow_ui_elements"))
            jsIncludes.add("lanbetro/forms.js")
        cssIncludes.add("base.css")
        cssIncludes.add("mobile.css")
        // Empty when useAppJsonAndPrefsCssSettings is false, so no preference-driven styling
        // reaches the head.
        val userSettingsCSS =
            context.takeIf { useAppJsonAndPrefsCssSettings }
                ?.let { getUserSettingsCSS(context, section) }
                ?: ""
        val jsDeclaration = jsIncludes.map { "<script type='text/javascript' src='file:///android_asset/${WEBVIEW_EXTRAS}${it}'></script>" }.joinToString("\n")
        val cssDeclaration = cssIncludes.map { "<link rel='stylesheet' type='text/css' href='file:///android_asset/${WEBVIEW_EXTRAS}${it}' />" }.joinToString("\n")
        // Content coming from loadPageBundle already starts with "<body>", so both tags are
        // omitted and the wrapper's own closing tags are used instead.
        val bodyOpenTag = if (contentHtml.startsWith("<body>")) "" else "<body>"
        val bodyCloseTag = if (contentHtml.startsWith("<body>")) "" else "</body>"
        // When the theme flag is set, this declares collapsibleShowOnlyOne after the content, for
        // page scripts to read.
        val templateCollarCollapseBlock =
                if (t.getBoolean("modules.page.collapsible_show_only_one"))
                "<script>\nvar collapsibleShowOnlyOne = true;\n</script>"
            else ""
        var html = """
            <html>
            <head>
            <script>$nxAudioLaunch</script>
            $jsDeclaration
            $cssDeclaration
            $userSettingsCSS
            </head>
            $bodyOpenTag
            ${contentConfig?.preContent ?: ""}
            $contentHtml
            ${contentConfig?.postContent ?: ""}
            $templateCollarCollapseBlock
            $bodyCloseTag
            </html>
            """.trimIndent()

        // A theme entry keyed by bundle id, for example "modules.page.templates.intro", supplies a
        // ".position" and a ".file". These are handed to HtmlInjector to merge that file into the
        // assembled page.
        bundleId?.let { bid ->
            val templateKey = "modules.page.templates.%s".format(bid)
            if (Theme.getInstance().has(templateKey)) {
                val pos = Theme.getInstance().getString("%s.position".format(templateKey))
                val template = Theme.getInstance().getString("%s.file".format(templateKey))
                html = HtmlInjector.inject(context, template, pos, html)
            }

        }

        // Shortcodes are expanded after injection, so an injected template is expanded too.
        html = HtmlShortcodeGenerator(context).expandShortcodes(html)

        // If the content being loaded is identical to the content previously
        // loaded, don't bother reloading it.
        if (previousContent != null && html == previousContent)
            // The comparison uses the fully assembled HTML, so a change in theme or user CSS
            // settings still forces a reload.
            return previousContent

        // Without a bundle path, relative URLs resolve against the asset extras folder.
        webView.loadDataWithBaseURL(
            if (baseUrl == null) "file:///android_asset/${WEBVIEW_EXTRAS}" else baseUrl,
            html, "text/html", "UTF-8", null
        )
        return html
    }

    /**
     * Mode "always" allows autoplay and "never" blocks it. A missing setting or any other value
     * also returns false. With "once", the first call per bundleId returns true and stores a flag,
     * and every later call returns false.
     */
    private fun audioAutoPlayAllowed(context: Context, bundleId: String): Boolean {
        val t = Theme.getInstance()
        if (!t.has("modules.page.audio_autoplay"))
            return false
        val pageAutoPlaySetting = t.getString("modules.page.audio_autoplay")
        if (pageAutoPlaySetting == "never") return false
        if (pageAutoPlaySetting == "always") return true
        if (pageAutoPlaySetting != "once")
            return false
        val key = "audioautoplay_%s".format(bundleId)
        // This is a private preferences file separate from the default one. For example, bundle
        // "intro" uses the key "audioautoplay_intro".
        val prefs = context.getSharedPreferences("audioautoplay", Context.MODE_PRIVATE)
        return if (prefs.getBoolean(key, false)) false else {
            prefs.edit().putBoolean(key, true).apply()
            true
        }
    }

    /**
     * Returns "" when context is null, and otherwise the generated style block that goes into the
     * page head.
     */
    private fun getUserSettingsCSS(context: Context?, sectionId: String?): String {
        context?.let {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context) ?: return ""
            val theme = Theme.getInstance()
            // The stored value is a localised label, not a number. It is matched against the same
            // localised labels when the pixel size is chosen below.
            val fontSize = preferences.getString(
                Localiser.stringForIdentifier("pref_font_size"),
                Localiser.stringForIdentifier("font_size_medium")
            )
            // Body and all four heading colours read the same "pref_font_colour" key. A
            // user-chosen colour therefore overrides every one of them, and only when it is unset
            // do the per-element theme colours apply.
            val fontColour = preferences.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_body_color")
            )
            val bodyFontName = theme.getFontName(context, "modules.page.html_body_font")
            val fontColour1 = preferences.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading1_color")
            )
            val heading1FontName = theme.getFontName(context, "modules.page.html_heading1_font")
            val fontColour2 = preferences.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading2_color")
            )
            val heading2FontName = theme.getFontName(context, "modules.page.html_heading2_font")
            val fontColour3 = preferences.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading3_color")
            )
            val heading3FontName = theme.getFontName(context, "modules.page.html_heading3_font")
            val fontColour4 = preferences.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading4_color")
            )
            val heading4FontName = theme.getFontName(context, "modules.page.html_heading4_font")
            val backgroundColour = preferences.getInt(
                Localiser.stringForIdentifier("pref_background_colour"),
                theme.getColor(sectionId, "modules.page.html_background_color")
            )
            // Selected and unselected page-indicator colours style the gallery nav dots below.
            val backgroundColour1 =
                theme.getColor(sectionId, "general.ui_page_indicator_selected")
            val backgroundColour2 =
                theme.getColor(sectionId, "general.ui_page_indicator_unselected")
            val sliderCaptionFontName = theme.getFontName(context, "modules.page.html_slider_caption_font")
            val collapseHeaderBackgroundColour =
                theme.getColor(sectionId, "modules.page.html_collapse_header_background_color")
            val collapseHeaderColour =
                theme.getColor(sectionId, "modules.page.html_collapse_header_color")
            // Unlike the other fonts, this is read as a raw theme string rather than through
            // getFontName.
            val collapseHeaderFontName = theme.getString("modules.page.html_collapse_header_font")
            val collapseContentBackgroundColour =
                theme.getColor(sectionId, "modules.page.html_collapse_content_background_color")
            val fontSizePx: Int
            // Small gives 14, medium 16 and large 20. Any other label, including null, falls
            // through to 24.
            fontSizePx = when (fontSize) {
                Localiser.stringForIdentifier("font_size_small") -> 14
                Localiser.stringForIdentifier("font_size_medium") -> 16
                Localiser.stringForIdentifier("font_size_large") -> 20
                else -> 24
            }
            val h = HtmlStyle()
            h.addSelector(
                HtmlStyle.Style("body").setFontSize(fontSizePx)
                    .setBackgroundColor(backgroundColour)
                    .setTextColor(fontColour).setFontFamily(bodyFontName)
            )
            h.addSelector(
                HtmlStyle.Style("h1").setTextColor(fontColour1)
                    .setFontFamily(heading1FontName)
            )
            h.addSelector(
                HtmlStyle.Style("h2").setTextColor(fontColour2)
                    .setFontFamily(heading2FontName)
            )
            h.addSelector(
                HtmlStyle.Style("h3").setTextColor(fontColour3)
                    .setFontFamily(heading3FontName)
            )
            h.addSelector(
                HtmlStyle.Style("h4").setTextColor(fontColour4)
                    .setFontFamily(heading4FontName)
            )
            h.addSelector(
                HtmlStyle.Style(".collapsible .content").setBackgroundColor(
                    collapseContentBackgroundColour
                )
            )
            h.addSelector(
                HtmlStyle.Style("div.collapsible-header")
                    .setBackgroundColor(
                        collapseHeaderBackgroundColour
                    ).setTextColor(collapseHeaderColour)
                    .setFontFamily(collapseHeaderFontName)
            )
            h.addSelector(HtmlStyle.Style("nav em").setBackgroundColor(backgroundColour2))
            h.addSelector(HtmlStyle.Style("nav em.gallery-nav-paging-on").setBackgroundColor(backgroundColour1))
            h.addSelector(HtmlStyle.Style("cite.caption").setFontFamily(sliderCaptionFontName))
            // One selector is emitted for each addSelector call above, in that order.
            return h.generate(true)
        }
        return ""
    }

}
