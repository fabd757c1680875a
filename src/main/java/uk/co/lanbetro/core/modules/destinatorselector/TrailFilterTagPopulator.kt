/*
 * Turns a trail's filter badge names into tags and shows them as a row of icons. filterTags keeps
 * the badge names that start with _filter_ and have a drawable of the same name, sorts them by
 * name and labels them from Localiser or with the raw name. populate then clears a container and
 * adds one ImageView per tag.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

internal class TrailFilterTagPopulator {
    private val theme = Theme.getInstance()

    @SuppressLint("RestrictedApi")
    fun populate(tags: List<TrailFilterTag>, container: LinearLayout, size: Int? = 24, spacing: Int = 8) {
        // Clearing first makes repeated calls replace the icons rather than append to them.
        container.removeAllViews()
        val sizeInPixels = size?.let { theme.dpToPixels(container.context, it) }
        val spacingInPixels = theme.dpToPixels(container.context, spacing)
        tags.forEach { trailFilterTag ->
            val imageView = ImageView(container.context).apply {
                layoutParams = if (sizeInPixels != null) {
                    LinearLayout.LayoutParams(sizeInPixels, sizeInPixels).apply {
                        setMargins(0, 0, spacingInPixels, 0)
                    }
                } else {
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(0, 0, spacingInPixels, 0)
                    }
                }
                setImageResource(trailFilterTag.icon)
                contentDescription = trailFilterTag.localisedLabel
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // Tint is applied only when the theme defines the key, so otherwise icons keep their
            // drawable colours.
            if (theme.has("modules.trails.trail_filter_tag_tint")) {
                theme.applyTintToImage("modules.trails.trail_filter_tag_tint", imageView)
            }
            container.addView(imageView)
        }
    }

    fun filterTags(trail: TrailBundle, context: Context): List<TrailFilterTag> {
        return trail.getBadgeGroups()
            .filter { it.startsWith("_filter_") }
            .sorted()
            .mapNotNull { filterTagName ->
                val resourceId = context.resources.getIdentifier(
                    filterTagName, "drawable", context.packageName
                )
                // Names without a matching drawable are dropped, so a tag appears only if it has
                // an image.
                if (resourceId != 0) {
                    TrailFilterTag(
                        filterTagName, resourceId,
                        Localiser.stringForIdentifier(filterTagName) ?: filterTagName
                    )
                } else null
            }
    }
}
