/*
 * Supplies the objects the proximity cloud needs: the REST API for the configured endpoint, the
 * client built on it, and helpers such as Gson, the user agent provider and its ASCII encoder.
 * Constructor arguments enter the graph through the context and credentials providers. Every
 * binding is scoped, so one component builds each object at most once and shares it.
 */
package com.estimote.cloud_plugin.proximity.dagger

import android.content.Context

import com.estimote.cloud_plugin.common.CloudApiFactory
import com.estimote.cloud_plugin.common.CloudUserAgentProvider
import com.estimote.cloud_plugin.common.GsonFactory
import com.estimote.cloud_plugin.common.SharedPreferencesProvider
import com.estimote.cloud_plugin.proximity.EstimoteProximityCloud
import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud
import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

@Module
internal class ProximityCloudModule(private val appContext: Context,
                                    private val cloudEndpoint: String,
                                    private val sdkInfo: CloudSdkInfo,
                                    private val cloudCredentials: CloudCredentials) {

    /**
     * The context here is the application context from provideApplicationContext.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideSharedPreferencesProvider(context: Context) =
            SharedPreferencesProvider(context)

    @Provides
    @ProximityCloudScope
    internal fun provideGson(gsonFactory: GsonFactory): Gson {
        return gsonFactory.createGson()
    }

    @Provides
    @ProximityCloudScope
    internal fun provideUserAgentProvider(asciiEncoder: CharsetEncoder): CloudUserAgentProvider =
            CloudUserAgentProvider(appContext, sdkInfo, asciiEncoder)

    /**
     * A single encoder, scoped like the user agent provider that receives it.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideAsciiEncoder(): CharsetEncoder = Charset.forName("ASCII").newEncoder()

    /**
     * Builds the REST interface against the endpoint passed to the constructor, not one taken from
     * the graph.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideCloudRestApi(cloudApiFactory: CloudApiFactory): ProximityCloudRestApi {
        return cloudApiFactory.createRestApiFactory(cloudEndpoint, ProximityCloudRestApi::class.java)
    }

    /**
     * Wraps the REST API; this is the instance the factory returns.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideProximityCloud(proximityCloudRestApi: ProximityCloudRestApi): ProximityCloud =
            EstimoteProximityCloud(proximityCloudRestApi)

    @Provides
    @ProximityCloudScope
    internal fun provideApplicationContext() : Context = appContext

    @Provides
    @ProximityCloudScope
    internal fun provideCloudCredentials() : CloudCredentials = cloudCredentials
}
