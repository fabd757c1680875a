// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored modules call.
package com.estimote.cloud_plugin.common

import com.estimote.internal_plugins_api.cloud.CloudCredentials

import javax.inject.Inject

import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Builds Retrofit REST APIs whose requests carry the SDK user agent and the app's credentials
 * (HTTP basic auth, app id and token).
 */
class CloudApiFactory @Inject constructor(private val userAgentProvider: CloudUserAgentProvider,
                                          private val cloudCredentials: CloudCredentials) {

    fun <T> createRestApiFactory(cloudEndpoint: String, restApiClass: Class<T>): T {
        val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                            .header("User-Agent", userAgentProvider.userAgent)
                            .header("Authorization", Credentials.basic(cloudCredentials.appId, cloudCredentials.appToken))
                            .build())
                }
                .build()
        return Retrofit.Builder().baseUrl(cloudEndpoint).client(client).build().create(restApiClass)
    }
}
