package uk.co.lanbetro.core.modules.survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText with one replaceable change callback, for recycled rows. setText drops the
 * callback first, so a row rebound to another question never reports the new question's text to
 * the old one; the adapter then sets the new callback.
 */
class SurveyEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var onChanged: ((String) -> Unit)? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                onChanged?.invoke(s.toString())
            }
        })
    }

    fun setOnChanged(onChanged: (String) -> Unit) {
        this.onChanged = onChanged
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        onChanged = null
        super.setText(text, type)
    }
}
