/*
 * A settings payload holding the advertiser block with its mesh entries.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshSettings(val advertisers: MeshAdvertiser)
