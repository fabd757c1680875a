/*
 * Runs one CMS update in stages: it trades the app key for a token, downloads the data feed,
 * optionally downloads a translations feed, then hands the content to NewApiBundleCreator and
 * reports to the listener. Each stage starts a fresh Downloader with this object as its listener,
 * so every result returns through onDownloadsCompleted, which picks the next step from the URL
 * that succeeded. The token, the held data download and the time marks carry state between these
 * callbacks. In headOnly mode no bundle is built, and the listener only learns whether an update
 * is available.
 */
package uk.co.lanbetro.core.cms

import android.content.Context

import com.google.gson.reflect.TypeToken

import java.util.Date

import kotlin.time.TimeSource

import trikita.log.Log

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TagManager
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener

class NewApiBundleUpdater(context: Context, private val headOnly: Boolean, private val appKey: String,
                          private val authUrlString: String, private val dataUrlString: String,
                          private val translationsUrlString: String?,
                          private val listener: BundleUpdaterListener) : OnDownloadsCompleteListener {

    private val context = context.applicationContext
    private val language = Localiser.currentLanguage
    private val bundleCreator: NewApiBundleCreator
    /**
     * Read once at construction, so a check reports an update while streamed content is still
     * waiting to download, even if the data feed has not changed.
     */
    private val pendingDownloads: List<DownloadableAsset>

    /**
     * When true, the data request is not a test-first request, so the feed is fetched and rebuilt
     * even if nothing has changed since the stored date.
     */
    var forceUpdate = false

    // time marks used to log download and parse durations
    private val timeSource = TimeSource.Monotonic
    private var markStartDataDownload: TimeSource.Monotonic.ValueTimeMark? = null
    private var markStartParseData: TimeSource.Monotonic.ValueTimeMark? = null
    private var markEndParseData: TimeSource.Monotonic.ValueTimeMark? = null


    /**
     * Replaced by the new Downloader at each stage: auth, then data, then translations.
     */
    private var downloader: Downloader? = null

    /**
     * Null until the auth response is decoded; once set, later downloadUpdates calls on this
     * instance skip authorization.
     */
    private var token: String? = null
    private var localDataDownload: Download? = null
    private var localTranslationsDownload: Download? = null

    init {
        val lanbeTroRootPath = StorageManager.getDir(context)!!.absolutePath
        val fileManager = BundleFileManager(context, lanbeTroRootPath)
        bundleCreator = NewApiBundleCreator(context, fileManager)
        pendingDownloads = StreamingContentDownloader.pendingDownloads(context)
    }

    /**
     * Entry point, and also called again from the auth callback once the token is stored.
     */
    fun downloadUpdates() {
        token?.let {
            // have a token so download the data
            downloadData()
        } ?: run {
            // no token, need to authorize
            authorize()
        }
    }

    private fun authorize() {
        val bodyString = """{"key":"${appKey}"}"""
        Downloader(context, this, headOnly = false).also {
            // The auth request never uses headOnly, because the token has to be read from its JSON
            // body.
            it.addDownload(Download(authUrlString, null, null, false, 1, "application/json; charset=utf-8", body = bodyString))
            downloader = it
            it.startDownloads()
        }
    }

    private fun downloadData() {
        token?.let { token ->
            Downloader(context, this, headOnly = headOnly).also {
                val lastUpdated = lastUpdated(dataUrlString)
                // True only when the update is not forced and a date was stored; on a first run
                // lastUpdated is null, so the full feed is downloaded.
                val testingUpdate = !forceUpdate && lastUpdated(dataUrlString) != null
                it.addDownload(Download(dataUrlString, null, lastUpdated, testingUpdate, authToken = token))
                downloader = it
                it.startDownloads()
            }
        } ?: listener.updateFailed()
    }

    private fun downloadTranslations() {
        translationsUrlString?.let { url ->
            token?.let { token ->
                Downloader(context, this, headOnly = headOnly).also {
                    // Sends no date and no test flag, so the translations are fetched in full
                    // every time the data stage moves on to them.
                    it.addDownload(Download(url, null, null, false, authToken = token))
                    downloader = it
                    it.startDownloads()
                }
            } ?: listener.updateFailed()
        }
    }

    private fun lastUpdated(url: String): Date? {
        val time = prefs().getLong(lastUpdatedKey(url), 0)
        // A stored 0, or a missing key, means no date has been saved.
        return if (time == 0L) null else Date(time)
    }

    private fun storeLastUpdated(url: String, date: Date) {
        prefs().edit().putLong(lastUpdatedKey(url), date.time).apply()
    }

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * One key per URL, so each data URL keeps its own last-updated date.
     */
    private fun lastUpdatedKey(url: String) = "atcreativecms2.lastupdated_$url"

    // interface methods

    override fun onDownloadsCompleted(downloads: List<Download>) {
        // Only the first successful download is used, and if none succeeded the update fails; the
        // order of the branches below decides what a result means.
        downloads.find { it.success }?.let { download ->
            when {
                download.url == authUrlString -> {
                    val result = download.decode<AuthResult>(object : TypeToken<AuthResult>() {}.type)
                    result?.let {
                        // got the auth token so go to the data downloading
                        token = it.token
                        markStartDataDownload = timeSource.markNow()
                        downloadUpdates()
                    } ?: listener.updateFailed()
                }
                // In a head-only run, any non-auth result ends with a yes or no answer instead of
                // parsing.
                headOnly -> {
                    // report an update if the data changed or streamed content is still pending
                    val updatedHead = download.updated || pendingDownloads.isNotEmpty()
                    listener.updateCheckComplete(updatedHead)
                }
                // The data has not changed since the stored date, so nothing is parsed and only
                // pending streamed content counts as an update.
                download.testHeadFirst && !download.updated -> {
                    listener.updateCheckComplete(pendingDownloads.isNotEmpty())
                }
                // With translations configured, the data download is held here and parsing waits
                // until the translations arrive.
                translationsUrlString != null && download.url == dataUrlString -> {
                    localDataDownload = download
                    downloadTranslations()
                }
                translationsUrlString != null && download.url == translationsUrlString -> {
                    // A local copy lets the null check smart-cast the mutable field.
                    val localDataDownload = localDataDownload
                    if (localDataDownload == null) {
                        listener.updateFailed()
                    } else {
                        val defaultContent = localDataDownload.contents()
                        if (defaultContent == null) {
                            listener.updateFailed()
                        } else {
                            val translationsContent = download.contents()
                            if (translationsContent == null) {
                                listener.updateFailed()
                            } else {
                                bundleCreator.createTranslatedBundles(defaultContent, translationsContent, language,
                                        progress = { progress ->
                                            if (progress != null) {
                                                listener.progressUpdated(progress)
                                            }
                                        }, completion = { success, assets ->
                                    if (success) {
                                        // The date is stored under the data URL, not the
                                        // translations URL, so the next conditional data request
                                        // uses it.
                                        this.localDataDownload?.lastUpdated?.let {
                                            storeLastUpdated(this.localDataDownload!!.url, it)
                                        }

                                        listener.updateCompleted(assets, this.localDataDownload!!.lastUpdated)

                                    } else {
                                        listener.updateFailed()
                                    }
                                })
                            }
                        }
                    }
                }
                else -> {
                    // actually parse the bundle
                    markStartParseData = timeSource.markNow()
                    // This branch runs when no translations URL is configured.
                    val content = download.contents()
                    if (content == null) {
                        listener.updateFailed()
                    } else {
                        bundleCreator.createBundles(content, progress = { progress ->
                            if (progress != null) {
                                listener.progressUpdated(progress)
                            }
                        }, completion = { success, assets ->
                            markEndParseData = timeSource.markNow()
                            if (success) {
                                // The time marks are logged only on this path, because the
                                // translated path never sets markStartParseData.
                                logTimeMarks()
                                download.lastUpdated?.let {
                                    storeLastUpdated(download.url, it)
                                }
                                TagManager.update(context)
                                listener.updateCompleted(assets, download.lastUpdated)
                            } else {
                                listener.updateFailed()
                            }
                        })
                    }
                }
            }
        } ?: listener.updateFailed()
    }

    /**
     * Logs only when all three marks are set. For example, marks at 0, 1200 and 1500 ms log
     * "Download = 1200, Parse = 300". The download time is counted from the moment the token was
     * received.
     */
    private fun logTimeMarks() {
        markStartDataDownload?.let { markStartDataDownload ->
            markStartParseData?.let { markStartParseData ->
                markEndParseData?.let { markEndParseData ->
                    val downloadTime = (markStartParseData - markStartDataDownload).inWholeMilliseconds
                    val parseTime = (markEndParseData - markStartParseData).inWholeMilliseconds
                    Log.d("Download = $downloadTime, Parse = $parseTime")
                }
            }
        }
    }

    companion object {
        /**
         * Name of the SharedPreferences file that holds the per-URL last-updated dates.
         */
        const val PREFS = "NewApiBundleUpdater"
    }
}
