/*
 * Reads a number from a bundle's badge-group strings. The first entry starting with the given
 * prefix decides the result.
 */
package uk.co.lanbetro.core.model

object TagHelper {
    private val intSuffixRegex = Regex("_(\\d+)$")

    fun tagIntValue(place: PageBundle, tag: String, defaultValue: Int): Int? {
        return tagIntValue(place.getBadgeGroups(), tag, defaultValue)
    }

    fun tagIntValue(trail: TrailBundle, tag: String, defaultValue: Int): Int? {
        return tagIntValue(trail.getBadgeGroups(), tag, defaultValue)
    }

    private fun tagIntValue(tags: Array<String>, tagPrefix: String, defaultValue: Int): Int? {
        tags.forEach {
            if (it.startsWith(tagPrefix)) {
                val matchResult = intSuffixRegex.find(it)
                val intString = matchResult?.groups?.get(1)?.value
                // For example, prefix "dur" with tags ["dur_30"] gives 30, and with ["dur"] it
                // gives defaultValue. When no tag matches, the result is null.
                return intString?.toInt() ?: defaultValue
            }
        }
        return null
    }
}
