/*
 * Brings local asset files in line with MagnusUpdaterDatabase. start() first deletes the files
 * PartialSync allows to be removed, then queues the resources it allows to be downloaded and
 * fetches them one at a time through Volley. Each response is written to disk on a background
 * coroutine, cut to an icon when needed and marked downloaded, and then the next download starts
 * on the main thread. A failure is counted and does not stop the run. The listener gets a progress
 * call per resource and one completion call with the failure count.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.InputStreamVolleyRequest
import uk.co.lanbetro.core.storage.StorageManager

class MagnusUpdaterAssetDownloader(val context: Context, private val db: MagnusUpdaterDatabase, private val fileManager: FileManager, var listener: MagnusUpdaterAssetUpdaterListener? = null) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    private val partialSync = PartialSync(context)

    /**
     * Pending resources, taken from the front. This is null until start() runs, and while it is
     * null the download methods return at once.
     */
    private var resourcesToDownload: MutableList<MagnusDbResource>? = null
    private var totalResourcesToDownload = 0
    private var failures = 0

    fun start() {
        deleteResources(db.resourcesToPotentiallyDelete().filter {
            partialSync.shouldDelete(it)
        })

        resourcesToDownload = db.resourcesToDownload().filter {
            partialSync.canDownload(it)
        }.toMutableList()

        // This total stays fixed for progress reports while the queue shrinks.
        totalResourcesToDownload = resourcesToDownload?.size ?: 0

        downloadNextResource()
    }

    private fun deleteResources(resourcesToDelete: List<MagnusDbResource>) {
        val storageDir = StorageManager.getDir(context) ?: return

        resourcesToDelete.forEach { resource ->
            val path = resource.path ?: return@forEach
            File(storageDir, path).deleteRecursively()
        }
    }

    private fun downloadNextResource() {
        if (resourcesToDownload == null) return

        if (resourcesToDownload!!.isNotEmpty()) {
            val resource = resourcesToDownload!!.removeAt(0)
            downloadResource(resource)
        } else {
            // Completion always passes true, so the failure count is the only sign of trouble.
            listener?.updateCompleted(true, failures)
        }
    }

    private fun downloadResource(resource: MagnusDbResource) {
        if (resourcesToDownload == null) return
        val url = resource.url ?: run {
            failures++
            downloadNextResource()
            return
        }

        // The last path segment becomes the display name, so the path /a/b/map.png gives map.png.
        val name = URI(url).path.split("/").last()

        // The count passed excludes this resource, which was already removed from the queue.
        listener?.updateProgress(name, resourcesToDownload!!.size, totalResourcesToDownload)

        val assetRequest = InputStreamVolleyRequest(Request.Method.GET, url, { data ->
            // Write the file in the background, then continue with the next resource on the main thread
            GlobalScope.launch {
                if (data != null) {
                    val absolutePath = fileManager.writeToAbsolutePath(data, resource.path)

                    if (resource.action == MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON.action) {
                        cropImageToIcon(absolutePath)
                    }

                    db.markResourceAsDownloaded(resource, data.size.toLong())
                } else {
                    failures++
                }

                // Continuing on Main keeps queue changes and listener calls off the background
                // thread.
                GlobalScope.launch(Dispatchers.Main) {
                    downloadNextResource()
                }
            }
        }, { error ->
            failures++
            downloadNextResource()
        })

        requestQueue.add(assetRequest)

    }

    private fun cropImageToIcon(path: String) {
        val decodedImage: Bitmap = BitmapFactory.decodeFile(path)?: return

        // Scales and centre-crops the image to 100x100 and recycles the decoded input. The PNG
        // written next replaces the original file.
        val newBitmap = ThumbnailUtils.extractThumbnail(decodedImage, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)?: return

        val out = FileOutputStream(File(path))
        newBitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
        out.flush()
        out.close()

        newBitmap.recycle()
    }

}
