/*
 * A Dagger module that supplies the management cloud graph from values captured at construction:
 * context, endpoint, SDK info and credentials. Every provider is scoped, so one component builds a
 * single encoder, Gson, user agent provider, REST API and client. The REST API is created against
 * the captured endpoint and then wrapped by the client. The user agent provider combines the
 * captured context and SDK info with the ASCII encoder supplied here.
 */
package com.estimote.cloud_plugin.management.internal.dagger

import android.content.Context

import com.estimote.cloud_plugin.common.CloudApiFactory
import com.estimote.cloud_plugin.common.CloudUserAgentProvider
import com.estimote.cloud_plugin.common.GsonFactory
import com.estimote.cloud_plugin.common.SharedPreferencesProvider
import com.estimote.cloud_plugin.management.internal.EstimoteManagementCloud
import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

@Module
internal class ManagementCloudModule(private val appContext: Context,
                                     private val cloudEndpoint: String,
                                     private val cloudSdkInfo: CloudSdkInfo,
                                     private val cloudCredentials: CloudCredentials) {

    /**
     * The Context parameter resolves through provideApplicationContext, so this is the application
     * context passed to the module.
     */
    @ManagementCloudScope @Provides internal fun provideSharedPreferencesProvider(context: Context): SharedPreferencesProvider {
        return SharedPreferencesProvider(context)
    }

    @ManagementCloudScope @Provides internal fun provideGson(gsonFactory: GsonFactory): Gson {
        return gsonFactory.createGson()
    }

    /**
     * Uses the captured appContext directly instead of an injected Context. Both refer to the same
     * object.
     */
    @ManagementCloudScope @Provides internal fun provideUserAgentProvider(asciiEncoder: CharsetEncoder): CloudUserAgentProvider {
        return CloudUserAgentProvider(appContext, cloudSdkInfo, asciiEncoder)
    }

    /**
     * One scoped encoder is shared by the user agent provider. A CharsetEncoder keeps state
     * between calls, so it is not meant for concurrent use.
     */
    @ManagementCloudScope @Provides
    internal fun provideAsciiEncoder(): CharsetEncoder = Charset.forName("ASCII").newEncoder()

    @ManagementCloudScope @Provides
    internal fun provideCloudRestApi(cloudApiFactory: CloudApiFactory): ManagementCloudRestApi {
        // The endpoint is the value the factory read from CloudManagerConfiguration.
        return cloudApiFactory.createRestApiFactory<ManagementCloudRestApi>(
                cloudEndpoint, ManagementCloudRestApi::class.java)
    }

    @ManagementCloudScope @Provides
    internal fun provideCloudManager(restApiManagement: ManagementCloudRestApi): ManagementCloud {
        // Both this client and the REST API are scoped, so each component yields one client over
        // one API instance.
        return EstimoteManagementCloud(restApiManagement)
    }

    /**
     * Binds the constructor's context so other providers and injected classes can request Context.
     */
    @ManagementCloudScope @Provides
    internal fun provideApplicationContext(): Context = appContext

    /**
     * Exposes the caller's credentials to the graph for any class that injects CloudCredentials.
     */
    @ManagementCloudScope @Provides
    internal fun provideCloudCredentials(): CloudCredentials = cloudCredentials
}
