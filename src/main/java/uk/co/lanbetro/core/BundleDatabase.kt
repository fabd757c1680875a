/*
 * Keeps content bundles, their metadata, images, categories, user activity and a full-text search
 * index in one local SQLite database, and reads them back as lists of model objects. setup creates
 * one shared instance and getInstance returns it. Write methods build ContentValues and insert or
 * delete rows. Some of them open their own transaction, while addBundle and deleteBundle can
 * instead join a batch that the caller opens with startTransaction and closes with endTransaction.
 * Read methods run SQL with bound arguments, walk the cursor from the first row onward, and turn
 * each row into an object, mostly through the private converters. They close the cursor in a
 * finally block. The tables are linked only by matching bundleId or associatedId strings.
 */
package uk.co.lanbetro.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.wordpress.WordPressImage

/**
 * The database file is named "bundle" at schema version 1. onCreate runs only when that file does
 * not exist yet, so the CREATE statements never touch an existing database.
 */
class BundleDatabase(context: Context) : SQLiteOpenHelper(context, "bundle", null, 1) {

    companion object {

        /**
         * The taxonomy values "tag" and "taxonomy" are written as literals in the queryAllBundles
         * and queryTags SQL, so renaming these constants will not change those queries.
         */
        const val TAXONOMY_TAG = "tag"
        const val TAXONOMY_CATEGORY = "category"
        const val TAXONOMY_TAXONOMY = "taxonomy"

        const val TAXONOMY_DATES = "dates"

        const val METADATA_NAME = "name"
        const val METADATA_START = "start"
        const val METADATA_END = "end"

        const val ACTIVITY_TYPE_FAVOURITE = "favourite"
        const val ACTIVITY_TYPE_VIEW = "view"

        const val IMAGE_TYPE_BUNDLE = "bundle"
        const val IMAGE_TYPE_CATEGORY = "category"

        /**
         * This stays null until setup runs. Each later setup call replaces it with a new helper.
         */
        private var instance: BundleDatabase? = null

        fun setup(context: Context): BundleDatabase {
            // The application context is used so the shared helper does not keep a reference to a
            // shorter-lived context such as an Activity.
            instance = BundleDatabase(context.applicationContext)
            return instance!!
        }

        fun getInstance(): BundleDatabase? {
            return instance
        }

    }

    /**
     * Every stored timestamp gets a literal ".000" in place of real milliseconds.
     * imageResultToImage parses values with this same formatter, so any stored date must keep this
     * exact shape.
     */
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.000'", Locale.UK)

    /** Transactions: must be used when making batch updates. */

    fun startTransaction() = writableDatabase.beginTransaction()

    /**
     * Passing false skips setTransactionSuccessful, so endTransaction rolls back everything
     * written since startTransaction. Every startTransaction needs exactly one matching call here.
     */
    fun endTransaction(success: Boolean) {
        if (success) {
            writableDatabase.setTransactionSuccessful()
        }
        writableDatabase.endTransaction()
    }

    /** Bundle rows: insert and delete. */

    fun addBundle(
        bundleId: String,
        type: String,
        name: String,
        description: String?,
        content: String?,
        latitude: Double = 0.0,
        longitude: Double = 0.0,
        noTransaction: Boolean = false) {

        // Bundles table entry
        val bundleValues = ContentValues()
        // bundleId is the primary key of the bundle table, so inserting an id that already exists
        // fails for this row. The search row below is still attempted.
        bundleValues.put("bundleId", bundleId)
        bundleValues.put("type", type)
        bundleValues.put("name", name)
        if (description != null) bundleValues.put("description", description) else bundleValues.putNull("description")
        if (content != null) bundleValues.put("content", content) else bundleValues.putNull("content")
        bundleValues.put("latitude", latitude)
        bundleValues.put("longitude", longitude)

        // Search table entry
        val searchValues = ContentValues()
        searchValues.put("bundleId", bundleId)
        searchValues.put("title", name)
        // Null parts are dropped before joining. For example, description "A" with content null
        // gives "A", and both null gives an empty string.
        searchValues.put("content", listOfNotNull(description, content).joinToString(" "))

        try {
            // When noTransaction is true, no transaction is opened here. The two inserts then
            // depend on a batch the caller opened with startTransaction.
            if (!noTransaction) writableDatabase.beginTransaction()
            writableDatabase.insert("bundle", null, bundleValues)
            writableDatabase.insert("search", null, searchValues)
            if (!noTransaction) writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            if (!noTransaction) writableDatabase.endTransaction()
        }
    }

    /**
     * The key is stored in the column key_. There is no uniqueness check, so calling this twice
     * with the same values stores two identical rows.
     */
    fun addBundleMetadata(bundleId: String, taxonomy: String, key: String, value: String) {
        val values = ContentValues()
        values.put("bundleId", bundleId)
        values.put("taxonomy", taxonomy)
        values.put("key_", key)
        values.put("value", value)
        writableDatabase.insert("metadata", null, values)
    }

    /**
     * This removes the bundle row, its metadata, its bundle-type images and its search row.
     * Activity rows such as favourites are left in place. A favourite for a deleted bundle stops
     * appearing in queries, because those queries inner-join on bundle.
     */
    fun deleteBundle(bundleId: String, noTransaction: Boolean = false) {
        try {
            if (!noTransaction) writableDatabase.beginTransaction()
            writableDatabase.delete("bundle", "bundleId = ?", arrayOf(bundleId))
            writableDatabase.delete("metadata", "bundleId = ?", arrayOf(bundleId))
            writableDatabase.delete("image", "associatedId = ? AND type = ?", arrayOf(bundleId, IMAGE_TYPE_BUNDLE))
            writableDatabase.delete("search", "bundleId = ?", arrayOf(bundleId))
            if (!noTransaction) writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            if (!noTransaction) writableDatabase.endTransaction()
        }
    }

    /** Image rows: insert. */

    fun addImage(associatedId: String, type: String, size: String, url: String,
                 relativePath: String, fileSize: Int, downloaded: Date?) {
        val values = ContentValues()
        values.put("associatedId", associatedId)
        values.put("type", type)
        values.put("size", size)
        values.put("url", url)
        values.put("relativePath", relativePath)
        values.put("fileSize", fileSize)
        // A null date is stored as SQL NULL. queryImagesToDownload looks for exactly that, so the
        // image counts as not yet downloaded.
        if (downloaded != null) values.put("downloaded", dateFormatter.format(downloaded)) else values.putNull("downloaded")
        try {
            // Any exception from the insert is caught and only printed, so the caller never learns
            // whether the row was stored.
            writableDatabase.insert("image", null, values)
        } catch (e: Exception) {
            print("Error adding image")
        }
    }

    /** Category rows: insert. */

    fun addCategoryNoImage(categoryId: String, parentId: String, name: String) {
        addCategory(categoryId, parentId, name, null)
    }

    /**
     * The category table has no primary key. The delete-then-insert below is what keeps each (id,
     * parentId) pair to a single row.
     */
    fun addCategory(categoryId: String, parentId: String, name: String, thumbnail: WordPressImage?) {

        // We want to ensure all this happens, or it doesn't happen at all.
        try {
            writableDatabase.beginTransaction()

            // First make sure there is no current category record.
            writableDatabase.delete("category", "id = ? AND parentId = ?", arrayOf(categoryId, parentId))
            // Only category-type images for this id are removed. A bundle with the same id keeps
            // its images because of the type filter.
            writableDatabase.delete("image", "associatedId = ? AND type = ?", arrayOf(categoryId, IMAGE_TYPE_CATEGORY))

            // Then insert the category.
            val values = ContentValues()
            values.put("id", categoryId)
            values.put("parentId", parentId)
            values.put("name", name)
            writableDatabase.insert("category", null, values)

            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            print("Problem!")
            // If the delete or insert throws, the method returns here. The finally block still
            // ends the transaction without committing, and no image row is added.
            return
        } finally {
            writableDatabase.endTransaction()
        }

        // Without a thumbnail, the image row still gets size "thumbnail", an empty url and a file
        // size of 0. With downloaded null, queryImagesToDownload will list it.
        val realSize = thumbnail?.sizeName ?: "thumbnail"
        val realUrl = thumbnail?.url ?: ""
        val relativePath = BundleBodyItem.filenameFromUrlString(thumbnail?.url ?: "")
        val realFileSize = thumbnail?.fileSize ?: 0

        // This insert runs after the transaction has committed. A failure here leaves the category
        // in place with no image row.
        addImage(
            categoryId,
            IMAGE_TYPE_CATEGORY,
            realSize,
            realUrl,
            relativePath,
            realFileSize,
            null
        )
    }

    /** Activity rows: insert. */

    fun addActivity(bundleId: String, activityType: String) {
        val values = ContentValues()
        values.put("bundleId", bundleId)
        values.put("activityType", activityType)
        values.put("date", dateFormatter.format(Date()))
        writableDatabase.insert("activity", null, values)
    }

    /**
     * Deleting before inserting inside one transaction leaves at most one favourite row per
     * bundle, and it refreshes the stored date. An exception rolls back both steps and is ignored.
     */
    fun addFavourite(bundleId: String) {
        try {
            writableDatabase.beginTransaction()
            writableDatabase.delete("activity",
                "bundleId = ? AND activityType = ?", arrayOf(bundleId, ACTIVITY_TYPE_FAVOURITE))
            val values = ContentValues()
            values.put("bundleId", bundleId)
            values.put("activityType", ACTIVITY_TYPE_FAVOURITE)
            values.put("date", dateFormatter.format(Date()))
            writableDatabase.insert("activity", null, values)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * All favourite rows for the bundle are removed. Rows of any other activity type stay.
     */
    fun removeFavourite(bundleId: String) {
        writableDatabase.delete("activity",
            "bundleId = ? AND activityType = ?", arrayOf(bundleId, ACTIVITY_TYPE_FAVOURITE))
    }

    fun isFavourite(bundleId: String): Boolean {
        // The SQL already filters by bundleId, so this is true whenever the join finds at least
        // one favourite row whose bundle row still exists.
        return queryFavourite(bundleId).any { it.id == bundleId }
    }

    /** Querying. */

    fun queryFavourite(bundleId: String): List<DatabaseBundle> {
        val bundles = ArrayList<DatabaseBundle>()
        // The literal 'favourite' must match ACTIVITY_TYPE_FAVOURITE. The inner join hides
        // favourites whose bundle row has been deleted.
        val results = readableDatabase.rawQuery("""
SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.content, bundle.latitude, bundle.longitude
FROM bundle INNER JOIN activity ON bundle.bundleId = activity.bundleId WHERE
activity.activityType = 'favourite' AND bundle.bundleId = ?
        """, arrayOf(bundleId))
        try {
            if (results.moveToFirst()) {
                do {
                    // Rows where bundleId, type or name is null are skipped by resultToBundle. An
                    // exception stops the loop, and the rows collected so far are returned.
                    resultToBundle(results)?.let { bundles.add(it) }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("BundleDatabase failed to get favourites")
        } finally {
            if (!results.isClosed) results.close()
        }
        return bundles
    }

    fun queryAllFavourites(): List<DatabaseBundle> {
        val bundles = ArrayList<DatabaseBundle>()
        // Each favourite activity row produces one result. addFavourite keeps that to one per
        // bundle, but rows inserted through addActivity with the favourite type would appear more
        // than once.
        val results = readableDatabase.rawQuery("""
SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.content, bundle.latitude, bundle.longitude
FROM bundle INNER JOIN activity ON bundle.bundleId = activity.bundleId WHERE
activity.activityType = 'favourite'
        """, emptyArray())
        try {
            if (results.moveToFirst()) {
                do {
                    resultToBundle(results)?.let { bundles.add(it) }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("BundleDatabase failed to get favourites")
        } finally {
            if (!results.isClosed) results.close()
        }
        return bundles
    }

    fun queryAllBundleIds(): List<String> {
        val ids = ArrayList<String>()
        // This reads only the primary key column, so each id appears once.
        val results = readableDatabase.rawQuery("SELECT bundleId FROM bundle", emptyArray())
        try {
            if (results.moveToFirst()) {
                do {
                    ids.add(results.getString(0))
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return ids
    }

    /**
     * The inner join with metadata means a bundle with no metadata rows is never returned, even
     * when tags is empty.
     */
    fun queryAllBundles(prefix: String, tags: List<String> = listOf()): List<DatabaseBundle> {

        val bundles = ArrayList<DatabaseBundle>()

        // The prefix is bound as an argument rather than written into the SQL.
        val query = mutableListOf("""
            SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.latitude, bundle.longitude
            FROM bundle INNER JOIN metadata ON bundle.bundleId = metadata.bundleId WHERE
            bundle.bundleId LIKE ?
            """)

        // A bundle matches when its id starts with the prefix. For example, prefix "abc" is bound
        // as "abc%".
        val args = mutableListOf("$prefix%")

        // For example, tags ["a", "b"] add "AND (tag or taxonomy filter) AND ( metadata.value = ?
        // OR metadata.value = ? )" and extend the arguments to ["abc%", "a", "b"]. A bundle
        // matching any one of the tags is included.
        if (tags.isNotEmpty()) {
            query.add("AND (metadata.taxonomy = 'tag' OR metadata.taxonomy = 'taxonomy') AND (")
            query.add(tags.joinToString(" OR ") { "metadata.value = ?" })
            query.add(")")
            args.addAll(tags)
        }

        // This SELECT has no content column. resultToBundle therefore finds index -1 for it and
        // sets content to an empty string for every bundle returned here.
        val results = readableDatabase.rawQuery(query.joinToString(" "), args.toTypedArray())
        try {
            if (results.moveToFirst()) {
                do {
                    resultToBundle(results)?.let {
                        // The query means duplication is more likely: check for that.
                        if (!bundles.any { bundle -> bundle.id == it.id }) {
                            bundles.add(it)
                        }
                    }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("Error running BundleDatabase query: $e")
        } finally {
            if (!results.isClosed) results.close()
        }
        return bundles
    }

    fun queryAllCategories(): List<DatabaseCategory> {
        val categories = ArrayList<DatabaseCategory>()
        // Categories are joined to the metadata rows whose value equals the category id under
        // taxonomy 'category' and key 'name'. The count is the number of such rows. Grouping is by
        // name, so categories sharing a name come out as one row, and categories with no matching
        // metadata are left out.
        val results = readableDatabase.rawQuery("""
           SELECT category.id, category.parentId, category.name, COUNT(metadata.bundleId)
           FROM category
           INNER JOIN metadata ON category.id = metadata.value
           WHERE metadata.taxonomy = 'category' AND metadata.key_ = 'name' GROUP BY category.name;
        """, emptyArray())
        try {
            if (results.moveToFirst()) {
                do {
                    // Columns are read by position, in the order of the SELECT list.
                    categories.add(DatabaseCategory(
                        results.getString(0),
                        results.getString(1),
                        results.getString(2),
                        results.getInt(3)))
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return categories
    }

    fun queryInCategory(categoryId: String): List<DatabaseBundle> {
        val bundles = ArrayList<DatabaseBundle>()
        // The category id is matched against the metadata value column, following the same
        // convention as queryAllCategories.
        val results = readableDatabase.rawQuery("""
           SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.content, bundle.latitude, bundle.longitude
           FROM bundle
           INNER JOIN metadata ON bundle.bundleId = metadata.bundleId
           WHERE metadata.taxonomy = 'category' AND key_ = 'name' AND value = ?
        """, arrayOf(categoryId))
        try {
            if (results.moveToFirst()) {
                do {
                    resultToBundle(results)?.let { bundles.add(it) }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return bundles
    }

    fun queryMetadata(bundleId: String): List<DatabaseBundleData> {
        val metadata = ArrayList<DatabaseBundleData>()
        // SELECT * returns the columns in the order declared in onCreate, which resultToBundleData
        // relies on.
        val results = readableDatabase.rawQuery("SELECT * FROM metadata WHERE bundleId = ?", arrayOf(bundleId))
        try {
            if (results.moveToFirst()) {
                do {
                    metadata.add(resultToBundleData(results))
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return metadata
    }

    fun queryMetadata(taxonomy: String, key: String, value: String?): List<DatabaseBundleData> {
        val metadata = ArrayList<DatabaseBundleData>()
        // A null value means "any value" rather than "value IS NULL", so every row with this
        // taxonomy and key is returned.
        val results = if (value != null) {
            val arguments = arrayOf(taxonomy, key, value)
            readableDatabase.rawQuery("SELECT * FROM metadata WHERE " +
                    "taxonomy = ? AND key_ = ? AND value = ?", arguments)
        } else {
            val arguments = arrayOf(taxonomy, key)
            readableDatabase.rawQuery("SELECT * FROM metadata WHERE " +
                    "taxonomy = ? AND key_ = ?", arguments)
        }
        try {
            if (results.moveToFirst()) {
                do {
                    metadata.add(resultToBundleData(results))
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return metadata
    }

    fun queryImagesToDownload(pageBundleWriter: PageBundleWriter,): List<DownloadableAsset> {
        val output = ArrayList<DownloadableAsset>()
        // Only thumbnail-size images whose downloaded column is still NULL are returned. Because
        // of this filter, no gallery-size image ever reaches imageResultToDownloadableAsset from
        // here.
        val results = readableDatabase.rawQuery("SELECT * FROM image WHERE size = 'thumbnail' AND downloaded IS NULL", emptyArray())
        try {
            if (results.moveToFirst()) {
                do {
                    imageResultToDownloadableAsset(results, pageBundleWriter)?.let { output.add(it) }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return output
    }

    fun queryImagesFor(associatedId: String, type: String): List<DatabaseBundleImage> {
        val metadata = ArrayList<DatabaseBundleImage>()
        // The type argument is expected to be IMAGE_TYPE_BUNDLE or IMAGE_TYPE_CATEGORY, since
        // those are the values stored by this class.
        val results = readableDatabase.rawQuery("SELECT * FROM image WHERE associatedId = ? AND type = ?", arrayOf(associatedId, type))
        try {
            if (results.moveToFirst()) {
                do {
                    imageResultToImage(results)?.let { metadata.add(it) }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return metadata
    }

    fun queryImageUrlForRelativePath(relativePath: String): String? {
        // If several image rows share a relative path, the url of whichever row SQLite returns
        // first is used. The result is null when there is no match.
        val results = readableDatabase.rawQuery("SELECT url FROM image WHERE relativePath = ?", arrayOf(relativePath))
        try {
            if (results.moveToFirst()) {
                return results.getString(0)
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return null
    }

    fun querySearch(text: String): List<DatabaseSearchResult> {
        val trimmedTerm = text.trim()
        // An empty or whitespace-only search returns an empty list without querying.
        if (trimmedTerm.isEmpty()) return listOf()
        val output = ArrayList<DatabaseSearchResult>()
        // Columns 0 to 2 follow the FTS5 declaration order: bundleId, title, content. GROUP BY
        // keeps one row per bundle, ordered by rank.
        // Each word is sent as a quoted string so punctuation is tokenized rather than parsed as
        // query syntax; the words are still all required. Text the user quoted stays query syntax.
        val matchTerm = if (trimmedTerm.contains('"')) trimmedTerm
            else trimmedTerm.split(Regex("\\s+")).joinToString(" ") { "\"" + it + "\"" }
        val results = readableDatabase.rawQuery("SELECT * FROM search WHERE search MATCH ? GROUP by bundleId ORDER BY rank", arrayOf(matchTerm))
        try {
            if (results.moveToFirst()) {
                do {
                    val bundleId = results.getString(0)
                    val title = results.getString(1)
                    val content = results.getString(2)
                    // Rows with a null column are skipped. addBundle always writes a non-null
                    // content string, even if it is empty.
                    if (bundleId != null && title != null && content != null) {
                        output.add(DatabaseSearchResult(bundleId, title, content))
                    }
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return output
    }

    fun queryTags(): List<String> {
        val tags = ArrayList<String>()
        // GROUP BY value gives each distinct tag once. These are the same taxonomies that
        // queryAllBundles filters on.
        val results = readableDatabase.rawQuery("SELECT value " +
                "FROM metadata WHERE taxonomy = 'tag' OR taxonomy = 'taxonomy' GROUP BY value", emptyArray())
        try {
            if (results.moveToFirst()) {
                do {
                    val tag = results.getString(0)
                    if (tag != null) tags.add(tag)
                } while (results.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!results.isClosed) results.close()
        }
        return tags
    }

    /** Converting. */

    private fun imageResultToImage(results: Cursor): DatabaseBundleImage? {
        // Any required text column that is null makes the whole row null, and the caller skips it.
        val associatedId = results.getString(results.getColumnIndex("associatedId")) ?: return null
        val type = results.getString(results.getColumnIndex("type")) ?: return null
        val size = results.getString(results.getColumnIndex("size")) ?: return null
        val url = results.getString(results.getColumnIndex("url")) ?: return null
        val relativePath = results.getString(results.getColumnIndex("relativePath")) ?: return null
        val fileSize = results.getInt(results.getColumnIndex("fileSize"))
        val downloadedString = results.getString(results.getColumnIndex("downloaded"))
        // Parsing uses dateFormatter, so the text must keep the ".000" suffix. A parse failure
        // throws, which stops the calling loop.
        val downloaded: Date? = if (downloadedString != null) dateFormatter.parse(downloadedString) else null
        return DatabaseBundleImage(associatedId, type, url, size, relativePath, fileSize, downloaded)
    }

    private fun imageResultToDownloadableAsset(results: Cursor, pageBundleWriter: PageBundleWriter): DownloadableAsset? {
        val associatedId = results.getString(results.getColumnIndex("associatedId")) ?: return null
        val type = results.getString(results.getColumnIndex("type")) ?: return null
        val size = results.getString(results.getColumnIndex("size")) ?: return null
        val url = results.getString(results.getColumnIndex("url")) ?: return null
        val relativePath = results.getString(results.getColumnIndex("relativePath")) ?: return null

        // The defaults apply to any row that neither branch below matches. From
        // queryImagesToDownload, that means thumbnail rows whose type is neither bundle nor
        // category.
        var contentType = DownloadableAsset.ContentType.TopGalleryImage
        // For example, bundlesRootPath "/r", associatedId "b1" and relativePath "x.jpg" give
        // "/r/b1/x.jpg" when the separator is "/".
        var assetPath = listOf(pageBundleWriter.bundlesRootPath, associatedId, relativePath).joinToString(File.separator)

        if (type == "bundle" && size == "thumbnail") {
            contentType = DownloadableAsset.ContentType.Icon
            assetPath = listOf(pageBundleWriter.bundlesRootPath, associatedId, relativePath).joinToString(File.separator)
        } else if (type == "category") {
            contentType = DownloadableAsset.ContentType.Icon
            // Category images go into the media bundle's images folder instead of under a bundle
            // id. MediaLibrary.mediaBundle and its content path must already be set, otherwise the
            // !! throws and the calling loop stops.
            assetPath = listOf(MediaLibrary.mediaBundle!!.pathToBundleContent!!, "images", relativePath).joinToString(File.separator)
        }

        val downloadableAsset = DownloadableAsset(relativePath, url, contentType)
        downloadableAsset.path = assetPath
        return downloadableAsset
    }

    /**
     * The positions follow the metadata schema: 0 is the row id, which is skipped, then bundleId,
     * taxonomy, key_ and value. Null text becomes an empty string, except value, which may stay
     * null.
     */
    private fun resultToBundleData(results: Cursor): DatabaseBundleData {
        return DatabaseBundleData(
            results.getString(1) ?: "",
            results.getString(2) ?: "",
            results.getString(3) ?: "",
            results.getString(4))
    }

    private fun resultToBundle(results: Cursor): DatabaseBundle? {
        // Columns are looked up by name, so the same converter serves queries with different
        // column lists.
        val id = results.getString(results.getColumnIndex("bundleId")) ?: return null
        val type = results.getString(results.getColumnIndex("type")) ?: return null
        val name = results.getString(results.getColumnIndex("name")) ?: return null
        val contentIndex = results.getColumnIndex("content")
        // A missing content column gives an empty string. A column that exists but holds NULL
        // gives null.
        val content = if (contentIndex != -1) results.getString(contentIndex) else ""
        return DatabaseBundle(
            id,
            type,
            name,
            results.getString(results.getColumnIndex("description")),
            content,
            results.getDouble(results.getColumnIndex("latitude")),
            results.getDouble(results.getColumnIndex("longitude")))
    }

    /** Constructing. */

    override fun onCreate(db: SQLiteDatabase?) {
        // metadata, image and activity have integer row ids. The search table is FTS5 with the
        // porter tokenizer wrapping ascii, so words are stemmed. For example, a search for
        // "running" can match "run".
        val sqlStatements = listOf(
            "CREATE TABLE IF NOT EXISTS bundle (bundleId TEXT PRIMARY KEY NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, description TEXT, content TEXT, latitude REAL, longitude REAL);",
            "CREATE TABLE IF NOT EXISTS metadata (id INTEGER PRIMARY KEY NOT NULL, bundleId TEXT NOT NULL, taxonomy TEXT NOT NULL, key_ TEXT NOT NULL, value TEXT);",
            "CREATE TABLE IF NOT EXISTS image (id INTEGER PRIMARY KEY NOT NULL, associatedId TEXT NOT NULL, type TEXT NOT NULL, size TEXT NOT NULL, url TEXT NOT NULL, relativePath TEXT NOT NULL, fileSize INT, downloaded TEXT);",
            "CREATE TABLE IF NOT EXISTS category (id TEXT NOT NULL, parentId TEXT NOT NULL, name TEXT NOT NULL);",
            "CREATE TABLE IF NOT EXISTS activity (id INTEGER PRIMARY KEY NOT NULL, bundleId TEXT NOT NULL, activityType TEXT NOT NULL, date TEXT)",
            "CREATE VIRTUAL TABLE IF NOT EXISTS search USING FTS5(bundleId, title, content, tokenize = 'porter ascii')")
        for (statement in sqlStatements) {
            db?.execSQL(statement)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

}
