/*
 * Receives bundle update callbacks: progress text, completion with assets and an optional date,
 * failure, and the result of an update check.
 */
package uk.co.lanbetro.core.cms

import java.util.Date

interface BundleUpdaterListener {
    fun progressUpdated(message: String)

    fun updateCompleted(assets: List<DownloadableAsset>, lastUpdated: Date?)
    fun updateFailed()
    fun updateCheckComplete(updatesAvailable: Boolean)
}
