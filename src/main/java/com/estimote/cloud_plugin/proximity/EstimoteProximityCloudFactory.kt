/*
 * Builds the proximity cloud client by wiring a dependency component from the given context, the
 * configured endpoint, the SDK info and the credentials, then hands out the injected instance. All
 * wiring happens in the constructor, so create can be called right away and returns the same
 * object on each call.
 */
package com.estimote.cloud_plugin.proximity

import android.content.Context

import com.estimote.cloud_plugin.CloudManagerConfiguration
import com.estimote.cloud_plugin.proximity.dagger.DaggerProximityCloudComponennt
import com.estimote.cloud_plugin.proximity.dagger.ProximityCloudModule
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud

import javax.inject.Inject

class EstimoteProximityCloudFactory(applicationContext: Context,
                                    cloudConfiguration: CloudManagerConfiguration,
                                    sdkInfo: CloudSdkInfo,
                                    cloudCredentials: CloudCredentials) {
    /**
     * Set by inject during init; reading it earlier would throw, which the constructor order rules
     * out.
     */
    @Inject
    internal lateinit var proximityCloud: ProximityCloud

    init {
        DaggerProximityCloudComponennt
                .builder()
                .proximityCloudModule(ProximityCloudModule(applicationContext,
                                                           cloudConfiguration.cloudEndpoint,
                                                           sdkInfo,
                                                           cloudCredentials))
                .build()
                .inject(this)
    }

    fun create(): ProximityCloud = proximityCloud

}
