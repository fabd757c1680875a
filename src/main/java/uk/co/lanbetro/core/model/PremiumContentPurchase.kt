/*
 * Pairs a purchase's content with an optional error; the constructor is module-internal.
 */
package uk.co.lanbetro.core.model

class PremiumContentPurchase internal constructor(val content: PremiumContent?, val error: PremiumContentError?)
