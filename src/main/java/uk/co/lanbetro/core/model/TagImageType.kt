/*
 * Two tag image kinds: MAP_PIN and BADGE.
 */
package uk.co.lanbetro.core.model

enum class TagImageType {
    MAP_PIN,
    BADGE,
}
