/*
 * An RxJava mapping function that discards the request status and always yields the message given
 * at construction.
 */
package com.estimote.cloud_plugin.management.internal

import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessage
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud

import io.reactivex.functions.Function

internal class ConstantCloudMessageFunction(private val cloudMessage: CloudMeshMessage) : Function<ManagementCloud.RequestStatus, CloudMeshMessage> {
    /**
     * The status is unused, so every outcome maps to the same message.
     */
    override fun apply(status: ManagementCloud.RequestStatus): CloudMeshMessage = cloudMessage

}
