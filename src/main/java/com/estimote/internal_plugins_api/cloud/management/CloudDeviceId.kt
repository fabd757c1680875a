/*
 * Wraps a device id string so it travels as its own type.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudDeviceId(val id: String)
