package uk.co.lanbetro.core.model

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.googleProduct
import com.revenuecat.purchases.purchaseWith
import uk.co.lanbetro.core.theme.Theme

/**
 * A class for managing access to app content that is only available via a purchase.
 *
 * This provides the interface to the relevant store (Google) for managing purchases and providing access to the
 * relevant information about those purchases to make them available in the app.
 */
object PremiumContentManager {

    private val theme = Theme.getInstance()

    /**
     * One string set in this file holds the inAppIds of both purchased trails and purchased
     * bundles.
     */
    private const val PREFS = "PremiumContentManager"
    private const val PURCHASED_PREF = "purchasedPref"
    private var isReady = false

    // Set once the premium trails and bundles have been loaded, or found to be unavailable.
    internal var loaded = false
        private set

    var loadedPremiumTrails = emptyList<PremiumContent>()
    var loadedPremiumBundles = emptyList<PremiumContentBundle>()

    /**
     * When true, isTrailPurchasedOrFree and isInAppProductPurchased report every item as
     * purchased.
     */
    val isAllPurchased = false  // Make all content available without a purchase.

    fun setup(context: Context) {
        val premiumSdkKey = theme.getStringOrNull("modules.premium.google_sdk_key")

        if (theme.getBoolean("modules.premium.enabled") && premiumSdkKey.isNotEmpty()) {
            Purchases.logLevel = LogLevel.DEBUG
            Purchases.configure(PurchasesConfiguration.Builder(context, premiumSdkKey).build())
            // isReady is only set here. Until setup runs with the module enabled and a key
            // present, reload yields empty lists and purchase calls report
            // PURCHASE_METHOD_UNAVAILABLE.
            isReady = true
        }
    }

    /**
     * Load the trails with a premium status, and
     * retrieve their inApp purchase ids and localised prices from the purchase SDK.
     */
    fun reload(context: Context, callback: (List<PremiumContent>, List<PremiumContentBundle>) -> Unit) {
        // Test data is checked before the module flag, so it bypasses both the flag and isReady.
        if (testDataEnabled) {
            reloadFromTestData(context, callback)
        } else if (theme.getBoolean("modules.premium.enabled") && isReady) {
            reloadFromRevenueCat(context, callback)
        } else {
            // No Premium Module support.
            loadedPremiumTrails = emptyList()
            loadedPremiumBundles = emptyList()
            loaded = true
            callback(loadedPremiumTrails, loadedPremiumBundles)
        }
    }

    /**
     * Gets the full list of premium trails and bundles with the price in the user's locale
     * and their related Google inAppId.
     */
    private fun reloadFromRevenueCat(context: Context, callback: (
            List<PremiumContent>, List<PremiumContentBundle>) -> Unit) {

        // Load all the premium trails
        val trailBundleList = ArrayList<TrailBundle>()
        // The cast result is forced non-null, so this throws if getBundles does not return a list.
        val trailBundles = (LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as? List<TrailBundle>)!!
        trailBundles.forEach { trailBundle ->
            if (isTrailPremium(trailBundle) && premiumInAppId(trailBundle) != null) {
                trailBundleList.add(trailBundle)
            }
        }

        // and Bundles
        val bundleList = premiumBundles(context, trailBundles, null)

        // get the inAppIds for all the premium trails AND premium bundles.
        val trailInAppIds = trailBundleList.mapNotNull { premiumInAppId(it) }
        val bundleInAppIds = bundleList.map { it.inAppId }
        // Trail and bundle ids go to the store in a single request, so one failure loses the
        // prices for both.
        val allInAppIds = trailInAppIds + bundleInAppIds

        // Load the local prices from Google
        val purchases = Purchases.sharedInstance
        purchases.getProducts(allInAppIds, object : GetStoreProductsCallback {
            // A store failure empties both lists and still marks them loaded, so callers see no
            // premium content rather than a stale list.
            override fun onError(error: PurchasesError) {
                loadedPremiumTrails = emptyList()
                loadedPremiumBundles = emptyList()
                loaded = true
                callback(loadedPremiumTrails, loadedPremiumBundles)
            }

            override fun onReceived(storeProducts: List<StoreProduct>) {
                // This filters the full trail list again rather than trailBundleList. Trails whose
                // product is missing are removed below.
                loadedPremiumTrails = trailBundles
                    .filter { isTrailPremium(it) }
                    .map { trail ->
                        val trailInAppId = premiumInAppId(trail)
                        if (trailInAppId != null) {
                            val googleProduct = storeProducts
                                .firstOrNull { it.googleProduct?.productId == trailInAppId }
                                ?.googleProduct
                            // A premium trail whose product the store did not return is left out
                            // of loadedPremiumTrails, so priceForTrail returns null for it.
                            if (googleProduct != null) {
                                PremiumContent(
                                    trail.bundleId,
                                    googleProduct.price.formatted,
                                    trailInAppId,
                                    // The purchased flag comes from the locally recorded purchases.
                                    isTrailPurchasedOrFree(context, trail),
                                    false
                                )
                            } else null
                        } else null
                    }
                    .filterNotNull()
                // The store products are passed in so that bundle prices come from the same
                // response as trail prices.
                loadedPremiumBundles = premiumBundles(context, trailBundles, storeProducts)
                loaded = true
                callback(loadedPremiumTrails, loadedPremiumBundles)
            }
        })
    }

    private fun reloadFromTestData(context: Context, callback: (
            List<PremiumContent>, List<PremiumContentBundle>) -> Unit) {
        // FIXME: contains duplication from the reloadFromRevenueCat method
        val trailBundleList = ArrayList<TrailBundle>()
        val trailBundles = (LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as? List<TrailBundle>)!!
        trailBundles.forEach { trailBundle ->
            if (isTrailPremium(trailBundle)) {
                trailBundleList.add(trailBundle)
            }
        }

        // In test mode every premium trail is kept with a fixed price, without any store lookup.
        loadedPremiumTrails = trailBundleList
                .map {
                    val inAppId = premiumInAppId(it)
                    if (inAppId != null)
                        PremiumContent(
                            it.bundleId,
                            "\u00a38.99",
                            inAppId,
                            isTrailPurchasedOrFree(context, it),
                            true)
                    else null
                }
                .filterNotNull()
                .toMutableList()
        loadedPremiumBundles = premiumBundles(context, trailBundles, null)
        loaded = true
        callback(loadedPremiumTrails, loadedPremiumBundles)
    }

    fun premiumBundleWithInAppId(inAppId: String): PremiumContentBundle? {
        return loadedPremiumBundles.firstOrNull { it.inAppId == inAppId }
    }

    fun premiumBundles(context: Context, trails: List<TrailBundle>, storeProducts: List<StoreProduct>? = null): List<PremiumContentBundle> {
        val premiumContentBundleBundles = (LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java) as? List<PageBundle>)!!
        val premiumBundles = premiumContentBundleBundles.filter {
            // A bundle is one which has a '_bundle_xxx' badge which specifies a Google inAppId
            it.badgeGroups?.any { it.startsWith("_bundle_") } == true
        }.mapNotNull { bundle ->
            // Bundles need to have an inAppId of '_bundle_xxxxxx'
            val inAppId = bundleInAppId(bundle)
            if (inAppId != null) {

                val descriptionContentItem = bundle.contentItems.firstOrNull { it.type == ContentType.HTML || it.type == ContentType.TEXT }
                // The description is the first data string of the first HTML or TEXT item, or
                // empty when there is none.
                val description = (descriptionContentItem?.data?.firstOrNull() ?: "")

                // A trail belongs to a bundle when its own "_bundle_" badge gives the same inAppId
                // as the page bundle's badge.
                val includedTours = trails.filter { bundleInAppId(it) == inAppId }.map { it.bundleId }
                val iconPath = bundle.badgePath.absolutePath
                // Bundles are matched on StoreProduct.id, while trails are matched on the Google
                // productId. With store results present but no match, the price becomes "-". With
                // no store results at all (test data), a fixed price is used.
                val localePrice = storeProducts?.firstOrNull {
                    it.id == inAppId
                }?.price?.formatted ?: if (storeProducts == null) {"\u00a312.99"} else null
                val bundlePurchased = isInAppProductPurchased(context, inAppId)
                // The bundle also counts as purchased when all of its trails are purchased or free.
                val allToursPurchased = includedTours
                    .mapNotNull {
                        LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java) as? TrailBundle
                    }
                    .map { isTrailPurchasedOrFree(context, it) }
                    .all { it }

                PremiumContentBundle(
                    bundle.bundleId,
                    bundle.title,
                    sanitisedDescription(description),
                    includedTours.size,
                    iconPath,
                    localePrice ?: "-",
                    inAppId,
                    bundlePurchased || allToursPurchased,
                    includedTours)
            } else null
        }
        return premiumBundles
    }

    /**
     * Sanitise HTML content intended for single line text view.
     */
    private fun sanitisedDescription(description: String): String {
        // Only the first line of the description is used.
        return description.lines().firstOrNull()?.let {
            // FROM_HTML_MODE_LEGACY is used from API 24. Older devices fall back to the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(it).toString().trim()
            }
        } ?: ""
    }

    /**
     * Returns the eventual Google inAppId reference for a premium item.
     * Convention requires items to be marked up with their inAppId encoded in a
     * badge, which for the case of typical badging is an impossible sequence of characters.
     */
    private fun premiumInAppId(trail: TrailBundle): String? {
        // Premium portals need to have an inAppId of '_premium_xxxxxx'
        return trail.badgeGroups.firstOrNull { it.startsWith("_premium_") }?.substring(9)
    }

    /**
     * Returns the eventual Google inAppId reference for a premium bundle.
     * Convention requires items to be marked up with their bundle inAppId encoded in a
     * badge, which for the case of typical badging is an impossible sequence of characters.
     */
    private fun bundleInAppId(trail: TrailBundle): String? {
        // Premium bundle groups need to have an inAppId of '_bundle_xxxxxx'
        return trail.badgeGroups.firstOrNull { it.startsWith("_bundle_") }?.substring(8)
    }

    /**
     * "_bundle_" is 8 characters, so a badge "_bundle_walks" gives the inAppId "walks". The first
     * matching badge wins.
     */
    private fun bundleInAppId(page: PageBundle): String? {
        // Premium portals need to have an inAppId of '_bundle_xxxxxx'
        return page.badgeGroups.firstOrNull { it.startsWith("_bundle_") }?.substring(8)
    }

    /**
     * Tests if a trail has an eventual inAppId reference.  This indicates whether it is a premium trail, whether
     * it has been purchased already or not.
     */
    fun isTrailPremium(trail: TrailBundle): Boolean {
        // Same prefix as premiumInAppId, so any trail that passes this check also has a non-null
        // inAppId. The id is the badge minus its 9-character "_premium_" prefix, e.g.
        // "_premium_coast" gives "coast".
        return trail.badgeGroups.any { it.startsWith("_premium_") }
    }

    fun isTrailPurchasedOrFree(context: Context, trail: TrailBundle): Boolean {
        if (isAllPurchased) return true
        // A trail with no "_premium_" badge has no inAppId and is treated as free. With
        // isAllPurchased set, every trail counts as purchased.
        return premiumInAppId(trail)?.let { isInAppProductPurchased(context, it) } ?: true
    }

    /**
     * Unlike isTrailPurchasedOrFree, this returns false for a trail with no "_premium_" badge and
     * does not honour isAllPurchased.
     */
    fun isTrailPurchased(context: Context, trail: TrailBundle): Boolean {
        val inAppId = premiumInAppId(trail) ?: return false
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(PREFS, 0)
            .getStringSet(PURCHASED_PREF, emptySet())!!
            .contains(inAppId)
    }

    fun isInAppProductPurchased(context: Context, inAppId: String): Boolean {
        return if (isAllPurchased) {
            true
        } else {
            context.getSharedPreferences(PREFS, 0)
                .getStringSet(PURCHASED_PREF, emptySet())!!
                .any { it == inAppId }
        }
    }

    fun priceForTrail(trail: TrailBundle): String? {
        return premiumTrails().firstOrNull { it.bundleId == trail.bundleId }?.localePrice
    }

    fun trailsInBundle(context: Context, bundle: PremiumContentBundle): List<TrailBundle> {
        // Ids that do not resolve to a TrailBundle are dropped, so the result can be shorter than
        // includedTours.
        return bundle.includedTours.mapNotNull {
            LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java) as? TrailBundle
        }
    }

    /**
     * Indicates if the Place can be accessed for use based on whether the place has previously been purchased or whether the place is public.
     */
    fun isPlaceUnlocked(context: Context, place: PageBundle): Boolean {
        val trails = (LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as? List<TrailBundle>)!!
        trails.forEach {
            // The first premium trail that links to the place decides the result. A place reached
            // by no premium trail returns false.
            if (it.getWaypointIndexForLinkedPlace(place) != -1 && isTrailPremium(it)) {
                return isTrailPurchasedOrFree(context, it)
            }
        }
        return false
    }

    /**
     * Purchase the content.
     * This will result in a suitable error code if that content has already been purchased.
     */
    fun purchaseContent(activity: Activity, content: PremiumContent, callback: (PremiumContentPurchase) -> Unit) {
        val context = activity.applicationContext
        // Purchases are reloaded first so that the ALREADY_PURCHASED check reflects the store.
        // When the SDK is not ready, this fails with PURCHASE_METHOD_UNAVAILABLE before the
        // test-data branch is reached.
        revenueCatReloadPurchases(context) { error ->
            if (error != null) {
                callback(PremiumContentPurchase(null, error))
            } else {
                // If this content has been purchased already, notify it as such
                if (isInAppProductPurchased(context, content.inAppId)) {
                    callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.ALREADY_PURCHASED)))
                } else {

                    if (testDataEnabled) {
                        testPurchaseContent(context, content, callback)
                    } else {
                        revenueCatPurchaseContent(activity, content, callback)
                    }
                }
            }
        }
    }

    fun purchaseContentBundle(activity: Activity, content: PremiumContentBundle, callback: (PremiumContentPurchase) -> Unit) {
        val context = activity.applicationContext
        revenueCatReloadPurchases(context) { error ->
            if (error != null) {
                callback(PremiumContentPurchase(null, error))
            } else {
                // If this content has been purchased already, notify it as such
                if (isInAppProductPurchased(context, content.inAppId)) {
                    callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.ALREADY_PURCHASED)))
                } else {
                    if (testDataEnabled) {
                        testPurchaseContentBundle(context, content, callback)
                    } else {
                        revenueCatPurchaseContentBundle(activity, content, callback)
                    }
                }
            }
        }
    }

    /**
     * Load all products which the user has purchased, and record them in local storage.
     */
    fun reloadPurchases(context: Context, callback: (PremiumContentError?) -> Unit) {
        revenueCatReloadPurchases(context, callback)
    }

    private fun revenueCatReloadPurchases(context: Context, callback: (PremiumContentError?) -> Unit) {
        if (!isReady) {
            callback(PremiumContentError(PremiumContentError.ErrorType.PURCHASE_METHOD_UNAVAILABLE))
            return
        }

        fun handleCustomerInfo(customerInfo: CustomerInfo) {
            // The stored set is wiped and rebuilt from the store's product ids. Only ids that
            // match a loaded trail or bundle are recorded, so reload() must have filled those
            // lists first or nothing is kept.
            clearPurchaseCache(context)
            customerInfo.allPurchasedProductIds.forEach { purchaseId ->
                loadedPremiumTrails.firstOrNull { it.inAppId == purchaseId }?.let {
                    recordTrailPurchased(context, it)
                }
                loadedPremiumBundles.firstOrNull { it.inAppId == purchaseId }?.let {
                    recordBundlePurchased(context, it)
                }
            }
            callback(null)
        }

        val purchases = Purchases.sharedInstance
        purchases.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
                // Only UnknownBackendError from restorePurchases falls back to getCustomerInfo.
                // Any other error goes straight to the callback and leaves the local record
                // unchanged.
                if (error.code == PurchasesErrorCode.UnknownBackendError) {
                    purchases.getCustomerInfo(object : ReceiveCustomerInfoCallback {
                        override fun onError(error: PurchasesError) {
                            callback(PremiumContentError.fromPurchasesError(error))
                        }

                        override fun onReceived(customerInfo: CustomerInfo) {
                            handleCustomerInfo(customerInfo)
                        }
                    })
                } else {
                    callback(PremiumContentError.fromPurchasesError(error))
                }
            }

            override fun onReceived(customerInfo: CustomerInfo) {
                handleCustomerInfo(customerInfo)
            }
        })
    }

    private fun testPurchaseContent(context: Context, content: PremiumContent, callback: (PremiumContentPurchase) -> Unit) {
        // If the purchase has been newly completed, the content is available.
        if (recordTrailPurchased(context, content))
            callback(PremiumContentPurchase(
                PremiumContent(
                    content.bundleId,
                    content.localePrice,
                    content.inAppId,
                    true,
                    true
                ), null))
        else
            callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.ALREADY_PURCHASED)))
    }

    private fun clearPurchaseCache(context: Context) {
        context.getSharedPreferences(PREFS, 0)
            .edit().remove(PURCHASED_PREF).apply()

        // The in-memory flags are reset together with the stored set, so loaded items read as
        // unpurchased until they are recorded again.
        loadedPremiumTrails.forEach { it.purchased = false }
        loadedPremiumBundles.forEach { it.purchased = false }
    }

    private fun recordTrailPurchased(context: Context, content: PremiumContent): Boolean {
        val prefs = context.getSharedPreferences(PREFS, 0)
        val oldSet = prefs.getStringSet(PURCHASED_PREF, emptySet())
        // The set returned by SharedPreferences must not be modified in place, so a copy is edited
        // and written back.
        val newSet = oldSet!!.toMutableSet()
        // Returns true only when the id is newly added. A repeat call leaves the preferences
        // untouched and returns false, which the test flow reports as ALREADY_PURCHASED.
        if (!newSet.contains(content.inAppId)) {
            newSet.add(content.inAppId)
            prefs.edit().putStringSet(PURCHASED_PREF, newSet).apply()
            return true
        }
        return false
    }

    private fun testPurchaseContentBundle(context: Context, content: PremiumContentBundle, callback: (PremiumContentPurchase) -> Unit) {
        // If the purchase has been newly completed, the content is available.
        if (recordBundlePurchased(context, content))
            callback(PremiumContentPurchase(PremiumContent(
                    content.pageBundleId,
                    content.localePrice,
                    content.inAppId,
                    true,
                    true
                ), null))
        else
            callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.ALREADY_PURCHASED)))
    }

    private fun recordBundlePurchased(context: Context, content: PremiumContentBundle): Boolean {

        val prefs = context.getSharedPreferences(PREFS, 0)
        val oldSet = prefs.getStringSet(PURCHASED_PREF, emptySet())
        val newSet = oldSet!!.toMutableSet()
        if (!newSet.contains(content.inAppId)) {
            newSet.add(content.inAppId)

            // The trails contained within the bundle are recorded as purchased too.
            val pandoraBundles = content.includedTours.mapNotNull { tourId ->
                loadedPremiumTrails.firstOrNull { it.bundleId == tourId }?.inAppId
            }
            pandoraBundles.forEach {
                if (!newSet.contains(it)) {
                    newSet.add(it)
                }
            }

            prefs.edit().putStringSet(PURCHASED_PREF, newSet).apply()
            return true
        }
        return false
    }

    private fun revenueCatPurchaseContent(activity: Activity, content: PremiumContent, callback: (PremiumContentPurchase) -> Unit) {
        val context = activity.applicationContext
        val purchases = Purchases.sharedInstance
        purchases.getProducts(listOf(content.inAppId), object : GetStoreProductsCallback {
            override fun onError(error: PurchasesError) {
                callback(PremiumContentPurchase(null, PremiumContentError.fromPurchasesError(error)))
            }

            // Only one id is requested, so the first product is the one to buy. On success the id
            // is recorded locally before the callback, so isInAppProductPurchased is already true
            // inside it.
            override fun onReceived(storeProducts: List<StoreProduct>) {
                // An empty result means the product is not offered, which is reported as
                // PURCHASE_METHOD_UNAVAILABLE.
                if (storeProducts.isNotEmpty()) {
                    // Launch purchase flow
                    purchases.purchaseWith(
                        PurchaseParams.Builder(activity, storeProducts[0]).build(),
                        onError = { purchasesError: PurchasesError, userCancelled: Boolean ->
                            if (userCancelled) {
                                callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.CANCELLED)))
                            } else {
                                callback(PremiumContentPurchase(null, PremiumContentError.fromPurchasesError(purchasesError)))
                            }
                        },
                        onSuccess = { _: StoreTransaction?, _: CustomerInfo ->
                            recordTrailPurchased(context, content)
                            callback(PremiumContentPurchase(content, null))
                        }
                    )
                } else {
                    callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.PURCHASE_METHOD_UNAVAILABLE)))
                }
            }
        })
    }

    private fun revenueCatPurchaseContentBundle(activity: Activity, content: PremiumContentBundle, callback: (PremiumContentPurchase) -> Unit) {
        val context = activity
        val purchases = Purchases.sharedInstance
        purchases.getProducts(listOf(content.inAppId), object : GetStoreProductsCallback {
            override fun onError(error: PurchasesError) {
                callback(PremiumContentPurchase(null, PremiumContentError.fromPurchasesError(error)))
            }

            override fun onReceived(storeProducts: List<StoreProduct>) {
                if (storeProducts.isNotEmpty()) {
                    // Launch purchase flow
                    purchases.purchaseWith(
                        PurchaseParams.Builder(activity, storeProducts[0]).build(),
                        onError = { purchasesError: PurchasesError, userCancelled: Boolean ->
                            if (userCancelled) {
                                callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.CANCELLED)))
                            }
                            else {
                                callback(PremiumContentPurchase(null, PremiumContentError.fromPurchasesError(purchasesError)))
                            }
                        },
                        onSuccess = { _: StoreTransaction?, _: CustomerInfo ->
                            recordBundlePurchased(context, content)
                            callback(PremiumContentPurchase(PremiumContent(
                                content.pageBundleId,
                                content.localePrice,
                                content.inAppId,
                                true,
                                false), null))
                        }
                    )
                } else {
                    callback(PremiumContentPurchase(null, PremiumContentError(PremiumContentError.ErrorType.PURCHASE_METHOD_UNAVAILABLE)))
                }
            }
        })
    }

    /**
     * Export a list of all premium trail content (with localized pricing) for use in analytics and meta information.
     */
    fun premiumTrails() : List<PremiumContent> {
        return loadedPremiumTrails
    }

    /**
     * Use mocked product data instead of the store when developing the premium feature.
     */
    private const val testDataEnabled = false
}
