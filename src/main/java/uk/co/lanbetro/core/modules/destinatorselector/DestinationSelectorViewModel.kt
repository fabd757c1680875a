/*
 * Builds the list of map destinations once, at construction, from the badge-group, trail and place
 * bundles read through LanbeTroBundleManager. Each badge group becomes one Destination only when
 * at least one trail carries it and a place page carries both it and the info-place tag. Otherwise
 * it is dropped. The place supplies the title and coordinates, the matching trails supply the ids,
 * and theme keys and drawable resources supply the colour and pin.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

internal class DestinationSelectorViewModel(context: Context) {
    val destinations: List<Destination>

    /**
     * These badge names are matched case-sensitively against the unlowered badge lists: one picks
     * the primary trail, one picks the info place and one sets the coming-soon flag.
     */
    companion object {
        const val primaryTrailTag = "PrimaryTrail"
        const val trailInfoPlaceTag = "DestinationInfoPlace"
        const val comingSoonTag = "comingsoon"
    }

    init {
        destinations = constructDestinations(context)
    }

    private fun constructDestinations(context: Context): List<Destination> {
        val badgeGroupsBundle = LanbeTroBundleManager.getSingletonBundle(context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle
        // With no badge groups the result is an empty list, and trails and places are never read.
        val badgeGroups = badgeGroupsBundle.badgeGroups ?: return emptyList()
        val trails = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as List<TrailBundle>
        val places = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java) as List<PageBundle>

        // Badge groups that cannot form a destination are dropped, so the list can be shorter than
        // the badge groups.
        return badgeGroups.mapNotNull { badgeGroup ->
            constructDestination(context, badgeGroup, trails, places)
        }
    }

    private fun constructDestination(context: Context, badgeGroup: BadgeGroup, trails: List<TrailBundle>, places: List<PageBundle>): Destination? {
        val badgeGroupId = badgeGroup.id ?: return null
        // Trail badge names are lowercased before the comparison, while the badge group id is
        // compared as it is.
        val trailsWithBadge = trails.filter { trail ->
            trail.getBadgeGroups().map { it.lowercase() }.contains(badgeGroupId)
        }
        if (trailsWithBadge.isEmpty()) return null

        val primaryTrail = if (trailsWithBadge.size == 1) {
            trailsWithBadge[0]
        } else {
            // With several trails, one tagged PrimaryTrail is chosen; otherwise the first in
            // bundle order is used.
            trailsWithBadge.find { trail -> trail.getBadgeGroups().contains(primaryTrailTag) } ?: trailsWithBadge[0]
        }

        val infoPlace = places.find { place ->
            place.getBadgeGroups().map { it.lowercase() }.contains(badgeGroupId) &&
                    place.getBadgeGroups().contains(trailInfoPlaceTag)
        } ?: return null

        val destinationName = infoPlace.getTitle() ?: return null
        val pinIconFilename = "pin_destination_${badgeGroup.id}"
        var identifier = context.resources.getIdentifier(pinIconFilename, "drawable", context.packageName)
        // getIdentifier returns 0 when no drawable is named after the id, so the default pin is
        // used.
        if (identifier == 0) identifier = R.drawable.map_pin_default

        // Spaces are stripped from the id, so an id of "north coast" looks up
        // modules.destinations.northcoast_primary_color before falling back to the shared colour.
        val themeColourFilename = "modules.destinations.${badgeGroupId.replace(" ", "")}_primary_color"
        val markerColour = if (Theme.getInstance().has(themeColourFilename)) {
            Theme.getInstance().getColor(themeColourFilename)
        } else {
            Theme.getInstance().getColor("modules.destinations.primary_color")
        }

        return Destination(
            title = destinationName,
            relatedPageBundle = infoPlace.getBundleId(),
            primaryColor = markerColour,
            latitude = infoPlace.getLatitude(),
            longitude = infoPlace.getLongitude(),
            trailIds = trailsWithBadge.map { it.getBundleId() },
            primaryTrailId = primaryTrail.getBundleId(),
            pinId = identifier,
            comingSoon = primaryTrail.getBadgeGroups().contains(comingSoonTag)
        )
    }
}
