// Stand-in for RevenueCat's product models (com.revenuecat.purchases:purchases 8.12.1, left out): only the
// members this app calls. See com/revenuecat/purchases/Purchases.kt.
package com.revenuecat.purchases.models

interface StoreProduct {
    val id: String
    val price: Price
}

class GoogleStoreProduct(val productId: String, override val price: Price) : StoreProduct {
    override val id get() = productId
}

val StoreProduct.googleProduct: GoogleStoreProduct?
    get() = this as? GoogleStoreProduct

class Price(val formatted: String)

class StoreTransaction(val productIds: List<String>)
