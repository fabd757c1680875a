/*
 * Routes links tapped inside a rich-content WebView to the right handler and serves intercepted
 * resource requests. shouldOverrideUrlLoading first lets PageURLActionHandler claim the URL, then
 * tries audio-player, video, audio, internal image, PDF, web, phone, app and mail links in that
 * fixed order, returning false so the WebView loads anything unmatched itself. The public
 * pageBundle and trailBundle properties are set from outside and read later: pageBundle gates the
 * favourite update after each page load, and either one supplies the bundle id passed along with
 * app links. Resource loading and internal image viewing both go through a single
 * WebRequestHandler.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import java.io.File
import java.net.URI

import uk.co.lanbetro.core.audio.AudioPageHandler
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.UrlHandlerListener
import uk.co.lanbetro.core.utils.handleUrl

class RichContentWebViewClient(
    private val context: Context,
    private var activity: Activity?,
    private val audioPageHandler: AudioPageHandler,
    private val listener: RichContentControllerListener?
) : WebViewClient() {

    var pageBundle: PageBundle? = null
    var trailBundle: TrailBundle? = null

    private val requestHandler: WebRequestHandler = WebRequestHandler()

    /**
     * Matches by suffix only and case-sensitively, so "track.MP3" or "a.mp3?x=1" is not treated as
     * audio and falls through to the later checks.
     */
    private fun supportAudioFormat(url: String): Boolean {
        val formats = listOf(".m4a", ".aac", ".mp3", ".flac", ".ogg", ".wav")
        return formats.any { url.endsWith(it) }
    }

    private fun supportVideoFormat(url: String): Boolean {
        val formats = listOf(".mp4", ".3gp")
        return formats.any { url.endsWith(it) }
    }

    private fun supportedInternalImage(url: String): Boolean {
        val internalUrlPrefix = "file://" + StorageManager.getDir(context)!!.absolutePath
        if (!url.startsWith(internalUrlPrefix)) {
            return false
        }

        // Both case forms are listed because endsWith is case-sensitive; mixed case such as ".Jpg"
        // still does not match.
        val formats = listOf(".jpg", ".png", ".JPG", ".PNG", ".JPEG", ".jpeg", ".svg", ".SVG")
        return formats.any { url.endsWith(it) }
    }

    /**
     * Returning true means the link was handled here, and the WebView does not navigate; returning
     * false lets the WebView load the URL in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (view == null) return super.shouldOverrideUrlLoading(view, request)
        if (request == null) return super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)
        val url = request.url ?: return super.shouldOverrideUrlLoading(view, request)

        // PageURLActionHandler gets the first chance, ahead of every scheme and suffix check
        // below.
        if (PageURLActionHandler.handle(view, url.toString(), this.pageBundle)) {
            return true
        }

        if (url.scheme == "wt-audioplayer") {
            audioPageHandler.handle(url.toString(), activity)
            return true
        } else if (supportVideoFormat(url.toString())) {
            // If no activity accepts the intent, the exception is swallowed and control falls
            // through to return false, so the WebView tries to load the video itself.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(url, "video/*")
                context.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        } else if (supportAudioFormat(url.toString())) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(url, "audio/*")
                context.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        } else if (supportedInternalImage(url.toString())) {
            // Passes on whatever viewImage returns, so a false result lets the WebView open the
            // image in place.
            return requestHandler.viewImage(this.activity, url.toString())
        } else if (url.toString().endsWith(".pdf")) {
            viewPdf(url.toString())
            return true
        } else if ((url.scheme?.startsWith("http") == true) || url.toString().startsWith("www")) {
            val intent = Intent(Intent.ACTION_VIEW, url)
            context.startActivity(intent)
            return true
        } else if (url.scheme == "tel") {
            handlePhoneLink(url.toString())
            return true
        } else if (url.scheme == "wt") {
            handleAppLink(url.toString())
            return true
        } else if (url.scheme == "mailto") {
            handleMailLink(url.toString())
            return true
        }

        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (this.pageBundle == null) return

        if (view != null) {
            if (Theme.getInstance().getBoolean("modules.favourites.enabled")) {
                PageURLActionHandler.updateFavouriteStatus(view, this.pageBundle!!)
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request != null) {
            val interceptedResponse: WebResourceResponse? = requestHandler.shouldInterceptRequest(request)
            if (interceptedResponse != null)
                return interceptedResponse
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Remote PDFs open directly. Local ones need the listener to confirm the resource exists, and
     * with no listener set nothing happens.
     */
    private fun viewPdf(url: String) {
        val intent: Intent
        if (url.startsWith("http")) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
        } else {
            val controllerListener = this.listener ?: return
            if (controllerListener.isResourceAvailable(url)) {
                val filename = URI.create(url)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val file = File(filename.normalize())
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    val tmpIntent = Intent(Intent.ACTION_VIEW)
                    tmpIntent.setDataAndType(Uri.fromFile(File(filename.path)), "application/pdf")
                    // Older releases pass the raw file URI with an explicit PDF type through a
                    // chooser.
                    intent = Intent.createChooser(tmpIntent, "View PDF")
                }
            } else {
                controllerListener.resourceUnavailable("PDF")
                return
            }
        }
        // If no app can view the PDF, an alert is shown instead of letting the exception escape.
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(context).setTitle("View PDF")
                .setMessage("This document is a PDF and you don't appear to have a PDF viewing app installed. You can find PDF viewers from Google Play.")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null).show()
        }
    }

    private fun handlePhoneLink(url: String) {
        // ACTION_DIAL only fills in the number in the dialler; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    /**
     * Without an activity, wt links are silently ignored.
     */
    private fun handleAppLink(url: String) {
        if (this.activity == null) return

        // If the intent has a page id and asks to reuse the fragment, pass the page id
        // back out to the listener instead of opening a new screen
        val urlHandlerListener = object : UrlHandlerListener {
            // Returns true only when the intent carries a page id and reuse applies; in that case
            // the id goes to the listener instead of opening a new screen.
            override fun handleUrlOpenIntent(intent: Intent): Boolean {
                val pageId = intent.getStringExtra(
                    "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"
                ) ?: return false

                // With ignore_reuse_view only a forced reuse counts; otherwise either query does.
                val reuseFragment: Boolean = if (Theme.getInstance().getBoolean("modules.page.ignore_reuse_view")) {
                    intent.getBooleanExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_FORCE_REUSE_FRAGMENT", false)
                } else {
                    intent.getBooleanExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", false)
                            || intent.getBooleanExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_FORCE_REUSE_FRAGMENT", false)
                }
                if (reuseFragment) {
                    this@RichContentWebViewClient.listener?.loadPageBundleId(pageId)
                    return true
                }

                return false
            }
        }

        // Prefers the page's bundle id and falls back to the trail's; when both are null, null is
        // passed.
        val bundleId: String? = this.pageBundle?.bundleId ?: run { this.trailBundle?.bundleId }
        this.activity!!.handleUrl(true, url, urlHandlerListener, bundleId, null)
        // if action-* update button if needs to be showing
        if (url.startsWith("wt://action-")) {
            listener?.updateForWebContent(false)
        }
    }

    /**
     * cc is wrapped in an array only when present; otherwise a null extra is put. The
     * message/rfc822 type marks the content as an email message.
     */
    private fun handleMailLink(url: String) {
        val mt = MailTo.parse(url)
        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mt.to))
        i.putExtra(Intent.EXTRA_TEXT, mt.body)
        i.putExtra(Intent.EXTRA_SUBJECT, mt.subject)
        i.putExtra(Intent.EXTRA_CC, mt.cc?.let { arrayOf(it) })
        i.setType("message/rfc822")
        context.startActivity(i)
    }

}
