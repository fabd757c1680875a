/*
 * Shows a web page in a WebView, taking the address and an optional title from fragment arguments.
 * setupContentLayout binds the view, turns on JavaScript and clears the loaded flag. onResume then
 * loads the page only once. The reload menu item loads the same argument address again whenever it
 * is picked.
 */
package uk.co.lanbetro.core.modules.webpage

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment

class WebPageFragment : BaseFragment() {
    companion object {
        const val ARG_TITLE = "ARG_TITLE"
        const val ARG_URL = "ARG_URL"
    }

    private lateinit var webView: WebView
    /**
     * Cleared on each layout setup so the next onResume loads the page; later resumes keep the
     * current page instead of reloading it.
     */
    private var loaded = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        webView = contentView!!.findViewById(R.id.webview)
        loaded = false
        webView.settings.javaScriptEnabled = true

        getArgumentString(ARG_TITLE, null)?.also {
            setTitle(it)
        }

        setHasOptionsMenu(true)

    }

    override fun onResume() {
        super.onResume()

        if (!loaded) {
            reloadWebView()
            loaded = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_webpage, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_reload_webview) {
            reloadWebView()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Without an ARG_URL argument nothing is loaded and the WebView stays blank.
     */
    private fun reloadWebView() {
        getArgumentString(ARG_URL, null)?.also {
            webView.loadUrl(it)
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_webpage
    }
}
