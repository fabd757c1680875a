/*
 * Keeps a local SQLite table of downloadable assets, one row per asset, looked up by the asset's
 * resource id and recording its pending action, size and timestamp. Callers pass asset lists to
 * update. It inserts unseen assets marked for download, and it refreshes known assets only when
 * the incoming copy is newer. A downloader reads resourcesToDownload, then calls
 * markResourceAsDownloaded to set the action to NONE and store the fetched size. Every query runs
 * inside Anko's use block on the one helper handed out by getInstance.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.model.LanbeTroBundle

/**
 * Database name "magnus", schema version 1; because onUpgrade is empty, raising the version alone
 * leaves the existing table unchanged.
 */
class MagnusUpdaterDatabase(context: Context): ManagedSQLiteOpenHelper(context, "magnus", null, 1) {

    private val resourceTable = "resource"

    override fun onCreate(database: SQLiteDatabase?) {
        // The if-not-exists flag is true, so the call does not fail when the table already exists;
        // the columns match the fields DbResourceRowParser reads back.
        database?.createTable(
            resourceTable,
            true,
            attrId to INTEGER + PRIMARY_KEY + UNIQUE,
            attrPath to TEXT + UNIQUE,
            attrMagnusId to TEXT,
            attrType to TEXT,
            attrSize to INTEGER,
            attrLastUpdated to INTEGER,
            attrParent to TEXT,
            attrAction to TEXT,
            attrSection to TEXT,
            attrUrl to TEXT
        )
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun deleteAllInSection(section: String) {
        use {
            // Anko substitutes the {sectionId} placeholder with the escaped argument, so the
            // section value is never spliced into the SQL text.
            delete(resourceTable, "$attrSection = {sectionId}", "sectionId" to section)
        }
    }

    fun deleteAllWithParent(parentId: String) {
        use {
            delete(resourceTable, "$attrParent = {parentId}", "parentId" to parentId)
        }
    }

    /**
     * Returns the first row whose magnusId equals the asset's resourceId, or null when there is
     * none; a null result makes update insert instead of refresh.
     */
    private fun dbResource(asset: DownloadableAsset): MagnusDbResource? {
        return use {
            select(resourceTable)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to asset.resourceId)
                .exec {
                    parseList(DbResourceRowParser())
                }
        }.firstOrNull()
    }

    fun update(assets: List<DownloadableAsset>, bundle: LanbeTroBundle, section: String) {
        assets.forEach {
            update(it, bundle, section)
        }
    }

    fun update(asset: DownloadableAsset, bundle: LanbeTroBundle, section: String) {
        val record = dbResource(asset)
        // A null action and any action other than DownloadThenCropToIcon both map to plain
        // DOWNLOAD.
        val action = asset.action.let {
            if (it != null) {
                when (it) {
                    DownloadableAsset.ContentAction.DownloadThenCropToIcon -> MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON
                    else -> MagnusDbAction.DOWNLOAD
                }
            } else {
                MagnusDbAction.DOWNLOAD
            }
        }

        if (record == null) {
            val assetFilename = toRelativePath(bundle.pathToBundleContent.absolutePath)
            val obj = MagnusDbResource.createFrom(asset, assetFilename)
            obj.section = section
            // A new asset is inserted only when path, type, lastUpdated and section are all set;
            // otherwise it is skipped without error. Null size, parent and url are stored as 0 or
            // an empty string.
            if (obj.path != null && obj.type != null && obj.lastUpdated != null && obj.section != null) {
                use {
                    insert(resourceTable,
                        attrPath to obj.path,
                        attrMagnusId to obj.magnusId,
                        attrType to obj.type,
                        attrSize to (obj.size ?: 0L),
                        attrLastUpdated to obj.lastUpdated!!.time,
                        attrParent to (obj.parent ?: ""),
                        attrAction to action.action,
                        attrSection to obj.section,
                        attrUrl to (obj.url ?: "")
                    )
                }
            }
        } else {
            // An existing row changes only if its stored time is older. For example, stored 100
            // and incoming 200 overwrites size, time and action, queuing it again; equal times, or
            // a null stored time, leave the row untouched.
            if (record.lastUpdated != null && record.lastUpdated!! < asset.lastUpdated) {
                use {
                    update(resourceTable,
                        attrSize to asset.size,
                        attrLastUpdated to asset.lastUpdated!!.time,
                        attrAction to action.action
                    ).whereArgs("$attrMagnusId = {assetId}", "assetId" to asset.resourceId)
                        .exec()
                }
            }
        }
    }

    fun resourcesToDownload(): List<MagnusDbResource> {
        return use {
            // Matches both download actions, so rows set to NONE are excluded.
            select(resourceTable)
                .whereArgs("$attrAction = {download} or $attrAction = {downloadThenCrop}",
                "download" to MagnusDbAction.DOWNLOAD.action,
                "downloadThenCrop" to MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON.action
            ).exec {
                    parseList(DbResourceRowParser())
            }
        }
    }

    /**
     * Selects only rows with a positive stored size; a size of 0, which is the insert default and
     * what markResourceAsToDownloaded writes, keeps a row out of this list.
     */
    fun resourcesToPotentiallyDelete(): List<MagnusDbResource> {
        return use {
            select(resourceTable)
                .whereArgs("$attrSize > 0")
                .exec {
                    parseList(DbResourceRowParser())
                }
        }
    }

    fun markResourceAsDownloaded(resource: MagnusDbResource, downloadedSize: Long) {
        // A resource without a magnusId cannot be matched to a row, so it returns without writing.
        val id = resource.magnusId ?: return
        use {
            update(resourceTable, attrAction to MagnusDbAction.NONE.action, attrSize to downloadedSize)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to id)
                .exec()
        }
    }

    fun markResourceAsToDownloaded(resource: MagnusDbResource, downloadedSize: Long) {
        val id = resource.magnusId ?: return
        use {
            // Resets the action to DOWNLOAD and the size to 0, moving the row back into
            // resourcesToDownload and out of resourcesToPotentiallyDelete.
            update(resourceTable, attrAction to MagnusDbAction.DOWNLOAD.action, attrSize to 0)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to id)
                .exec()
        }
    }

    private fun toRelativePath(path: String): String {
        // Returns the path unchanged.
        return path
    }

    companion object {
        const val attrId = "id"
        const val attrPath = "path"
        const val attrMagnusId = "magnusId"
        const val attrType = "type"
        const val attrSize = "size"
        const val attrLastUpdated = "lastUpdated"
        const val attrParent = "parent"
        const val attrAction = "action"
        const val attrSection = "section"
        const val attrUrl = "url"

        private var instance: MagnusUpdaterDatabase? = null

        /**
         * Synchronized so concurrent first calls create only one helper; once it exists, the
         * context passed to later calls is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): MagnusUpdaterDatabase {
            if (instance == null) {
                instance = MagnusUpdaterDatabase(context)
            }
            return instance!!
        }
    }


}
