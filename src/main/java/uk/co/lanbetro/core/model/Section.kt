/*
 * Picks a trail's section: its own section when set, otherwise the first of its badge groups with
 * a "sections.<group>" key in the current theme, otherwise null.
 */
package uk.co.lanbetro.core.model

import uk.co.lanbetro.core.theme.Theme

class Section {
    companion object {
        fun relatedSection(trail: TrailBundle): String? {
            if (trail.section != null) {
                return trail.section
            }

            val theme = Theme.getInstance()

            val badgeGroups = trail.badgeGroups
            if (badgeGroups != null) {
                for (g in badgeGroups) {
                    if (theme.has("sections.$g")) return g
                }
            }

            return null
        }
    }
}
