/*
 * Unit systems Distance chooses between: yards and miles, or metres and kilometres.
 */
package uk.co.lanbetro.core.modules.mapping

enum class DistanceUnitSystem {
    IMPERIAL, METRIC,
}
