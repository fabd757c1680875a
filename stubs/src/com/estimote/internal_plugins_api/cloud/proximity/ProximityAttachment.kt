// Stand-in for the unserved Estimote internal plugins API: only the members the vendored code calls.
package com.estimote.internal_plugins_api.cloud.proximity

/** The key/value attachment the cloud holds for one device. */
interface ProximityAttachment {
    fun getKeys(): List<String>
    fun hasPair(key: String, value: String?): Boolean
    fun getDeviceId(): String
    fun hasAttachment(): Boolean
}
