/*
 * Sound choices that NotificationHelper maps to raw resources; NONE means silent.
 */
package uk.co.lanbetro.core.modules.notifications

enum class NotificationSound {
    DEFAULT,
    EMPTY,
    OFF_TRAIL,
    START_TRAIL,
    NONE,
}
