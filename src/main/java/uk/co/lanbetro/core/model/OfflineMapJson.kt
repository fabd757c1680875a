package uk.co.lanbetro.core.model

/**
 * A wrapper of the offline maps list, which is provided in JSON format using this object.
 */
class OfflineMapJson(
    val maps: List<OfflineMap>
)
