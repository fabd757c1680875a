package uk.co.lanbetro.core.modules.texteditor

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts TextEditorFragment. Start it for a result; the edited text comes back under
 * TextEditorFragment.EXTRA_TEXT.
 */
class TextEditorActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TextEditorFragment()
}
