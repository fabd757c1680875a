/*
 * Wraps a list of command strings as one immutable value.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudCommands(val commands: List<String>)
