/*
 * Filters place and trail bundles by tag ids, comparing tags against each bundle's badge groups
 * without regard to case. A null tag list returns every fetched bundle. For places, the
 * "__favourite_" tag also admits any place whose bundle id is a stored favourite. Both methods
 * return an empty list when context is null.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import java.util.Locale

class MapFilter(
        val tagIds: List<String>?,
        val includePlaces: Boolean,
        val includeTrails: Boolean
) {

    fun matchingPlaces(
            context: Context?,
            /* If we've already got a list of places, just pass it in because it's faster */
            pageBundles: List<PageBundle>? = null
    ): List<PageBundle> {
        // This returns empty even when pageBundles was passed in, since a null context ends the
        // call first.
        if (context == null) {
            return emptyList();
        }
        val fetchedPageBundles = pageBundles ?: LanbeTroBundleManager.getBundles(
                context,
                "PageBundles",
                "place",
                PageBundle::class.java
        ) as List<PageBundle>
        val showFavouritesFilter = tagIds?.contains("__favourite_") ?: false;
        val favouriteIds = if (showFavouritesFilter) {
            // If the database instance or its result is null, the favourites list is empty, so the
            // marker matches only a badge group with that exact text.
            BundleDatabase.getInstance()?.queryAllFavourites()?.map { it.id } ?: listOf()
        } else listOf()
        // A non-null but empty tagIds is not the same as null: no place can match, so the result
        // is empty.
        return if (tagIds != null) {
            fetchedPageBundles.filter { placeBundle ->
                if (showFavouritesFilter && favouriteIds.contains(placeBundle.bundleId)) return@filter true;
                placeBundle.badgeGroups.any {
                    /* TODO: Why on earth do we not have consistent lowercase?? */
                    tagIds.map { it.lowercase(Locale.US) }.contains(it.lowercase(Locale.US)
                )
                }
            }
        } else fetchedPageBundles;
    }

    fun matchingRoutes(context: Context?): List<TrailBundle> {
        if (context == null) {
            return emptyList();
        }
        val fetchedTrailBundles = LanbeTroBundleManager.getBundles(
                context,
                "Trails",
                null,
                TrailBundle::class.java
        ) as List<TrailBundle>;
        return if (tagIds != null) {
            fetchedTrailBundles.filter {
                // Trails with null badgeGroups are excluded whenever tags are given, and trails
                // get no favourites check.
                trailBundle -> trailBundle.badgeGroups?.any {
                    tagIds.map { it.lowercase(Locale.US) }.contains(it.lowercase(Locale.US))
                } ?: false
            }
        } else {
            fetchedTrailBundles
        };
    }
}
