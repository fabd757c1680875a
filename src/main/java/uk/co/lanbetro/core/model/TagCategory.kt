/*
 * Two tag categories: PLACE and TRAIL_START.
 */
package uk.co.lanbetro.core.model

enum class TagCategory {
    PLACE,
    TRAIL_START,
}
