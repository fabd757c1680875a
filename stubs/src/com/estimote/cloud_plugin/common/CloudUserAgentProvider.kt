// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored modules call.
package com.estimote.cloud_plugin.common

import android.content.Context

import com.estimote.internal_plugins_api.cloud.CloudSdkInfo

import java.nio.charset.CharsetEncoder

/**
 * "<sdkName>/<sdkVersionName> (Android <androidOsVersion>; <app package>)", with every character
 * the encoder cannot encode (non-ASCII here) left out, as HTTP headers need.
 */
class CloudUserAgentProvider(context: Context,
                             cloudSdkInfo: CloudSdkInfo,
                             asciiEncoder: CharsetEncoder) {

    val userAgent: String = with(cloudSdkInfo) {
        "$sdkName/$sdkVersionName (Android $androidOsVersion; ${context.packageName})"
    }.filter { asciiEncoder.canEncode(it) }
}
