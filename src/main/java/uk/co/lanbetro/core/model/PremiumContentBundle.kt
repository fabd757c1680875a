/*
 * Describes a purchasable bundle for display: its text, icon, price, product id, included tours
 * and purchased flag.
 */
package uk.co.lanbetro.core.model

class PremiumContentBundle(
    val pageBundleId: String,
    val title: String,
    val description: String,
    val tourCount: Int,
    val iconPath: String,
    val localePrice: String,
    val inAppId: String,
    var purchased: Boolean,
    val includedTours: List<String>,
)
