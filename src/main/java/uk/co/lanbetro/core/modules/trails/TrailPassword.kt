/*
 * Parses a trail's password badge tags, split on underscores, and checks entered text against them
 * within an optional validity window.
 */
package uk.co.lanbetro.core.modules.trails

import java.util.Date

import uk.co.lanbetro.core.model.TrailBundle

class TrailPassword(tag: String) {
    val isValid: Boolean
    val password: String?
    val validFrom: Date?
    val validTo: Date?

    init {
        // A tag like "_password_abc" splits into three segments (an empty one, "password" and
        // "abc"), which gives a password with no window; five segments add start and end times in
        // Unix seconds. Any other count marks the tag invalid, and passwordsForTrail filters it
        // out.
        val segments = tag.split("_").toTypedArray()
        if (segments.size == 3) {
            isValid = true
            password = segments[2]
            validFrom = null
            validTo = null
        } else if (segments.size == 5) {
            isValid = true
            password = segments[2]
            validFrom = segments[3].toLongOrNull()?.let { Date(it * 1000) }
            validTo = segments[4].toLongOrNull()?.let { Date(it * 1000) }
        } else {
            isValid = false
            password = null
            validFrom = null
            validTo = null
        }
    }

    fun matches(textPassword: String): Boolean {
        return textPassword == this.password
    }

    /**
     * A missing start or end, including one that failed to parse, leaves the password usable at
     * any time; otherwise both ends count as inside the window.
     */
    fun canBeUsedNow(textPassword: String): Boolean {
        if (!matches(textPassword)) {
            return false
        }
        val now = Date()
        val validFrom = this.validFrom ?: return true
        val validTo = this.validTo ?: return true

        return now == validFrom || now == validTo || (now.after(validFrom) && now.before(validTo))
    }

    companion object {
        private fun badges(trail: TrailBundle): List<String> {
            return trail.badgeGroups.filter { it.startsWith("_password_") }
        }

        fun hasPassword(trail: TrailBundle): Boolean {
            return badges(trail).isNotEmpty()
        }

        fun passwordsForTrail(trail: TrailBundle): List<TrailPassword> {
            return badges(trail).map { TrailPassword(it) }.filter { it.isValid }
        }
    }
}
