/*
 * Holds an entry's optional details as Gson maps them from JSON, with hyphenated keys mapped by
 * SerializedName. Every field is nullable, and WordPressHTML skips rows whose value is null. Its
 * latitude and longitude take precedence over the entry's own when WordPressHTML picks a related
 * card's type.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

class WordPressMetadata(
    val address: String?,
    val website: String?,
    val email: String?,
    @SerializedName("phone-number") val phoneNumber: String?,
    @SerializedName("mobile-number") val mobileNumber: String?,
    val facebook: String?,
    val instagram: String?,
    val twitter: String?,
    val youtube: String?,
    @SerializedName("trip-advisor") val tripAdvisor: String?,
    val facilities: Map<String, String>?,
    @SerializedName("start-date") val startDate: Long?,
    @SerializedName("end-date") val endDate: Long?,
    val cost: String?,
    val date: String?,
    val time: String?,
    @SerializedName("age-limit") val ageLimit: String?,
    @SerializedName("book-now-link") val bookNowLink: String?,
    val latitude: Double?,
    val longitude: Double?
)
