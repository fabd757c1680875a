/*
 * Proximity or transition that a beacon notification is tied to.
 */
package uk.co.lanbetro.core.modules.beacons

enum class BeaconNotificationDistance { ENTER, EXIT, IMMEDIATE, NEAR, FAR }
