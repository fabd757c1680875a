/*
 * Downloads a list of content assets one at a time through Retrofit, holding them in a queue keyed
 * by each asset's absolute destination path. downloadContent fills the queue and starts a chain in
 * which each finished, unchanged or failed file leads back to startNextDownload, until no
 * unfinished entry is left. Files already on disk are first checked with a HEAD request and
 * fetched again only when the remote Last-Modified differs from the local timestamp. When the
 * queue is drained, failed assets get up to two further passes. Remaining failures are then saved
 * to shared preferences, where pendingDownloads can read them, and the listener is told whether
 * all of them succeeded.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import trikita.log.Log
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

class StreamingContentDownloader(context: Context, private val fileManager: FileManager, private val listener: StreamingContentDownloaderListener) {

    /**
     * Only the application context is kept, so the downloader does not hold on to an activity that
     * was passed in.
     */
    private val context: Context = context.applicationContext
    /**
     * LinkedHashMap keeps insertion order, so files download in the order they were queued, and
     * keying by destination means a second asset for the same path is never queued.
     */
    private val assetsQueue = LinkedHashMap<String, DownloadableAsset>()
    private val service = Retrofit.Builder().baseUrl("https://cms.example").build().create(StreamingContentDownloadService::class.java)
    /**
     * A percentage is shown unless the theme reports the show_download_count flag as true;
     * otherwise the number of remaining files is shown.
     */
    private val showPercentage = !Theme.getInstance().getBoolean("modules.updater.show_download_count")

    /**
     * Counts retry passes in allDownloadsCompleted; it is only ever incremented, so one instance
     * makes at most two retry passes.
     */
    private var failedDownloadsAttempts = 0
    private var totalAssetsToDownload = 0
    /**
     * Incremented on every completion or failure and never reset by downloadContent, so across
     * retry passes it can exceed totalAssetsToDownload.
     */
    private var totalAssetsDownloaded = 0

    interface StreamingContentDownloaderListener {
        fun progress(message: String)
        fun downloadsFinished(success: Boolean)
    }

    /**
     * Saves every asset it is offered as pending before anything is fetched, so an interrupted run
     * still leaves them listed by pendingDownloads. It then queues the usable ones and starts the
     * chain.
     */
    fun downloadContent(assets: List<DownloadableAsset>) {
        assetsQueue.clear()

        val ignoredExtensions = if (Theme.getInstance().has("modules.updater.ignore_extensions")) {
            Theme.getInstance().getList("modules.updater.ignore_extensions", String::class.java)
        } else {
            listOf()
        }

        val optionalAssetsFiltered = OptionalDownloads(context).filterDownloads(assets)
        storePendingDownloads(optionalAssetsFiltered)
        // Skips URLs that are null, empty or the literal text "null", and any URL ending with an
        // ignored extension; for example, an entry ".mp4" drops "clip.mp4".
        optionalAssetsFiltered
                .filter { it.url != null && it.url != "" && it.url != "null" }
                .filter { asset -> ignoredExtensions.none { asset.url!!.endsWith(it) } }
                .forEach { addDownloadToQueue(it) }

        // Set after filtering and de-duplication, so it counts only the files actually queued.
        totalAssetsToDownload = assetsQueue.size

        startNextDownload()
    }

    /**
     * Assets without a path are dropped, and if two assets share a destination the first one is
     * kept.
     */
    private fun addDownloadToQueue(asset: DownloadableAsset) {
        asset.path?.let {
            val destination = fileManager.fileFromRelativePath(asset.path).absolutePath
            if (!assetsQueue.containsKey(destination)) {
                assetsQueue[destination] = asset
            }
        }
    }

    /**
     * Rebuilds the set of entries that are neither completed nor failed on every call; an empty
     * set ends the current pass.
     */
    private fun startNextDownload() {
        val uncompletedDownloads = assetsQueue.entries.fold(LinkedHashMap<String, DownloadableAsset>()) { acc, item ->
            if (item.value.isDownloadCompleted || item.value.isDownloadFailed) {
                acc
            } else {
                acc[item.key] = item.value; acc
            }
        }

        if (uncompletedDownloads.isEmpty()) {
            allDownloadsCompleted()
            return
        }

        if (showPercentage) {
            // The divisor is nonzero here because at least one unfinished entry exists. Example: 3
            // of 8 done gives 37.5, shown as "38%"; the min keeps the value at 100 when retries
            // push the count past the total.
            val percentComplete = min((totalAssetsDownloaded.toFloat() / totalAssetsToDownload) * 100, 100f)
            listener.progress(String.format("%.0f%%", percentComplete))
        } else {
            // With no localized string, only the bare count is shown, such as "5".
            val localizedString = Localiser.stringForIdentifier("DownloaderMediaFilesRemaining") ?: "%d"
            listener.progress(String.format(localizedString, uncompletedDownloads.size))
        }

        // Takes the oldest unfinished entry in insertion order.
        val nextDownload = uncompletedDownloads.entries.first()
        val destination = File(nextDownload.key)

        // Existing files are only downloaded again when the remote copy has changed
        if (destination.exists()) {
            // The !! cannot fail because downloadContent drops null URLs before queueing.
            enqueueFileLastUpdated(nextDownload.value.url!!, destination)
        } else {
            enqueueDownload(nextDownload.value.url!!, destination)
        }
    }

    private fun allDownloadsCompleted() {
        // Collects only the entries marked failed in this pass.
        val failedDownloads = assetsQueue.entries.fold(LinkedHashMap<String, DownloadableAsset>()) { acc, item ->
            if (item.value.isDownloadFailed) {
                acc[item.key] = item.value; acc
            } else
                acc
        }

        // With no failures, this branch still runs with an empty list. That empties the queue and
        // calls back here at once, so the listener is only told after the counter reaches 2.
        if (failedDownloadsAttempts < 2) {
            failedDownloadsAttempts++
            Log.d("Attempting to download failed content")
            val failedAssets = failedDownloads.values.toList()
            // Clearing both flags lets the next pass treat these assets as unfinished.
            failedAssets.forEach { it.isDownloadFailed = false; it.isDownloadCompleted = false }
            downloadContent(failedAssets)
        } else {
            // Overwrites the pending set stored by downloadContent, leaving only assets that still
            // failed.
            storePendingDownloads(failedDownloads.values.toList())
            AppUpdatedHelper(context).storeCurrentAppVersion()
            listener.downloadsFinished(failedDownloads.isEmpty())
        }
    }

    private fun storePendingDownloads(downloads: List<DownloadableAsset>) {
        context.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(FAILED_ASSETS_PREF, downloads.map { it.encode() }.toSet())
                .apply()
    }

    private fun enqueueFileLastUpdated(url: String, destination: File) {
        // The HEAD response is used only for its Last-Modified header.
        service.determineFileLastUpdated(url).enqueue(object : Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                val remoteModifiedDate = response.headers().getDate("Last-Modified")
                // A response without Last-Modified, including an error response, counts as a
                // failure, and the local file stays in place.
                if (remoteModifiedDate != null) {
                    // The exact millisecond comparison can match because a successful download
                    // sets the file's timestamp to this same header.
                    if (destination.lastModified() != remoteModifiedDate.time) {
                        enqueueDownload(url, destination)
                    } else {
                        downloadCompleted(url, destination)
                    }
                } else {
                    downloadFailed(url, destination)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) = downloadFailed(url, destination)
        })
    }

    private fun enqueueDownload(url: String, destination: File) {
        service.downloadFileWithDynamicUrlAsync(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The body is written off the main thread, and the callback runs back on the main
                // thread.
                StreamingResponseWriter(response, destination, { success ->
                    if (success) {
                        Log.d("Download success: $url")
                        downloadCompleted(url, destination)
                        // Stamping the file with the remote date lets a later HEAD check skip the
                        // download.
                        val remoteModifiedDate = response.headers().getDate("Last-Modified")
                        if (remoteModifiedDate != null) {
                            destination.setLastModified(remoteModifiedDate.time)
                        }
                    } else {
                        // Deleting the partial file means the next pass finds no destination, so
                        // it downloads the file again instead of comparing dates.
                        destination.delete()
                        downloadFailed(url, destination)
                    }
                }).execute()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) = downloadFailed(url, destination)
        })
    }

    /**
     * Looks up the entry by absolute path, the queue's key, and counts the failure toward progress
     * before moving on.
     */
    internal fun downloadFailed(url: String, destination: File) {
        Log.d("Failed to download resource: $url")
        assetsQueue[destination.absolutePath]?.isDownloadFailed = true
        totalAssetsDownloaded++
        startNextDownload()
    }

    internal fun downloadCompleted(url: String, destination: File) {
        assetsQueue[destination.absolutePath]?.let {
            // Reached both after a fresh download and when the HEAD check finds the file
            // unchanged, so icons are resized on either path.
            if (it.contentType == DownloadableAsset.ContentType.Icon) {
                resizeIcon(destination)
            }
            it.isDownloadCompleted = true
        }
        totalAssetsDownloaded++
        startNextDownload()
    }

    private fun resizeIcon(icon: File) {
        // Returns without change when the file cannot be decoded as an image.
        val bitmap: Bitmap = BitmapFactory.decodeFile(icon.path) ?: return

        val bWidth = bitmap.width.toFloat()
        val bHeight = bitmap.height.toFloat()

        // Scale so that the shorter side becomes 128 pixels
        val scale = minOf(bWidth / 128, bHeight / 128)
        // Example: a 512×256 image gives scale 2, so it becomes 256×128; a 64×64 image gives 0.5
        // and is enlarged to 128×128.
        val scaleMatrix = Matrix()
        scaleMatrix.postScale(1 / scale, 1 / scale)
        val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth.toInt(), bHeight.toInt(), scaleMatrix, true)

        // createBitmap can return the source bitmap when no change is needed; the file is then
        // left untouched.
        if (scaledBitmap != bitmap) {
            bitmap.recycle()

            val out = FileOutputStream(icon)
            // Overwrites the original file as PNG, a lossless format, so the quality value of 100
            // has no effect.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
            scaledBitmap.recycle()
        }
    }

    /**
     * Runs the disk write as an AsyncTask: doInBackground reads and writes the stream, and
     * onPostExecute reports the outcome on the main thread.
     */
    private class StreamingResponseWriter(private val response: Response<ResponseBody>, private val destination: File, private val onComplete: (success: Boolean) -> Unit) : AsyncTask<Void, Void, Void>() {
        var error = false

        override fun doInBackground(vararg params: Void): Void? {
            error = !writeResponseBodyToDisk()
            return null
        }

        override fun onPostExecute(result: Void?) = onComplete.invoke(!error)

        private fun writeResponseBodyToDisk(): Boolean {
            response.body()?.let { body ->
                if (response.body()?.contentLength() == 0L) {
                    body.close()
                    error = true
                    return false
                }

                var inputStream: BufferedInputStream? = null
                var outputStream: BufferedOutputStream? = null

                try {
                    // Copies the body in 4 KB chunks.
                    val data = ByteArray(1024 * 4)
                    var count: Int
                    var output: Long = 0

                    inputStream = BufferedInputStream(body.byteStream())
                    outputStream = BufferedOutputStream(FileOutputStream(destination))

                    do {
                        count = inputStream.read(data)
                        if (count == -1) {
                            break
                        }
                        outputStream.write(data, 0, count)
                        output += count.toLong()
                    } while (true)

                    outputStream.flush()

                    // The download succeeds only if the bytes written equal the declared content
                    // length. A length that is unknown is reported as -1, so it never matches.
                    return output == response.body()?.contentLength()
                } catch (e: IOException) {
                    error = true
                    return false
                } finally {
                    // Runs even after an exception, so both the file and the response stream are
                    // closed.
                    inputStream?.close()
                    outputStream?.close()
                }
            }
            // A null body counts as a failure.
            return false
        }
    }

    companion object {
        private val FAILED_ASSETS_PREFS = "FAILED_ASSETS_PREFS"
        private val FAILED_ASSETS_PREF = "FAILED_ASSETS"

        /**
         * Decodes the assets saved by storePendingDownloads. If that key holds something other
         * than a string set, the ClassCastException is caught and an empty list is returned.
         */
        fun pendingDownloads(context: Context): List<DownloadableAsset> {
            try {
                return (context.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE)
                        .getStringSet(FAILED_ASSETS_PREF, setOf()) ?: setOf())
                        .map { j -> DownloadableAsset.decode(j) }
            } catch (e: ClassCastException) {
                return listOf()
            }

        }
    }
}
