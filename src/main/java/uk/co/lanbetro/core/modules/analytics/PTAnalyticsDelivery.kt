/*
 * The Gson body for one delivery holds the device and app details under the snake_case keys shown.
 * It also holds the events as string maps, the same shape that addEvent stores.
 */
package uk.co.lanbetro.core.modules.analytics

import com.google.gson.annotations.SerializedName

class PTAnalyticsDelivery(

        @SerializedName("user_id") val userId: String,
        @SerializedName("app_ver") val appVersion: String,
        @SerializedName("device_os") val deviceOs: String,
        @SerializedName("device_model") val deviceModel: String,
        @SerializedName("device_ver") val deviceVersion: String,
        @SerializedName("device_cat") val deviceCategory: DeviceCategory,
        @SerializedName("device_lang") val deviceLanguage: String,

        val events: List<Map<String, String>>
)
