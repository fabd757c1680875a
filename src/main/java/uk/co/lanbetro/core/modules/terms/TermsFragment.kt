/*
 * Shows the terms page in a WebView through RichContentController, with an accept toggle and a
 * continue button, and stores acceptance as a boolean in private SharedPreferences.
 * isTermsAccepted reads that flag and is used both here and by TermsActivity. setupContentLayout
 * wires the controls and creates the controller, onResume then loads the page and records its
 * bundleId. A continue tap checks the toggle and validates the forms asynchronously. It then sends
 * the form values under that bundleId, and only after that does it store the flag and finish the
 * activity.
 */
package uk.co.lanbetro.core.modules.terms

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.core.ContentConfig
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.theme.Theme

class TermsFragment : BaseFragment() {

    private lateinit var webView: WebView
    /**
     * onResume and onPause use this without an isInitialized check, so they rely on
     * setupContentLayout having got past its early returns.
     */
    private lateinit var richContentController: RichContentController
    private val theme = Theme.getInstance()

    /**
     * Toggle state held only in this fragment instance; it starts false on each creation, and the
     * stored preference is written separately by markTermsAsAccepted.
     */
    private var accepted = false
    /**
     * Set in onResume from the loaded page and passed to sendFormValues; it stays null if the page
     * lookup failed.
     */
    private var bundleId: String? = null

    override fun getContentLayout(): Int = R.layout.activity_terms

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        val webView = contentView.findViewById<WebView>(R.id.webView) ?: return
        this.webView = webView

        // Once accepted, the toggle and continue button are never wired and their container is
        // hidden, so the page is only shown for reading.
        if (! isTermsAccepted(webView.context)) {

            // Configure checkbox button
            val btnToggle = contentView.findViewById<ImageButton>(R.id.btn_toggle_accept)
            btnToggle.setOnClickListener {
                // Each tap flips the state and swaps the icon: false becomes true and shows
                // terms_checked, and a second tap returns to unchecked.
                accepted = !accepted
                btnToggle.setImageResource(
                    if (accepted) R.drawable.terms_checked
                    else R.drawable.terms_unchecked
                )
            }

            // Configure checkbox label
            val txtLabel = contentView.findViewById<TextView>(R.id.txt_label)
            txtLabel.text = Localiser.stringForIdentifier("TermsCheckboxLabel")

            theme.applyToTextView(
                txtLabel,
                "general.ui_screen_body_text_font",
                "general.ui_screen_body_text_color"
            )

            // Configure continue button
            val btnContinue = contentView.findViewById<Button>(R.id.btn_continue)
            btnContinue.text = Localiser.stringForIdentifier("TermsButton")
            theme.themeButton(btnContinue, null)
            btnContinue.setOnClickListener {
                continueTapped()
            }
        } else  {
            // Hide UI elements as terms has been accepted
            val layout = contentView.findViewById<View>(R.id.lyt_terms)
            layout.visibility = View.GONE
        }

        // Load content via RichContentController
        richContentController = RichContentController(activity as Activity, webView, audioServiceBridge, null)

        setTitle(Localiser.stringForIdentifier("TermsTitle"))
    }

    override fun onResume() {
        super.onResume()
        richContentController.onResume()

        val context = this.context ?: return
        // The page id comes from the theme key; if no page bundle resolves, nothing is loaded and
        // bundleId keeps its previous value.
        val page = LanbeTroBundleManager.getBundle(
            context,
            theme.getString("modules.terms.page"),
            "PageBundles",
            "page",
            PageBundle::class.java
        ) ?: return

        bundleId = page.bundleId

        // Spacer appended below the page content
        val contentConfig = ContentConfig(postContent = "<div class='terms-spacer'></div>")
        richContentController.loadPage(page, contentConfig)
    }

    override fun onPause() {
        super.onPause()
        richContentController.onPause()
    }

    private fun continueTapped() {
        if (accepted) {
            // Validation reports through a callback; invalid forms show an alert and nothing is
            // sent or stored.
            richContentController.areAllFormsValid { areValid ->
                if (areValid) {
                    richContentController.sendFormValues(bundleId) {
                        // The flag is written only inside the completion callback of
                        // sendFormValues, so it is set after the values have been handed over.
                        markTermsAsAccepted()
                        // The fragment may be detached by the time the callback runs, so a null
                        // activity is skipped.
                        val activity = this.activity
                        if (activity != null) {
                            activity.finish()
                        }
                    }
                } else {
                    showInvalidFormsAlert()
                }
            }
        } else {
            // With the toggle unchecked, an instruction dialog is shown instead, and only when the
            // activity is present and not finishing.
            val activity = this.activity ?: return
            if (activity.isFinishing) {
                return
            }
            AlertDialog.Builder(activity)
                .setMessage(Localiser.stringForIdentifier("TermsButtonInstructions"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .show()
        }
    }


    private fun showInvalidFormsAlert() {
        val activity = this.activity ?: return
        if (activity.isFinishing) {
            return
        }

        AlertDialog.Builder(activity)
            .setMessage(Localiser.stringForIdentifier("ContentQuestionsIncomplete"))
            .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
            .show()
    }


    /**
     * Writes true with apply, so the write is asynchronous; if the context is null nothing is
     * stored, yet the caller still finishes the activity.
     */
    internal fun markTermsAsAccepted() {
        val context = this.context ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(PREF_TERMS_ACCEPTED, true)
            .apply()
    }

    companion object {
        private const val PREFS = "terms_prefs"
        private const val PREF_TERMS_ACCEPTED = "terms_accepted"

        // -----------------------
        // PUBLIC utility
        // -----------------------
        fun isTermsAccepted(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return prefs.getBoolean(PREF_TERMS_ACCEPTED, false)
        }
    }
}
