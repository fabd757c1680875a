/*
 * Callback for when an accepted fix lies too far from tracked points.
 */
package uk.co.lanbetro.core.modules.mapping

interface MapRotationListener {
    fun rotationDisabledAsUserTooFarAway()
}
