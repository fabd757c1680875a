package uk.co.lanbetro.core.modules.texteditor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Edits the text passed in EXTRA_TEXT. The button returns RESULT_OK with the edited text under
 * the same key; Back returns RESULT_CANCELED. The editor offers no text colour choice, so
 * EXTRA_HIDE_COLOR needs no handling.
 */
class TextEditorFragment : BaseFragment() {

    companion object {
        const val EXTRA_TEXT = "EXTRA_TEXT"
        const val EXTRA_HIDE_COLOR = "EXTRA_HIDE_COLOR"
    }

    override fun getContentLayout(): Int = R.layout.fragment_text_editor

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val editText = contentView.findViewById<EditText>(R.id.edt_text_editor)
        editText.setText(getArgumentString(EXTRA_TEXT, ""))

        contentView.findViewById<Button>(R.id.btn_text_editor_done).apply {
            text = Localiser.stringForIdentifier("BaseOK")
            Theme.getInstance().themeButton(this, null)
            setOnClickListener {
                returnResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TEXT, editText.text.toString()))
            }
        }
    }
}
