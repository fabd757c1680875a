/*
 * Selects the outline DiamondView fills: a diamond or a pentagon.
 */
package uk.co.lanbetro.core.modules.trails

enum class DiamondViewShape {
    DIAMOND,
    PENTAGON
}
