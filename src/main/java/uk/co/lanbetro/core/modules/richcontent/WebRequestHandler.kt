package uk.co.lanbetro.core.modules.richcontent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import trikita.log.Log
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.activities.ImageFaderActivity
import uk.co.lanbetro.core.helpers.FilenameUtils
import uk.co.lanbetro.core.modules.gallery.GalleryActivity
import uk.co.lanbetro.core.modules.gallery.GalleryFragment
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * A helper class that handles interception of WebResourceRequests,
 * specifically to load images referenced in mobile content.
 */
class WebRequestHandler {

    private val mediaBundle = MediaLibrary.mediaBundle
    private val database = BundleDatabase.getInstance()

    /**
     * Handles shouldInterceptRequest for WebViewClient.
     * @param request the WebResourceRequest
     * @return a WebResourceResponse that will serve local or downloaded files,
     * or null if not a file request or an already existing file.
     */
    fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {

        // Early abort if no bundle or db
        mediaBundle ?: return null
        // Local non-null copy shadows the property, so the code below needs no null checks on it.
        val database = database ?: return null

        // Only handle file:// scheme
        val url = request.url
        if (url.scheme != "file") return null

        // Only handle jpg and png requests
        val path = url.path?: return null
        val lowerCasePath = path.lowercase(Locale.UK)
        val isJpeg = lowerCasePath.endsWith(".jpg") || lowerCasePath.endsWith(".jpeg")
        val isPng = lowerCasePath.endsWith(".png")
        if (!isJpeg && !isPng) return null

        // If the File exists, we don't need to handle this
        val exists = File(path).exists()
        // An existing file is left for the WebView to load itself.
        if (exists) return null

        // Otherwise, extract the image filename
        val filename = url.lastPathSegment ?: return null
        // Only the last path segment is used, so any directory in the request is ignored when
        // looking in the media bundle.
        val imagePath = mediaBundle.getImagePath(filename)

        // If we already downloaded it, serve it as file
        if (imagePath.exists()) {
            try {
                val mimeType = if (isJpeg) "image/jpeg" else "image/png"
                return WebResourceResponse(mimeType, "binary", FileInputStream(imagePath))
            } catch (e: FileNotFoundException) {
                Log.e("WebRequestHandler tried to return FileInputStream but told file doesn't exist: $path")
                // Fall through to online lookup
            }
        }

        // Otherwise look up the filename in the relative path
        val path2 = listOf("contents", "images", filename).joinToString(File.separator)
        // Example key: "contents/images/photo.jpg" with a "/" separator. Without a database entry,
        // null lets the WebView handle the request as usual.
        val imageUrlString = database.queryImageUrlForRelativePath(path2) ?: return null
        val imageUrl = URL(imageUrlString)

        // Serve a stream that blocks until the image is downloaded
        val latch = CountDownLatch(1)
        // The download thread publishes the stream here before counting down the latch, so readers
        // see it once the latch opens.
        val dataRef = AtomicReference<ByteArrayInputStream>()

        // Download and cache the image on a background thread
        Thread {
            var inputStream: InputStream? = null
            try {
                val connection = imageUrl.openConnection() as? HttpURLConnection
                val totalLength = connection?.contentLength ?: 0

                val bytes = if (connection != null) {
                    inputStream = connection.inputStream
                    val downloadedBytes = inputStream.readBytes()
                    // Bytes are cached and served when their count equals the reported
                    // Content-Length, or when no length applies to the decoded body (unknown
                    // length or an encoded response). Otherwise nothing is written and an empty
                    // stream is served.
                    if (totalLength < 0 || connection.contentEncoding != null || downloadedBytes.size == totalLength) {
                        FileOutputStream(imagePath).use { outputStream ->
                            outputStream.write(downloadedBytes)
                        }
                        downloadedBytes
                    } else {
                        null
                    }
                } else {
                    null
                }

                // Every outcome sets a stream, so a reader past the latch never sees null.
                dataRef.set(ByteArrayInputStream(bytes ?: ByteArray(0)))
            } catch (e: Exception) {
                Log.e("WebRequestHandler encountered an error whilst downloading and caching image: $imageUrlString")
                dataRef.set(ByteArrayInputStream(ByteArray(0)))
            } finally {
                inputStream?.close()
                // Counted down in finally, so readers are released even when the download throws.
                latch.countDown()
            }
        }.start()

        // Merge into input stream (this waits for the latch to count down to 0 i.e. image download)
        val customInputStream = object : InputStream() {
            private var timedOut = false
            override fun read(): Int {
                // Each read waits up to 120 seconds for the download; after the latch opens, await
                // returns at once. After one timeout, all later reads return end-of-stream without
                // waiting.
                return if (!timedOut && latch.await(120, TimeUnit.SECONDS)) {
                    dataRef.get().read()
                } else {
                    timedOut = true
                    -1
                }
            }
        }

        // Return as Web Response
        val mimeType = if (isJpeg) "image/jpeg" else "image/png"
        // Returned before the download finishes; reads block instead of this call.
        return WebResourceResponse(mimeType, null, customInputStream)
    }


    fun viewImage(context: Context?, url: String): Boolean {

        context ?: return false

        // Decode spaces in the Url
        var finalUrl = url.replace("%20", " ")
        // Used only for the "_fade" check below; the view path keeps its extension.
        val noExtension = FilenameUtils.removeExtention(finalUrl)

        // Extract path from URL
        var path = pathFromUrl(finalUrl)

        // If file is not available...
        val file = File(path)
        if (!file.exists()) {
            // ...Extract just the name and grab from the media bundle
            val uri = Uri.fromFile(file)
            // When the path has no usable file name or there is no media bundle, no view is opened
            // and false is returned.
            val lastPathSegment = uri.lastPathSegment ?: return false
            val imagePath = mediaBundle?.getImagePath(lastPathSegment)?.absolutePath ?: return false
            path = imagePath
        }


        // If the filename ends with "_fade", show the image fader
        val shouldViewImageFader = noExtension.lowercase(Locale.UK).endsWith("_fade")
        if (shouldViewImageFader) {
            return viewImageFader(context, path)
        }

        // Otherwise, show the regular image view or the gallery
        var intent = Intent(context, ImageViewActivity::class.java)
                .putExtra("INTENT_EXTRA_ASSET_IMAGE", path)
        // This theme flag replaces the single-image view with the gallery.
        if (Theme.getInstance().getBoolean("modules.page.imagegallery_for_fullscreen")) {
            intent = Intent(context, GalleryActivity::class.java)
                    .putExtras(GalleryFragment.createBundle(path))
        }
        context.startActivity(intent)
        return true
    }

    private fun viewImageFader(context: Context, path: String): Boolean {
        val intent = Intent(context, ImageFaderActivity::class.java)
        intent.putExtra(ImageFaderActivity.EXTRA_IMAGE_PATH, path)
        context.startActivity(intent)
        return true
    }

    /**
     * @param url A String file Url
     * @return A String filesystem path
     * Strips the leading "file://" from a file path/Url
     */
    private fun pathFromUrl(url: String): String {
        return if (url.length > 7) url.substring(7) else url
    }
}
