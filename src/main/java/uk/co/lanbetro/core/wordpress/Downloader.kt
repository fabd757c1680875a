/*
 * Runs queued Downloads one at a time on a Volley queue and reports the finished ones to a
 * listener in one batch. startDownloads takes the first entry, and each success callback calls
 * downloadNext for the next, so requests never overlap. The run ends when the list is empty.
 * Downloads with testHeadFirst, or all of them when headOnly is set, first send HEAD and fetch the
 * body only when the server's date is newer. A Volley error ends the run at once, and downloads
 * still queued stay unreported.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class Downloader(
    context: Context,
    val listener: OnDownloadsCompleteListener?,
    private val headOnly: Boolean = false
) {
    companion object{
        /**
         * The first pattern matches the HTTP-date form of Last-Modified headers; the second
         * matches a numeric timestamp with a zone offset.
         */
        val dateFormatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        val alternativeDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    }

    private val downloads = mutableListOf<Download>()
    private val completedDownloads = mutableListOf<Download>()
    /**
     * startDownloads restarts this queue, which downloadsCompleted stops at the end of each run.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(context)

    fun addDownload(download: Download) {
        // Downloads added during a run are still taken if the run hasn't reached its end.
        downloads.add(download)
    }

    fun startDownloads() {
        queue.start()
        downloadNext()
    }

    private fun downloadNext() {
        // The head is removed before it starts, so each Download is sent at most once per run.
        val download = downloads.firstOrNull()
        if (download != null) {
            downloads.removeAt(0)
            // Only plain downloads in a normal downloader skip the HEAD check.
            if (!download.testHeadFirst && !headOnly) {
                performDownload(download)
            } else {
                performCheckForUpdate(download)
            }
        } else {
            downloadsCompleted()
        }
    }

    private fun downloadsCompleted() {
        queue.stop()
        // The listener gets the same list that is cleared right after, so it must copy the list to
        // keep it.
        listener?.onDownloadsCompleted(completedDownloads)
        completedDownloads.clear()
    }

    private fun performCheckForUpdate(download: Download) {
        val request = DownloadRequest(
            download, true,
            { response ->
                if (response?.lastUpdated == null) {
                    // Without a Last-Modified date freshness can't be judged, so the download
                    // fails and the run continues.
                    download.success = false
                    completedDownloads.add(download)
                    downloadNext()
                } else {
                    // A server date not newer than the stored one counts as success with nothing
                    // changed, and no body is fetched. A Download with no stored date always goes
                    // on.
                    if (download.lastUpdated != null && response.lastUpdated <= download.lastUpdated!!) {
                        download.success = true
                        download.updated = false
                        completedDownloads.add(download)
                        downloadNext()
                    } else if (headOnly) {
                        // In HEAD-only mode a newer date ends the whole run, so later queued
                        // downloads are neither checked nor reported.
                        download.updated = true
                        download.success = true
                        completedDownloads.add(download)
                        downloadsCompleted()
                    } else {
                        // The full request made here sets lastUpdated from its own response.
                        performDownload(download)
                    }
                }
            },
            { error ->
                download.success = false
                download.error = error
                completedDownloads.add(download)
                downloadsCompleted()
            }
        )

        queue.add(request)
    }

    private fun performDownload(download: Download) {
        val request = DownloadRequest(
            download,
            false,
            { response ->
                if (response?.lastUpdated == null && response?.data == null) {
                    download.success = false
                    completedDownloads.add(download)
                    downloadNext()
                } else {
                    try {
                        // The destination is overwritten, not appended.
                        val fileStream = FileOutputStream(download.destination)
                        fileStream.use { it.write(response!!.data!!) }
                        download.success = true
                        download.updated = true
                        // The stored date is replaced even when the response carried none.
                        download.lastUpdated = response.lastUpdated
                    } catch (ex: Exception) {
                        // A write failure leaves updated and lastUpdated unchanged and error
                        // unset.
                        download.success = false
                    }
                    completedDownloads.add(download)
                    downloadNext()
                }
            },
            { error ->
                download.success = false
                // As in the HEAD check, an error ends the whole run.
                download.error = error
                completedDownloads.add(download)
                downloadsCompleted()
            }
        )

        queue.add(request)
    }

}
