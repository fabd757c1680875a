/*
 * Holds a bundle's in-app product id, its localized price and a changeable purchased flag.
 */
package uk.co.lanbetro.core.model

class PremiumContent(
    val bundleId: String,
    val localePrice: String,
    val inAppId: String,
    var purchased: Boolean,
    val fromTestData: Boolean,
)
