/*
 * Pairs a device id with the list of location deliveries it reports.
 */
package uk.co.lanbetro.core.model

class HeatmapDelivery(
    val deviceId: String,
    val locations: List<HeatmapLocationDelivery>
)
