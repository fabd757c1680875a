/*
 * Nine kilometre distance bands in increasing order, followed by OTHER.
 */
package uk.co.lanbetro.core.modules.analytics

enum class AnalyticsDistance {
    LESS_THAN_1KM,
    LESS_THAN_5KM,
    LESS_THAN_10KM,
    LESS_THAN_20KM,
    LESS_THAN_50KM,
    LESS_THAN_100KM,
    LESS_THAN_250KM,
    LESS_THAN_500KM,
    LESS_THAN_1000KM,
    OTHER
}
