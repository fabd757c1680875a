/*
 * Receives the asset downloader's progress for each resource and its final completion with the
 * failure count.
 */
package uk.co.lanbetro.core.modules.updater

interface MagnusUpdaterAssetUpdaterListener {
    fun updateCompleted(success: Boolean, withFailures: Int)
    fun updateProgress(resourceName: String, currentAssetCount: Int, outOf: Int)
}
