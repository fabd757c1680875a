/*
 * Answers key and value queries on a device's optional JSON attachment, where a missing attachment
 * has no keys and a missing id reads as empty.
 */
package com.estimote.cloud_plugin.proximity.model

import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import com.google.gson.JsonObject

internal class EstimoteProximityAttachment(
    private val deviceId: String?,
    private val json: JsonObject?
) :
    ProximityAttachment {

    override fun getKeys(): List<String> = json?.entrySet()?.map { it.key } ?: listOf()

    override fun hasPair(key: String, value: String?) =
        if (value != null) hasKeyAndValue(key, value) else hasKey(key)

    private fun hasKey(key: String) = json?.has(key) ?: false

    /**
     * Case-sensitive: with {"color":"red"}, "red" matches, but "Red" or a missing key gives false.
     */
    private fun hasKeyAndValue(key: String, value: String): Boolean =
        json?.get(key)?.asString.equals(value, ignoreCase = false)

    override fun getDeviceId(): String = deviceId ?: ""

    override fun hasAttachment(): Boolean = json != null
}
