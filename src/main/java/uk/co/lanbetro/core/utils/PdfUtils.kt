/*
 * Opens a PDF in an external viewer app, or shows an alert when no app can handle the intent. On
 * API 24 and later the file goes through a FileProvider content URI with a read grant, because
 * file URIs can't be passed to other apps there. Older versions use a file URI with the PDF MIME
 * type, wrapped in a chooser.
 */
package uk.co.lanbetro.core.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import java.io.File

import uk.co.lanbetro.core.localisation.Localiser

class PdfUtils {
    companion object {
        fun viewPdf(context: Context?, file: File) {
            // A null context makes the call a silent no-op.
            if (context == null) {
                return
            }

            var intent: Intent?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared in the manifest.
                val contentUri =
                    FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = contentUri
                // Assigning flags replaces any flags already set rather than adding to them.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.fromFile(file), "application/pdf")
                intent = Intent.createChooser(intent, "View PDF")
            }

            try {
                context.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // Only the button text is localised; the title and message are fixed English.
                AlertDialog.Builder(context)
                    .setTitle("View PDF")
                    .setMessage("This document is a PDF and you don't appear to have a PDF viewing app installed. You can find PDF viewers from Google Play.")
                    .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                    .show()
            }

        }
    }
}
