/*
 * Wraps a mesh identifier as a Long that may be null.
 */
package com.estimote.cloud_plugin.management.internal.dagger.model

data class MeshId(val meshId: Long?)
