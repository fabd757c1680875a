/*
 * Pairs each map feature with its string value; POI_BUSINESS's value extends POI_ALL's.
 */
package uk.co.lanbetro.core.modules.mapping

enum class MapFeature(val value: String) {
    POI_ALL("poi"),
    POI_BUSINESS("poi.business"),
}
