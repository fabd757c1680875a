/*
 * Talks to the content server through its own Volley queue. authorize posts the app instance and
 * key and keeps the returned token, which download, downloadGet and the last-updated checks then
 * send; simpleDownload sends no token. Every result reaches the caller through a listener, with
 * data and null error fields on success or null data plus a message and the VolleyError on
 * failure. Language downloads first map an ISO 639-1 code to ISO 639-2 through a table that
 * loadISOLanguageConversion reads from the "languages.json" asset, then resolve that code against
 * the localisation base URL.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.utils.AssetReader;

public class RemoteBundleDownloader {

    /**
     * Always returns null, so the "user" value sent with download and downloadGet is null.
     */
    private String getUserGuid() {
        return null;
    }

    public interface AuthorizeListener {
        /**
         * success is false with a message when the token could not be obtained; volleyError is set
         * only for network or HTTP failures.
         */
        void authorizeCompleted(boolean success, String errorMessage, VolleyError volleyError);
    }

    public interface DownloadListener {
        /**
         * data is null whenever errorMessage is set; language downloads that cannot start report
         * all three as null.
         */
        void dataDownloaded(JSONObject data, String errorMessage, VolleyError volleyError);
    }

    public interface DataLastUpdatedListener {
        void dataLastUpdated(Date lastModifiedDate, String errorMessage, VolleyError volleyError);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private final String mAppInstance;
    @SuppressWarnings("FieldCanBeLocal")
    private final String mAppKey;
    @SuppressWarnings("FieldCanBeLocal")
    private final String mAuthUrl;
    @SuppressWarnings("FieldCanBeLocal")
    private final String mDownloadUrl;
    @SuppressWarnings("FieldCanBeLocal")
    private final String mLocalisationBaseUrl;

    /**
     * NoCache means every request goes to the network; the queue is started once in the
     * constructor.
     */
    private final RequestQueue mRequestQueue;
    /**
     * Null until authorize succeeds or setToken is called; requests made earlier carry a null
     * token.
     */
    private String mAuthToken;
    /**
     * Null until loadISOLanguageConversion parses the asset successfully.
     */
    private Map<String, String> mLanguageMap;

    public RemoteBundleDownloader(String appInstance, String appKey, String authUrl, String downloadUrl, String localisationBaseUrl) {
        mAppInstance = appInstance;
        mAppKey = appKey;
        mAuthUrl = authUrl;
        mDownloadUrl = downloadUrl;
        mLocalisationBaseUrl = localisationBaseUrl;
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    // Auth - must be called first
    public void authorize(final AuthorizeListener listener) {

        JSONObject authRequestObject = new JSONObject();
        try {
            authRequestObject.put("instance", mAppInstance);
            authRequestObject.put("key", mAppKey);
        } catch (JSONException e) {
            listener.authorizeCompleted(false, "Could not create JSON request object", null);
            e.printStackTrace();
            return;
        }

        // Response handlers
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    listener.authorizeCompleted(false, "No response for auth request", null);
                } else {
                    try {
                        // The response must have the shape {"data": {"token": ...}}; any other
                        // shape reports failure.
                        JSONObject data = response.getJSONObject("data");
                        String token = data.getString("token");
                        // The token is stored before the listener runs, so the listener can start
                        // authorized downloads straight away.
                        mAuthToken = token;
                        listener.authorizeCompleted(true, null, null);
                    } catch (JSONException e) {
                        listener.authorizeCompleted(false, "Unexpected response - could not get token", null);
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = volleyErrorToString(error);
                listener.authorizeCompleted(false, msg, error);
            }
        };

        // Build and fire request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, mAuthUrl, authRequestObject, responseListener, errorListener);
        mRequestQueue.add(request);

    }

    // Get when last updated
    public void checkForWhenLastUpdated(String url, final DataLastUpdatedListener listener) {

        Response.Listener<Date> responseListener = new Response.Listener<Date>() {
            @Override
            public void onResponse(Date date) {
                listener.dataLastUpdated(date, null, null);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = volleyErrorToString(error);
                listener.dataLastUpdated(null, msg, error);
            }
        };

        // The request delivers the server's last-updated value as a Date and carries the current
        // token.
        LastUpdatedVolleyRequest request = new LastUpdatedVolleyRequest(url, mAuthToken, null, responseListener, errorListener);
        mRequestQueue.add(request);

    }

    /**
     * Connection and timeout failures get specific user-facing messages; every other Volley error
     * gets the generic one.
     */
    private String volleyErrorToString(VolleyError error) {
        String msg;
        if (error instanceof NoConnectionError) {
            msg = "You appear to have no Internet connection. Without a connection you can't download resources for offline or first use. Please connect to mobile data or Wi-Fi and try again.";
        } else if (error instanceof TimeoutError) {
            msg = "Your Internet connection appears to be very slow. Please try again when you have a better connection.";
        } else {
            msg = "There was a problem communicating with the server.";
        }
        return msg;
    }

    // Last updated check against the download URL
    public void checkForWhenDataLastUpdated(final DataLastUpdatedListener listener) {
        checkForWhenLastUpdated(mDownloadUrl, listener);
    }

    // Download
    public void download(String url, final DownloadListener listener) {

        JSONObject authRequestObject = new JSONObject();
        try {
            authRequestObject.put("user", getUserGuid());
        } catch (JSONException e) {
            listener.dataDownloaded(null, "Could not construct JSON object", null);
            e.printStackTrace();
            return;
        }

        // Response handlers
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.dataDownloaded(response, null, null);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = volleyErrorToString(error);
                listener.dataDownloaded(null, msg, error);
            }
        };

        // Build and fire request
        AuthorizedJsonObjectRequest request = new AuthorizedJsonObjectRequest(mAuthToken, Request.Method.POST, url, authRequestObject, responseListener, errorListener);
        mRequestQueue.add(request);

    }

    /**
     * Same as download but sends a GET, still passing the body object and the token.
     */
    public void downloadGet(String url, final DownloadListener listener) {

        JSONObject authRequestObject = new JSONObject();
        try {
            authRequestObject.put("user", getUserGuid());
        } catch (JSONException e) {
            listener.dataDownloaded(null, "Could not construct JSON object", null);
            e.printStackTrace();
            return;
        }

        // Response handlers
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.dataDownloaded(response, null, null);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = volleyErrorToString(error);
                listener.dataDownloaded(null, msg, error);
            }
        };

        // Build and fire request
        AuthorizedJsonObjectRequest request = new AuthorizedJsonObjectRequest(mAuthToken, Request.Method.GET, url, authRequestObject, responseListener, errorListener);
        mRequestQueue.add(request);

    }

    // Simple (no token) download
    public void simpleDownload(String url, final DownloadListener listener) {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.dataDownloaded(response, null, null);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String _errorMessage = volleyErrorToString(error);
                listener.dataDownloaded(null, _errorMessage, error);
            }
        };

        // Build and fire request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        mRequestQueue.add(request);

    }

    // Specific app content download
    public void downloadData(final DownloadListener listener) {
        download(mDownloadUrl, listener);
    }

    public void simpleDownloadData(final DownloadListener listener) {
        simpleDownload(mDownloadUrl, listener);
    }

    // Download language by mapping the ISO 639-1 code to its ISO 639-2 code
    public void downloadLanguageWithISO6391Code(String iso6391Code, final DownloadListener listener) {
        // With no table loaded or no match for the code, the listener gets all nulls and no
        // request is made.
        if (mLanguageMap == null) {
            listener.dataDownloaded(null, null, null);
        } else {
            String iso6392Code = mLanguageMap.get(iso6391Code);
            if (iso6392Code == null) {
                listener.dataDownloaded(null, null, null);
            } else {
                downloadLanguageWithISO6392Code(iso6392Code, listener);
            }
        }
    }

    public void downloadLanguageWithISO6392Code(String iso6392Code, final DownloadListener listener) {
        try {
            URL locBaseUrl = new URL(mLocalisationBaseUrl);
            // The code is resolved relative to the base URL: a base ending in "/loc/" gives
            // ".../loc/eng", while one ending in "/loc" replaces that segment and gives ".../eng".
            String url = new URL(locBaseUrl, iso6392Code).toString();
            download(url, listener);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.dataDownloaded(null, null, null);
        }
    }

    public void loadISOLanguageConversion(Context context) {
        // The asset maps ISO 639-1 codes to ISO 639-2 codes; if parsing fails, the previous table,
        // or null, stays in place.
        String jsonString = AssetReader.readFileAsString(context, "languages.json");
        try {
            JSONObject object = new JSONObject(jsonString);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = object.getString(key);
                map.put(key, value);
            }
            mLanguageMap = map;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        return mAuthToken;
    }

    /**
     * Lets a caller reuse a saved token without calling authorize again.
     */
    public void setToken(String token) {
        mAuthToken = token;
    }

}
