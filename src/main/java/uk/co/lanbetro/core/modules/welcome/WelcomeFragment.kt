/*
 * Post-update welcome screen. It fetches a page bundle named by the theme and renders it into a
 * WebView with default clients. It also fills in and styles a themed button. Tapping the button
 * opens the content theme selector when that module is enabled in the theme. Otherwise it restarts
 * the main screen in a fresh task. The activity title is set again from the theme on every resume.
 */
package uk.co.lanbetro.core.modules.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity
import uk.co.lanbetro.core.theme.Theme

class WelcomeFragment : BaseFragment() {
    private val theme = Theme.getInstance()

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Both the context and the host activity must be present; otherwise no page is loaded, no
        // button is set up, and the view stays as inflated.
        val ctx = context ?: return

        if (activity == null) {
            return
        }

        contentView?.let { view ->
            val webView = view.findViewById<WebView>(R.id.webView)

            // Looks up the page named by the theme key inside the PageBundles group and casts the
            // result to PageBundle.
            val bundle = LanbeTroBundleManager.getBundle(
                ctx,
                theme.getString("modules.post_update_welcome.page"),
                "PageBundles",
                "page",
                PageBundle::class.java
            ) as PageBundle
            WebUtil.loadPageBundle(
                context = ctx,
                webView = webView,
                webViewClient = WebViewClient(),
                webChromeClient = WebChromeClient(),
                bundle = bundle
            )

            view.findViewById<Button>(R.id.btnGo).apply {
                text = theme.getString("modules.post_update_welcome.button_title")
                theme.themeButton(this, null)
                setOnClickListener {
                    goTapped()
                }
            }
        }
    }

    private fun goTapped() {
        val ctx = context ?: return

        val intent = if (theme.getBoolean("modules.content_theme.enabled")) {
            Intent(ctx, ContentThemeSelectorActivity::class.java)
        } else {
            Intent(ctx, MainActivity::class.java).also {
                // CLEAR_TASK together with NEW_TASK drops every activity in the current task, this
                // one included, so back does not return to the welcome screen.
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        activity!!.title = Theme.getInstance().getString("modules.post_update_welcome.title")
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_welcome
    }
}
