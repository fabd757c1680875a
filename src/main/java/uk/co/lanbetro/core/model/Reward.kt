/*
 * Describes a reward parsed by Gson, with display data, a validity window and a usage mode. The
 * date and usage properties are recomputed from their raw string fields on every read, so the
 * strings hold the real state. isValid tests a date against that window, and imagePath resolves
 * the image inside the bundle assigned through inBundle.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Reward {

    var inBundle: RewardBundle? = null
    @SerializedName("reward_id")
    var rewardId: String = ""
    @SerializedName("name")
    var name: String = ""
    @SerializedName("description")
    var description: String? = null
    @SerializedName("image")
    var image: String? = null
    @SerializedName("display_code")
    var displayCode: String = ""
    @SerializedName("valid_from")
    var validFromString: String? = null
    var validFrom: Date? = null
        get() = dateFromString(validFromString)
    @SerializedName("valid_to")
    var validToString: String? = null
    var validTo: Date? = null
        get() = dateFromString(validToString)
    @SerializedName("usage")
    var usageString: String = "once"
    @SerializedName("_usage")
    var usage: RewardUsage = RewardUsage.ONCE
        get() = if (usageString == "unlimited") RewardUsage.UNLIMITED else RewardUsage.ONCE
    @SerializedName("custom_awarder")
    var customAwarder = true
    @SerializedName("trail_id")
    var linkedTrailBundleId: String? = null

    fun dateFromString(dateString: String?): Date? {
        if (dateString == null) return null
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss", Locale.US)
        // A trailing Z is stripped and the rest is parsed in the device's default time zone; text
        // that does not fit the pattern throws ParseException.
        return dateFormatter.parse(dateString.trimEnd('Z'))
    }

    fun isValid(forDate: Date = Date()): Boolean {
        // Both bounds are inclusive and a missing bound leaves that side open, so a reward with
        // neither bound is valid for any date.
        return (validFrom == null && validTo == null) ||
                (validFrom == null && validTo != null && (forDate.before(validTo) || forDate == validTo)) ||
                (validTo == null && validFrom != null && (forDate.after(validFrom) || forDate == validFrom)) ||
                (validTo != null && validFrom != null && (forDate.after(validFrom) || forDate == validFrom) && (forDate.before(validTo) || forDate == validTo))
    }

    /**
     * Null when the reward is not attached to a bundle or has no image.
     */
    fun imagePath(): File? = inBundle?.let { bundle -> image?.let { File(bundle.pathToBundleContent, it) } }
}
