/*
 * Finds and decodes images held in one page bundle shared across the app, scales them to the
 * screen density and caches them both as map marker descriptors and as plain bitmaps. setup must
 * run first to choose that bundle, either one already stored or a freshly written empty one, and
 * to fix whether names are lowercased. cachedScaledDensity sets the scale factor, which otherwise
 * stays 1.0. Names become files through pathForImageNamed, readBitmap decodes and scales them, and
 * the two public lookups keep separate caches keyed by name alone.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import java.io.File
import java.util.Locale

import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.storage.StorageManager

object MediaLibrary {

    private const val bundleId = "pagemedia__"
    var mediaBundle: PageBundle? = null

    private var lowerCaseImageName  = false
    /**
     * Keyed only by name, so a later call with a different scale gets the first cached result for
     * as long as it stays cached.
     */
    private val cache: MutableMap<String, BitmapDescriptor> = mutableMapOf()
    private val bitmapCache: MutableMap<String, Bitmap> = mutableMapOf()
    /**
     * Only the descriptor cache is emptied; bitmapCache keeps its entries.
     */
    fun clearCache() {
        cache.clear()
    }

    fun setup(context: Context, dummyOnly: Boolean, lowerCaseImageName: Boolean) {
        this.lowerCaseImageName = lowerCaseImageName
        // With dummyOnly no stored bundle is looked up, so an empty bundle is always written
        // below.
        val foundBundle = if (!dummyOnly) LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java) else null

        if (foundBundle == null) {
            // Throws if no storage directory is available, because the fallback bundle has to be
            // written to disk.
            val storageDir = StorageManager.getDir(context)!!
            val storagePath = storageDir.absolutePath
            val fileManager: FileManager = BundleFileManager(context, storagePath)
            val mediaBundleWriter: PageBundleWriter = PageBundleWriter(fileManager)
            val puffinTips: PageBundle = PageBundle(context, bundleId, 0, 0L, false)
            puffinTips.type = 0
            puffinTips.title = "Media Library"

            mediaBundleWriter.writeBundle(puffinTips, emptyList(), emptyList())

            mediaBundle = puffinTips
        } else {
            mediaBundle = foundBundle
        }
    }

    fun urlStringToName(urlString: String?) : String? {

        if (urlString == null) return null

        // Keeps only the text after the last slash and turns colons and spaces into underscores:
        // media/My Icon:1.PNG becomes My_Icon_1.PNG, or my_icon_1.png with lowercasing on. A
        // string with no slash is used whole, as lastIndexOf returns -1 and the start becomes 0.
        val startIndex = urlString.lastIndexOf("/") + 1

        val urlAsName = urlString.substring(startIndex)

        val safeName = urlAsName.replace("/","_").replace(":","_").replace(" ","_")
        return if (lowerCaseImageName) {
            safeName.lowercase(Locale.US)
        } else {
            safeName
        }
    }

    fun pathForImageNamed(name: String): File? {
        val mediaBundle = mediaBundle ?: return null

        val imageName: String = if (lowerCaseImageName) {
            name.lowercase(Locale.US)
        } else {
            name
        }

        val possibleUrl = mediaBundle.getImagePath(imageName).absolutePath

        // first check for anything with the extension already specified

        val possibleExtensions = listOf("png", "jpg", "jpeg", "gif")

        for (ext in possibleExtensions) {
            // A name that already ends in a known extension is returned without checking that the
            // file exists.
            if (possibleUrl.endsWith(".$ext")) {
                return File(possibleUrl)
            }
        }

        // if no file extension, just check for anything with an extension
        val files: MutableList<File> = mutableListOf()

        // Extensions are tried in list order, so for logo with both logo.png and logo.jpg present,
        // the png file wins.
        for (ext in possibleExtensions) {
            val file = File("$possibleUrl.$ext")
            if (file.exists()) {
                files.add(file)
            }
        }

        return files.firstOrNull()
    }

    private var scaledDensity = 1.0f

    fun cachedScaledDensity(activity: Activity) {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        scaledDensity = metrics.scaledDensity
    }

    private fun readBitmap(name: String, bakedScale: Int? = null): Bitmap? {

        val imageFile = pathForImageNamed(name)

        var bitmap: Bitmap? = null
        // Any exception while decoding is swallowed and null is returned, the same as for a
        // missing or undecodable file.
        if (imageFile != null) try {
            var bitmapToDensity = BitmapFactory.decodeFile(imageFile.absolutePath)
            if (bitmapToDensity == null) {
                // Retry with encoded spaces ('%20') turned back into real spaces.
                bitmapToDensity = BitmapFactory.decodeFile(imageFile.absolutePath.replace("%20", " "))
            }

            if (bitmapToDensity != null) {
                val width = bitmapToDensity.width
                val height = bitmapToDensity.height
                // The baked scale divides the density: a density of 3.0 with bakedScale 2 gives
                // 1.5, so a 100 by 40 image becomes 150 by 60.
                val scaledDensity = scaledDensity / (bakedScale ?: 1)
                val matrix = Matrix()
                matrix.postScale(scaledDensity, scaledDensity)
                bitmap = Bitmap.createBitmap(bitmapToDensity, 0, 0, width, height, matrix, true)
            }
        } catch (e: Exception) {

        }

        return bitmap
    }

    fun bitmapDescriptorWithName(name: String?, allowCache: Boolean, scale: Int? = null): BitmapDescriptor? {
        if (name == null) {
            return null
        }

        if (allowCache) {
            val bitmap1 = cache[name]
            if (bitmap1 != null) {
                return bitmap1
            }
        }

        val bitmap = readBitmap(name, scale)

        if (bitmap != null) {
            val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
            // Failed reads are not cached, so a missing image is looked for on disk again on every
            // call.
            if (allowCache) {
                cache[name] = descriptor
            }
            return descriptor
        }

        return null
    }

    fun bitmapWithName(name: String?, allowCache: Boolean, scale: Int? = null): Bitmap? {
        if (name == null) {
            return null
        }

        if (allowCache) {
            val bitmap1 = bitmapCache[name]
            if (bitmap1 != null) {
                return bitmap1
            }
        }

        val bitmap = readBitmap(name, scale)

        if (bitmap != null) {
            if (allowCache) {
                bitmapCache[name] = bitmap
            }
            return bitmap
        }

        return null
    }
}
