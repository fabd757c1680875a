/*
 * AnalyticsManager calls this once for each event on every registered service.
 */
package uk.co.lanbetro.core.modules.analytics

interface AnalyticsService {

    fun event(event: AnalyticsEvent)
}
