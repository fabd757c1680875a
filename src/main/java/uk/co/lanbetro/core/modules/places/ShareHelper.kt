/*
 * Builds an ACTION_SEND intent that shares optional text and an optional image, then shows it
 * through a localised system chooser. A given image path is turned into a stream URI: a plain file
 * URI below API 24, a FileProvider content URI from API 24 on. Its MIME type comes from mimeType,
 * and read permission is granted on the URI. When a fragment and request code are both given, the
 * chooser is started for a result; otherwise it is started from the context, and a toast reports
 * when no app can receive the share.
 */
package uk.co.lanbetro.core.modules.places

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import java.io.File
import java.util.Locale

import uk.co.lanbetro.core.localisation.Localiser

class ShareHelper {
    fun share(context: Context,
              text: String?,
              imagePath: String?,
              fragmentForResult: Fragment? = null, requestCode: Int? = null)
    {
        // On API 24+ turn off the StrictMode check that kills the app when a file URI is exposed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val methodThatFails = StrictMode::class.java
                    .getMethod("disableDeathOnFileUriExposure")

                // The method is static, so it is invoked with a null receiver; any lookup or
                // invocation failure is swallowed so the share still goes ahead.
                methodThatFails.invoke(null)
            }
            catch (e: Exception) {
            }
        }

        // Create intent
        val intent = Intent(Intent.ACTION_SEND)
        if (imagePath != null) {
            val imageFile = File(imagePath)

            // If the SDK version is < API 24 use the straight file URI. Otherwise create a content:
            // URI using FileProvider
            val imageUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri.fromFile(imageFile)
            }
            else {
                val appPackageName = context.applicationContext.packageName
                // The authority must match a FileProvider declared as "<package>.provider", and
                // the file must sit under that provider's configured paths, or getUriForFile
                // throws IllegalArgumentException.
                FileProvider.getUriForFile(context, "${appPackageName}.provider", imageFile)
            }

            intent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Lets the app picked in the chooser read the content URI without holding storage
            // permission itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val imageMimeType = mimeType(imagePath)
            if (intent.setTypeAndNormalize(imageMimeType) == null) {
                intent.setType("text/plain")
            }
        }
        else {
            intent.setType("text/plain")
        }

        // Text is attached alongside any image, and is also added when it is null.
        intent.putExtra(Intent.EXTRA_TEXT, text)

        try {
            // Show a chooser
            val chooserTitle = Localiser.stringForIdentifier("ShareChooserTitle")
            val chooser = Intent.createChooser(intent, chooserTitle)

            // A result is only requested when both values are present; a fragment without a
            // request code falls back to a plain startActivity.
            if ((fragmentForResult != null) && (requestCode != null)) {
                fragmentForResult.startActivityForResult(chooser, requestCode)
            }
            else {
                context.startActivity(chooser)
            }
        }
        catch (exception: ActivityNotFoundException) {
            // No application to share to
            val message = Localiser.stringForIdentifier("ShareNoApps")
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun mimeType(imagePath: String): String {
        // A fixed locale keeps lowercasing independent of the device language.
        val lowerPath = imagePath.lowercase(Locale.UK)
        // Match on the file extension, including its dot
        val extension = lowerPath.substring(lowerPath.lastIndexOf('.').coerceAtLeast(0))
        return when (extension) {
            ".jpg", ".jpeg" -> "image/jpeg"
            ".png" -> "image/png"
            else -> "image/*"
        }
    }
}
