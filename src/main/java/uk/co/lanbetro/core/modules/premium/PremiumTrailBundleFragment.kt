/*
 * Shows a premium bundle, looked up by the in-app id passed in the arguments, with a themed buy
 * button that carries its localised price. The bundle's page is loaded into a web view through a
 * RichContentController. The page is reloaded on each resume, and the controller is paused and
 * resumed together with the fragment. Tapping buy starts the purchase. On success, a dialog is
 * shown whose OK button finishes the activity; on failure, a localised error dialog is shown when
 * one applies.
 */
package uk.co.lanbetro.core.modules.premium

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.PremiumContentBundle
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.PremiumContentPurchase
import uk.co.lanbetro.core.model.PurchaseHelper
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.theme.Theme

class PremiumTrailBundleFragment : BaseFragment() {
    companion object {
        /**
         * Argument key whose value is the in-app id used to find the bundle in
         * PremiumContentManager.
         */
        const val ARG_INAPP_BUNDLE_ID = "INAPP_BUNDLE_ID"
    }

    private lateinit var webView: WebView
    /**
     * Assigned only when setupContentLayout gets past its three early returns; onResume and
     * onPause use it afterwards.
     */
    private lateinit var richContentController: RichContentController
    private val theme = Theme.getInstance()
    private var premiumBundle: PremiumContentBundle? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Any missing piece (web view, argument or matching bundle) ends setup early, before the
        // button, title and controller are set up.
        webView = contentView?.findViewById(R.id.webView) ?: return
        val inappId = getArgumentString(ARG_INAPP_BUNDLE_ID, null) ?: return
        premiumBundle = PremiumContentManager.premiumBundleWithInAppId(inappId) ?: return

        // contentView is non-null here, because the web view lookup above would have returned
        // otherwise.
        val btnBuy: Button = contentView!!.findViewById(R.id.btn_buy)

        richContentController = RichContentController(activity, webView, audioServiceBridge, null)

        // Theme button
        theme.themeButton(btnBuy, null)
        // The localised template receives the bundle's locale price, or an empty string when there
        // is none. The !! throws if the "PurchaseBundle" identifier yields null.
        val buyString = String.format(
            Localiser.stringForIdentifier("PurchaseBundle")!!,
            premiumBundle?.localePrice ?: "")
        btnBuy.text = buyString
        btnBuy.setOnClickListener { purchaseBundle() }

        setTitle(premiumBundle?.title)

        // The divider is optional in the layout; it is only coloured when present.
        contentView.findViewById<View>(R.id.divider)?.apply {
            theme.applyColorToView("general.ui_table_separator_color", this)
        }
    }

    override fun onResume() {
        super.onResume()
        richContentController.onResume()

        // The page bundle is fetched by the premium bundle's pageBundleId from "PageBundles". If
        // the result is not a PageBundle, nothing is loaded.
        context?.apply {
            (LanbeTroBundleManager.getBundle(
                this, premiumBundle?.pageBundleId, "PageBundles",
                "page", PageBundle::class.java
            ) as? PageBundle)?.apply {
                richContentController.loadPage(this, null)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        richContentController.onPause()
    }

    private fun purchaseBundle() {
        val activity = activity ?: return
        val bundle = premiumBundle ?: return

        // The callback receives the purchase; a null content is treated as a failed purchase.
        PremiumContentManager.purchaseContentBundle(activity, bundle)
        { purchase ->
            when (purchase.content) {
                null -> showPurchaseError(purchase)

                else -> activity.apply {
                    // The dialog is skipped when the activity is already finishing, so it is never
                    // attached to a closing window.
                    if (!isFinishing) {
                        AlertDialog.Builder(activity)
                            .setMessage(Localiser.stringForIdentifier("TrailPurchaseSuccess"))
                            .setNeutralButton(Localiser.stringForIdentifier("BaseOK"))
                            { _, _ -> finish() }.show()
                    }
                }
            }
        }
    }

    /**
     * PurchaseHelper maps the purchase to a string identifier, which is localised for the message.
     * A null identifier means no dialog is shown.
     */
    internal fun showPurchaseError(purchase: PremiumContentPurchase) {
        val activity = activity ?: return
        if (activity.isFinishing) return
        val message = PurchaseHelper().errorFromPremiumContentPurchase(purchase)
        when (message) {
            null -> {}

            else -> AlertDialog.Builder(activity)
                .setMessage(Localiser.stringForIdentifier(message))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null).show()
        }
    }

    /**
     * The layout must provide webView and btn_buy; divider may be absent.
     */
    override fun getContentLayout() = R.layout.activity_trail_bundle
}
