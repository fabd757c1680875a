/*
 * Renders named dynamic blocks as HTML fragments built from trail data. expandBlock dispatches on
 * the block name. One block sums the distances of completed trails, and the other shows the active
 * trail with a tap target. Unknown names, missing bundles or an absent localised string give an
 * empty string, which then replaces the placeholder.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager

class DynamicBlocks(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so an Activity given to the
     * constructor is not retained.
     */
    private val context = context.applicationContext

    fun expandBlock(
        named: String,
        argString: String?,
        page: PageBundle
    ): String {
        return when {
            named == "completed_trail_distance" -> {
                blockCompletedTrailDistance()
            }
            named == "active_trail" -> {
                blockActiveTrail()
            }
            else -> ""
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun blockCompletedTrailDistance(): String {
        val bundles = (LanbeTroBundleManager.getBundles(
            context,
            "Trails",
            null,
            TrailBundle::class.java
        ) as? List<TrailBundle>)!!

        val completedManager = TrailCompletionManager(context)
        val totalDistance = bundles.mapNotNull {
            if (completedManager.isTrailCompleted(it.bundleId)) {
                // Takes the first run of digits as the distance. "12.5 km" splits on non-digits
                // into "12", "5", …, so 12 is added and the fraction is dropped. Text with no
                // digits adds nothing.
                it.distance.split(Regex("\\D")).firstOrNull { part -> part.isNotEmpty() }?.toFloatOrNull()
            } else null
        }.sum()

        // The localised string is used as a format pattern that receives the Float total; if it is
        // missing, the block renders as empty.
        val str = Localiser.stringForIdentifier("BlockCompletedTrailDistance")
        return str?.let { s ->
            "<div class='block-completed-trail-distance'>" + s.format(totalDistance) + "</div>"
        } ?: ""
    }

    private fun blockActiveTrail(): String {
        val completedManager = TrailCompletionManager(context)
        // With no active trail, or no bundle for its id, the block renders as empty.
        val activeTrailId = completedManager.activeTrail() ?: return ""
        val trail = LanbeTroBundleManager.getBundle(
            context,
            activeTrailId,
            "Trails",
            null,
            TrailBundle::class.java
        ) ?: return ""

        // The two variants differ only in the localised string, which is picked by whether the
        // active trail is paused.
        val title = if (completedManager.isActiveTrailPaused()) {
            "<div class='block-active-trail-info'>${Localiser.stringForIdentifier("BlockActiveTrailInfoPaused")}</div>"
        } else {
            "<div class='block-active-trail-info'>${Localiser.stringForIdentifier("BlockActiveTrailInfo")}</div>"
        }

        // Tapping the block calls the page's wt() JavaScript function with "trail/<bundleId>".
        return """
            <div class='block-active-trail' onclick='wt("trail/${trail.bundleId}")'>
                $title
                <div class='block-active-trail-name'>${trail.title}</div>
            </div>
        """
    }

}
