/*
 * Writes page, place and trail bundles into the BundleDatabase instance fetched once when the
 * updater is built. Each update calls deleteBundle and then addBundle for the bundle's id,
 * labelling it page, place or trail, and then adds one tag metadata entry per badge group.
 * startUpdates and endUpdates wrap a batch in a database transaction and pass the success flag
 * through. If getInstance yields null, every call does nothing.
 */
package uk.co.lanbetro.core

import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

class CmsDatabaseUpdater {
    private val database = BundleDatabase.getInstance()
    /**
     * Matches from each < to the next >, so replacing matches with nothing keeps only the text:
     * "<p>Hi</p>" becomes "Hi".
     */
    private val tagRegex = "<[^>]+>".toRegex()

    fun startUpdates() {
        database?.startTransaction()
    }

    fun endUpdates(success: Boolean) {
        database?.endTransaction(success)
    }

    /**
     * Update details of a place/page bundle in the database.
     */
    fun updateBundle(pagePlace: PageBundle, noTransaction: Boolean = false) {
        // Join the text of the HTML content items and strip the tags.
        val text = pagePlace.contentItems?.filter {
            // Items with empty data are filtered out here so that data[0] cannot go out of range.
            it.type == ContentType.HTML && it.data.isNotEmpty()
        }?.mapNotNull {
            // Null first entries are dropped. A null contentItems list reaches the elvis return
            // before any database call, but an empty list still writes the bundle with empty text.
            it.data[0]
        }?.joinToString(" ")?.replace(tagRegex, "") ?: return

        database?.let { db ->
            db.deleteBundle(pagePlace.bundleId, noTransaction)
            db.addBundle(
                pagePlace.bundleId,
                if (pagePlace.isPage) "page" else "place",
                pagePlace.title,
                pagePlace.subtitle,
                text,
                pagePlace.latitude,
                pagePlace.longitude,
                true
            )
            pagePlace.badgeGroups?.forEach {
                db.addBundleMetadata(
                    pagePlace.bundleId,
                    "tag",
                    "name",
                    it
                )
            }
        }
    }

    /**
     * Update details of a trail bundle in the database.
     */
    fun updateTrail(trail: TrailBundle, noTransaction: Boolean = false) {
        database?.let { db ->
            db.deleteBundle(trail.bundleId, noTransaction)
            db.addBundle(
                trail.bundleId,
                "trail",
                trail.title,
                trail.routeDescription,
                null,
                trail.latitude,
                trail.longitude,
                noTransaction
            )
            trail.badgeGroups?.forEach {
                db.addBundleMetadata(
                    trail.bundleId,
                    "tag",
                    "name",
                    it
                )
            }
        }
    }
}
