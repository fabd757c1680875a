/*
 * Wraps an in-layout dialog found inside contentView, themes its views and hides it when
 * constructed. show fills the title, body and button label, stores the button action and makes the
 * dialog visible. The close button only hides the dialog. The main button hides it and then runs
 * the stored action.
 */
package uk.co.lanbetro.core.modules.mapping

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class MapTransparentDialog(contentView: View) {
	private val theme = Theme.getInstance()
	private val dialogContainer = contentView.findViewById<View>(R.id.lyt_map_dialog)
	private val dialogButton = contentView.findViewById<Button>(R.id.btn_dialog_button)
	var buttonAction: (() -> Unit)? = null
	private val dialogTitle: TextView
	private val dialogBody: TextView

	init {
		dialogButton.setOnClickListener { buttonTapped() }
		theme.themeButton(dialogButton, null)
		contentView.findViewById<ImageButton>(R.id.btn_dialog_close).setOnClickListener {
			close()
		}

		dialogTitle = contentView.findViewById(R.id.txt_dialog_title)
		dialogBody = contentView.findViewById(R.id.txt_dialog_body)

		// The body font is applied only when the title font key exists.
		if (theme.has("modules.trails.waypoint_dialog_title_font")) {
			theme.applyToTextView(
					dialogTitle,
					"modules.trails.waypoint_dialog_title_font",
					"colors.text"
			)
			theme.applyToTextView(
					dialogBody,
					"modules.trails.waypoint_dialog_body_font",
					"colors.text"
			)
		}

		dialogContainer.visibility = View.GONE
	}

	fun show(title: String, body: String, buttonTitle: String, buttonAction: () -> Unit) {
		// FROM_HTML_MODE_LEGACY needs API 24 (N); older versions use the one-argument form.
		@Suppress("DEPRECATION")
		val spannedBody = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY)
		} else {
			Html.fromHtml(body)
		}

		dialogTitle.text = title
		// toString keeps only the parsed text, so tags and entities are decoded but styling such
		// as bold is dropped.
		dialogBody.text = spannedBody.toString()
		dialogButton.text = buttonTitle
		this.buttonAction = buttonAction
		dialogContainer.visibility = View.VISIBLE
	}

	private fun close() {
		dialogContainer.visibility = View.GONE
	}

	private fun buttonTapped() {
		// A local copy allows the null check on the mutable property. The dialog is hidden before
		// the action runs, so the action can call show again.
		val action = buttonAction
		close()

		if (action != null) {
			action()
		}
	}
}
