/*
 * A process-wide registry passes each event to every added service in the order they were added,
 * then writes one debug log line.
 */
package uk.co.lanbetro.core.modules.analytics

object AnalyticsManager {

    private val services: MutableList<AnalyticsService> = mutableListOf()

    fun addService(service: AnalyticsService) {
        // Duplicates are not checked, so a service added twice gets each event twice.
        services.add(service)
    }

    fun event(event: AnalyticsEvent) {
        services.forEach {
            it.event(event)
        }
        android.util.Log.d("AnalyticsManager", "Analytics event '${event.name}' for bundle '${event.bundleId}'")
    }
}
