// Stand-in for RevenueCat's purchases SDK (com.revenuecat.purchases:purchases 8.12.1, left out), which sells
// through Google Play billing, a host this machine lacks: only the members this app calls. A store that
// offers every product the app asks for by id, at one price, and takes no payment: a purchase ends unpaid
// (the buyer leaves the payment sheet, as a cancel) and a restore finds what was bought, which is nothing.
// Only a test may set `paid`, to stand for a buyer who pays.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.GoogleStoreProduct
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import java.text.NumberFormat
import java.util.Locale

enum class LogLevel { DEBUG }

class PurchasesConfiguration private constructor() {
    class Builder(context: Context, apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class PurchaseParams private constructor(internal val product: StoreProduct) {
    class Builder(activity: Activity, private val storeProduct: StoreProduct) {
        fun build() = PurchaseParams(storeProduct)
    }
}

class CustomerInfo internal constructor(val allPurchasedProductIds: Set<String>)

class PurchasesError internal constructor(val code: PurchasesErrorCode)

enum class PurchasesErrorCode {
    PurchaseCancelledError, ProductAlreadyPurchasedError, NetworkError, UnexpectedBackendResponseError, UnknownBackendError
}

class Purchases private constructor() {
    /** Whether the buyer pays at the payment sheet. Nothing but a test sets it. */
    var paid = false
    private val bought = LinkedHashSet<String>()

    fun getProducts(productIds: List<String>, callback: GetStoreProductsCallback) {
        callback.onReceived(productIds.map { GoogleStoreProduct(it, PRICE) })
    }

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = callback.onReceived(CustomerInfo(bought.toSet()))

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) = callback.onReceived(CustomerInfo(bought.toSet()))

    internal fun purchase(params: PurchaseParams, onError: (PurchasesError, Boolean) -> Unit,
                          onSuccess: (StoreTransaction, CustomerInfo) -> Unit) {
        if (!paid) return onError(PurchasesError(PurchasesErrorCode.PurchaseCancelledError), true)
        bought.add(params.product.id)
        onSuccess(StoreTransaction(listOf(params.product.id)), CustomerInfo(bought.toSet()))
    }

    companion object {
        // The price rule: every product sells at the store's lowest price tier, 0.99 in pounds.
        private val PRICE = Price(NumberFormat.getCurrencyInstance(Locale.UK).format(0.99))

        @JvmStatic
        var logLevel = LogLevel.DEBUG

        @JvmStatic
        lateinit var sharedInstance: Purchases
            private set

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            sharedInstance = Purchases()
            return sharedInstance
        }
    }
}

fun Purchases.purchaseWith(purchaseParams: PurchaseParams, onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
                           onSuccess: (purchase: StoreTransaction, customerInfo: CustomerInfo) -> Unit) =
    purchase(purchaseParams, onError, onSuccess)
