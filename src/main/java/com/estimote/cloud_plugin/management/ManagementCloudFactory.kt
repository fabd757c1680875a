/*
 * Builds the management cloud client by assembling a Dagger component from the caller's context,
 * configured endpoint, SDK info and credentials. It injects the finished client into this object
 * during construction and hands that instance out on request.
 */
package com.estimote.cloud_plugin.management

import android.content.Context

import com.estimote.cloud_plugin.CloudManagerConfiguration
import com.estimote.cloud_plugin.management.internal.dagger.DaggerManagementCloudComponent
import com.estimote.cloud_plugin.management.internal.dagger.ManagementCloudModule
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud

import javax.inject.Inject

/**
 * API for creating instances of [ManagementCloud].
 * @param applicationContext Application context
 * @param cloudManagerConfiguration allows to specify arbitrary endpoint
 * @param cloudSdkInfo information about SDK
 * @param cloudCredentials credentials to be used
 */
class ManagementCloudFactory constructor(applicationContext: Context,
                                         cloudManagerConfiguration: CloudManagerConfiguration,
                                         cloudSdkInfo: CloudSdkInfo,
                                         cloudCredentials: CloudCredentials) {

    /**
     * Filled by inject(this) in the init block. Because the property is lateinit, reading it
     * before injection would throw.
     */
    @Inject internal lateinit var managementCloud: ManagementCloud

    init {
        // Injection runs inside the constructor, so create() can never see an unset field. Only
        // the endpoint string is taken from the configuration.
        DaggerManagementCloudComponent.builder()
                .managementCloudModule(
                        ManagementCloudModule(applicationContext,
                                cloudManagerConfiguration.cloudEndpoint,
                                cloudSdkInfo,
                                cloudCredentials))
                .build().inject(this)
    }

    /**
     * Returns the one instance injected at construction on every call, not a new client.
     */
    fun create(): ManagementCloud = managementCloud
}
