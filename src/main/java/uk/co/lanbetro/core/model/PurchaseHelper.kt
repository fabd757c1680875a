/*
 * Starts a purchase of a trail's premium content and reports the outcome to the caller as a string
 * error code, or null when there is no error. purchaseTrail finds the premium entry whose bundleId
 * matches the trail, hands it to PremiumContentManager.purchaseContent, and passes the returned
 * PremiumContentPurchase through errorFromPremiumContentPurchase.
 */
package uk.co.lanbetro.core.model

import android.app.Activity
import androidx.annotation.VisibleForTesting

class PurchaseHelper {

    fun purchaseTrail(activity: Activity, trail: TrailBundle, callback: (String?) -> Unit) {
        // Trails that are already owned or free, and trails with no matching premium entry, return
        // without ever invoking the callback, so callers must not wait on it in those cases.
        if (PremiumContentManager.isTrailPurchasedOrFree(activity, trail)) return
        val content = PremiumContentManager.premiumTrails().find { it.bundleId == trail.bundleId } ?: return

        PremiumContentManager.purchaseContent(activity, content) { premiumContentPurchase ->
            val errorCode = errorFromPremiumContentPurchase(premiumContentPurchase)
            callback(errorCode)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun errorFromPremiumContentPurchase(premiumContentPurchase: PremiumContentPurchase) =
        when (premiumContentPurchase.error?.errorType) {
            PremiumContentError.ErrorType.PURCHASE_METHOD_UNAVAILABLE -> "PurchaseMethodUnavailable"
            PremiumContentError.ErrorType.ALREADY_PURCHASED -> "PurchaseAlreadyPurchased"
            PremiumContentError.ErrorType.NETWORK_ERROR -> "PurchaseNetworkError"
            PremiumContentError.ErrorType.CANCELLED -> "PurchaseCancelled"
            // A purchase without an error counts as success, so the callback receives null.
            null -> null
        }

}
