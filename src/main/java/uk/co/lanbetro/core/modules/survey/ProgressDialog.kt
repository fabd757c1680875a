package uk.co.lanbetro.core.modules.survey

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * A dialog with a spinner and a message, for work the user has to wait for. It cannot be
 * cancelled; the caller dismisses it when the work ends.
 */
object ProgressDialog {

    fun create(context: Context, message: String): Dialog {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
        }
        return AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()
    }
}
