/*
 * Receives the Downloads finished in one Downloader run, in the order they finished.
 */
package uk.co.lanbetro.core.wordpress

interface OnDownloadsCompleteListener {
    fun onDownloadsCompleted(downloads: List<Download>)
}
