/*
 * Intercepts link navigation in a WebView and sends each URL to an outside handler instead of
 * loading it in place. Both shouldOverrideUrlLoading overloads reduce their input to a URL string
 * for the private handleUrl. That method tries a media player first, then the browser, then "wt:"
 * links, then the mail client. Returning true means the link was handled, and false lets the
 * WebView load it itself.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import uk.co.lanbetro.core.utils.handleUrl

class PageWebViewClient(
    context: Context,
    private val activity: Activity,
    private val webView: WebView?,
) : WebViewClient() {
    /**
     * Intents are started from the application context rather than the activity, so each launch
     * below adds FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
     */
    private val context = context.applicationContext
    var relatedBundleId: String? = null

    private fun supportAudioFormat(url: String): Boolean {
        return listOf("m4a", "aac", "mp3", "flac", "ogg", "wav").any { url.endsWith(".$it") }
    }

    private fun supportVideoFormat(url: String): Boolean {
        return listOf("mp4", "m4a", "3gp", "aac").any { url.endsWith(".$it") }
    }

    private fun showMedia(url: String, mimeType: String): Boolean {
        // Any launch failure, such as no app being installed for the MIME type, returns false so
        // handleUrl can fall through to the next handler.
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(url), mimeType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun showUrlInBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun showMailClient(url: String) {
        val mailTo = MailTo.parse(url)
        val email = Intent(Intent.ACTION_SEND)
        email.putExtra(Intent.EXTRA_EMAIL, listOf(mailTo.to).toTypedArray())
        email.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        email.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        email.putExtra(Intent.EXTRA_CC, mailTo.cc?.let { arrayOf(it) })
        email.type = "message/rfc822"
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(email)
    }

    private fun handleUrl(url: String): Boolean {
        if (supportVideoFormat(url)) {
            if (showMedia(url, "video/*")) {
                return true
            }
        }

        if (supportAudioFormat(url)) {
            if (showMedia(url, "audio/*")) {
                return true
            }
        }

        // The prefix test covers both http and https; a bare "www" link has no scheme but is still
        // sent to the browser.
        if (url.startsWith("http") || url.startsWith("www")) {
            showUrlInBrowser(url)
            return true
        } else if (url.startsWith("wt:")) {
            // Its six arguments make this resolve to the imported top-level handleUrl, not a
            // recursive call to this method; relatedBundleId is passed as it is at that moment.
            handleUrl(
                activity,
                false,
                url,
                null,
                relatedBundleId,
                this.webView
            )
            return true
        } else if (url.startsWith("mailto:")) {
            showMailClient(url)
            return true
        } else {
            return false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (null == url) return false
        return handleUrl(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        return handleUrl(url.toString())
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }
}
