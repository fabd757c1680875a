/*
 * Describes a beacon by proximity UUID, with an optional major and minor, and checks scanned
 * identifiers against it.
 */
package uk.co.lanbetro.core.modules.beacons

class Beacon(val internalID: String, val proximityUUID: String) {

    var major: Int? = null
        set(major) {
            field = major
        }

    var minor: Int? = null
        set(minor) {
            field = minor
        }

    var monitor: Boolean = false
        set(monitor) {
            field = monitor
        }

    /**
     * The UUID comparison ignores case, and an unset major or minor matches any value. For
     * example, major 5 with no minor matches (uuid, 5, 9) but not (uuid, 6, 9).
     */
    fun isMatch(otherProximityUUID: String, otherMajor: Int, otherMinor: Int): Boolean {
        if (otherProximityUUID.lowercase() != proximityUUID.lowercase()) {
            return false
        }
        if (hasMajor()) {
            if (major == null || major != otherMajor) {
                return false
            }
        }
        if (hasMinor() && minor != otherMinor) {
            return false
        }
        return true
    }

    fun hasMajor(): Boolean {
        return major != null
    }

    fun hasMinor(): Boolean {
        return minor != null
    }

}
