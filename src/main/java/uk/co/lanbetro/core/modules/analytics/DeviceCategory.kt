/*
 * The device class, which Gson writes as the lowercase string phone or tablet.
 */
package uk.co.lanbetro.core.modules.analytics

import com.google.gson.annotations.SerializedName

enum class DeviceCategory {
    @SerializedName("phone") PHONE,
    @SerializedName("tablet") TABLET
}
