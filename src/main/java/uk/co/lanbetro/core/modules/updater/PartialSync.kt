package uk.co.lanbetro.core.modules.updater

import android.content.Context
import uk.co.lanbetro.core.model.AppPreferences

/**
 * Calculates whether or not certain files should be downloaded or deleted according to the user's partial sync prefs.
 */
class PartialSync(context: Context) {

    /**
     * A list of resource types that should be partially synced (i.e. if they're part of a section the user hasn't
     * selected to download this file shouldn't be downloaded).
     */
    private val resourcesToPartialSync: List<String> =
        listOf("image", "audio", "video", "gallery", "document")

    /**
     * The sections that the user wants to sync.
     */
    private val sectionsToSync = AppPreferences(context).partialSyncSections

    /**
     * Sections are matched exactly against the user's saved partial sync sections.
     */
    private fun isSectionSynced(section: String) = sectionsToSync.contains(section)

    /**
     * Returns true if this file may be downloaded. That means if the resource has no type or no section then this
     * will always return true. Otherwise it returns true if the type isn't partially synced, the section starts with
     * an underscore, or the user has asked for the section to be synced.
     */
    fun canDownload(resource: MagnusDbResource): Boolean {
        // A resource with no type or no section is never filtered out.
        val type = resource.type ?: return true
        val section = resource.section ?: return true
        // For example, type "audio" in section "extras" is blocked unless "extras" is selected.
        // Section "_intro" is always allowed.
        if (resourcesToPartialSync.contains(type) && !isSectionSynced(section)
            && !section.startsWith("_")
        ) {
            // This resource type can be partially synced, is associated with a section, and the user
            // doesn't want to download it.
            return false
        }
        return true
    }

    /**
     * Returns true if the user is not able to download the resource and the resource has a non-zero size.
     */
    fun shouldDelete(resource: MagnusDbResource) : Boolean {
        // A missing size counts as zero, so a blocked resource with no recorded size is never
        // marked for deletion.
        if (!canDownload(resource) && (resource.size ?: 0L) > 0L) {
            // The user isn't allowed to download the file, and it has a recorded size.
            return true
        }
        return false
    }
}
