/*
 * Two flags: whether a check-in happened and whether a notification was created.
 */
package uk.co.lanbetro.core.model

class AutoCheckInResult(
    val checkedIn: Boolean,
    val notificationCreated: Boolean,
)
