/*
 * Fetches beacon data from a CMS in chained asynchronous Volley requests and caches it as a JSON
 * file in the app's cache directory. update first calls authorize, which posts the instance and
 * key and stores the returned token in authToken. It then calls downloadIfNeeded, which asks for
 * the server's last-updated date and calls download only when the cached file is missing or older.
 * download and downloadIfNeeded send whatever authToken holds, so they rely on authorize having
 * succeeded first. createBeaconConfiguration reads the cached file synchronously and needs no
 * network.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import org.json.JSONObject
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

/**
 * Download, store and generate the configuration for the beacons in the CMS API.
 */
class BeaconDownloader(
        aContext: Context,
        private val appInstance: String,
        private val appKey: String,
        private val authUrl: String,
        private val beaconUrl: String
) {

    /**
     * The application context is kept instead of the caller's context, so the downloader does not
     * hold on to an Activity for as long as it lives.
     */
    private val context: Context = aContext.applicationContext

    /**
     * Written only by a successful authorize and read by the later requests. It stays null until
     * then, so calling downloadIfNeeded or download first sends a null token.
     */
    private var authToken: String? = null

    private val TAG = "BeaconDownloader"
    /**
     * NoCache means Volley keeps no HTTP cache. Whether data is fresh is decided only by the
     * cached file's timestamp.
     */
    private val requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))

    init {
        // Volley does not dispatch queued requests until the queue has been started.
        requestQueue.start()
    }

    /**
     * Connect, authenticate and download the beacon data from the server.
     *
     * @param completion If the update was successful or not
     */
    fun update(completion: (Boolean) -> Unit) {
        // An authorization failure is passed to completion at once and skips the download. On
        // success, the result of downloadIfNeeded is passed through.
        authorize { if (it) downloadIfNeeded { completion(it) } else completion(it)}
    }

    fun authorize(completion: (Boolean) -> Unit) {
        Log.d(TAG, "Authorizing")
        var params = JSONObject()
        params.put("instance", appInstance)
        params.put("key", appKey)
        val request = JsonObjectRequest(com.android.volley.Request.Method.POST, authUrl, params,
            Response.Listener<JSONObject> { response ->
                if (response == null) {
                    Log.d(TAG, "No valid JSON data")
                    completion(false)
                } else {
                    // Expects a response shaped like {"data": {"token": ...}}.
                    authToken = response.getJSONObject("data").getString("token")
                    completion(true)
                }
            },
            Response.ErrorListener {
                Log.d(TAG, "Error authorizing")
                completion(false)
        })
        requestQueue.add(request)
    }

    fun downloadIfNeeded(completion: (Boolean) -> Unit) {
        Log.d(TAG, "Determining when beacons last updated")
        var params = JSONObject()
        params.put("user", "1")
        val request = LastUpdatedVolleyRequest(beaconUrl, authToken, params,
            { lastUpdatedDate ->
                if (cachedDataTooOld(lastUpdatedDate)) {
                    download(lastUpdatedDate, completion)
                } else {
                    Log.d(TAG,"No need to download as data current")
                    completion(true)
                }
            },
            {
                Log.d(TAG, "Error determining date of beacons data")
                completion(false)
            }
        )
        requestQueue.add(request)
    }

    /**
     * Download the beacon data from the server and cache locally.
     */
    fun download(dataDate: Date, completion: (Boolean) -> Unit) {
        Log.d(TAG, "Downloading beacons data")
        var params = JSONObject()
        params.put("user", "1")
        val request = AuthorizedJsonObjectRequest(authToken, com.android.volley.Request.Method.POST, beaconUrl, params,
                Response.Listener { response ->
                    beaconDataDownloaded(dataDate, response, completion)
                },
                Response.ErrorListener {
                    Log.d(TAG, "Error download beacons data")
                    // A failed download still reports success when an older cached file exists, so
                    // callers carry on with the stale data.
                    if (cachedDataExists()) {
                        completion(true)
                    } else {
                        Log.d(TAG, "No cached data for beacons exists")
                        completion(false)
                    }
                })
        requestQueue.add(request)
    }

    /**
     * Success from the download function.  Write the data to disk.
     */
    fun beaconDataDownloaded(dataDate: Date, response: JSONObject, completion: (Boolean) -> Unit) {
        val json = response.getJSONObject("data").toString()
        // Replaces any existing beacons.json completely with the "data" object.
        FileOutputStream(cachedPath()).bufferedWriter().use { out ->
            out.write(json)
        }
        // The file is stamped with the server's date, not the write time. This lets
        // cachedDataTooOld compare server time with server time on the next check.
        cachedPath().setLastModified(dataDate.getTime())
        completion(true)
    }

    /**
     * Does a cached copy of the beacon data exist?
     */
    fun cachedDataExists() = cachedPath().exists()

    /**
     * Is the cached data out of date with the one on the server?
     */
    fun cachedDataTooOld(headDate: Date) = if (!cachedPath().exists()) true else cachedPath().lastModified() < headDate.getTime()

    /**
     * Path to the cached json file.
     */
    fun cachedPath() = File(context.cacheDir, "beacons.json")

    /**
     * Return the current beacon configuration or null if the beacons have not been downloaded.
     */
    fun createBeaconConfiguration(): BeaconsConfiguration? {
        // Returns null until a download has completed at least once.
        if (!cachedDataExists()) {
            return null
        }

        val content = FileInputStream(cachedPath()).bufferedReader().use { it.readText() }
        val beaconJSON = JSONObject(content)
        val beacons = BeaconsConfiguration()
        beacons.setupFromJSON(beaconJSON)
        return beacons
    }
}
