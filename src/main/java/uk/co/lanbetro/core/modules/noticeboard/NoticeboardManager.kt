/*
 * Keeps a local copy of the noticeboard in step with the server. loadNoticeboard returns the
 * cached download or the bundled asset and starts an update, whose completion handler runs only
 * once authorisation succeeds. For api_version 2, authorisation goes through Downloader and
 * resumes in onDownloadsCompleted with the stored completion; otherwise RemoteBundleDownloader
 * authorises directly. Both paths then call downloadLatest, which compares the server's update
 * time with the cache file's modification time and downloads, parses and caches only a newer copy.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.content.Context
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import uk.co.lanbetro.core.cms.AuthResult
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener
import java.io.File
import org.json.JSONObject
import java.util.Date

class NoticeboardManager(context: Context, private val noticeboardURL: String): OnDownloadsCompleteListener {

    /**
     * Set only on the version 2 path, from sending the auth request until its response is handled.
     * A second call before then replaces the earlier handler, so only the latest one runs.
     */
    private var storedCompletion: ((noticeboard: Noticeboard?, isLatest: Boolean, error: VolleyError?) -> Unit)? = null

	private val context: Context = context.applicationContext

    private val bundledNoticeboardName = "noticeboard.json"

    private val theme: Theme = Theme.getInstance()

	private val bundleDownloader = RemoteBundleDownloader(theme.getString("modules.updater.instance"), theme.getString("modules.updater.key"), theme.getString("modules.updater.auth_url"), theme.getString("modules.updater.download_url"), "")

	/**
	 * Present only when api_version is "2"; a null value here is what selects the direct
	 * authorisation path in tryUpdate.
	 */
	private val downloader: Downloader? = if (theme.getString("modules.updater.api_version") == "2") Downloader(context, this) else null

    /**
     * Loads the noticeboard and then checks for an update. For V2, the update check
     * first needs authenticating, so it continues once authorisation has completed.
     *
     * @param completion Handler to call when the noticeboard load has been attempted.
     * @return The loaded noticeboard information, may be NULL
     */
    fun loadNoticeboard(completion: (noticeboard: Noticeboard?, isLatest: Boolean, error: VolleyError?) -> Unit): Noticeboard? {
        // The update's outcome arrives through completion; the value returned here comes from the
        // local cache or the bundled asset.
        tryUpdate(completion)

		val file = cachedFile()
        if (file.exists()) {
            return loadCachedFile()
        } else {
            return NoticeboardLoader.load(bundledNoticeboardJson())
		}
	}

    private fun tryUpdate(completion: (noticeboard: Noticeboard?, isLatest: Boolean, error: VolleyError?) -> Unit) {
        if (downloader == null) {
            // If authorisation fails, completion is never called on this path.
            bundleDownloader.authorize { success, response, error ->
                if (success) {
                    downloadLatest(completion)
                }
            }
        } else {
            this.storedCompletion = completion

            // The token request goes to the same auth_url that onDownloadsCompleted matches to
            // find its response.
            val urlString = theme.getString("modules.updater.auth_url")

            val body = "{\"key\":\"${theme.getString("modules.updater.key")}\"}"
            val download = Download(
                urlString,
                null,
                null,
                false,
                1,
                "application/json; charset=utf-8",
                body = body
            )
            downloader.addDownload(download)
            downloader.startDownloads()
        }
    }

    private fun downloadLatest(completion: (noticeboard: Noticeboard?, isLatest: Boolean, error: VolleyError?) -> Unit) {
        // A missing cache gives null, which forces a download whenever the server reports any
        // update time. For example, a server time of 10:00 and a cache modified at 09:00 lead to a
        // download.
        val cachedDate = fileLastUpdated(cachedFile())

		bundleDownloader.checkForWhenLastUpdated(noticeboardURL) { whenUpdated, json, error ->
			if (whenUpdated != null && (cachedDate == null || whenUpdated > cachedDate)) {
                bundleDownloader.downloadGet(noticeboardURL) { json, response, error ->
					if (json != null) {

						// Uses the same version rule as loadCachedFile, so the cache is read back
						// in the shape it was written.
						val noticeboard = if (theme.getString("modules.updater.api_version") == "2") {
							NoticeboardLoader.loadV2(json)
						} else {
							NoticeboardLoader.load(json)
						}

						//Store only if we read in OK
						if (noticeboard != null) {
                            // Writing the file also refreshes its modification time, which the
                            // next downloadLatest compares with the server time. JSON that parses
                            // to null is still reported with isLatest true, but it is not cached.
                            cachedFile().writeText(json.toString())
						}

                        completion(noticeboard, true, null)
					} else {
                        completion(null, false, error)
					}
				}
			} else if (whenUpdated != null) {
                // Reached only when a cache exists and the server copy is not newer.
                completion(loadCachedFile(), false, null)
            } else {
                // When the server gives no update time, the bundled asset is returned even if a
                // cache file exists.
                completion(NoticeboardLoader.load(bundledNoticeboardJson()), false, null)
            }
		}
	}
	
	private fun fileLastUpdated(file: File): Date? {
		if (file.exists()) {
			val lastUpdated = file.lastModified()
            return Date(lastUpdated)
		}
        return null
	}

    /**
     * The cache holds the server's JSON as downloaded, so it is read in the same version's shape.
     */
    private fun loadCachedFile(): Noticeboard? = if (theme.getString("modules.updater.api_version") == "2")
        NoticeboardLoader.loadV2(JSONObject(cachedFile().readText())) else NoticeboardLoader.load(cachedFile().readText())

    private fun cachedFile(): File {
        // Uses the same name as the bundled asset but lives under filesDir, so a download never
        // replaces the asset.
        return File(context.filesDir, "noticeboard.json")
    }
	
	private fun bundledNoticeboardJson(): String {
        return AssetReader.readFileAsString(context, bundledNoticeboardName)
	}


    override fun onDownloadsCompleted(downloads: List<Download>) {
        // Only a successful download whose URL is the auth URL counts. The stored completion is
        // cleared before downloadLatest runs, so a later completion event cannot start a second
        // update with it.
        val authDownload = downloads.firstOrNull {
            it.success && it.url == theme.getString("modules.updater.auth_url")
        }

        if (authDownload != null) {
            val type = object : TypeToken<AuthResult>() {}.type
            val result = authDownload.decode(type, true) as AuthResult?
            if (result != null) {
                bundleDownloader.token = result.token
                val completion = storedCompletion
                storedCompletion = null
                if (completion != null) {
                    downloadLatest(completion)
                }
            }
        }
    }
}
