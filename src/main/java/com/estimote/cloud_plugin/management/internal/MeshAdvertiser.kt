/*
 * Holds the array of mesh entries for an advertiser settings block.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshAdvertiser(val mesh: Array<MeshData>)
