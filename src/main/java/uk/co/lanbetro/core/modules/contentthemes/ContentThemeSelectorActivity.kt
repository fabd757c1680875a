/*
 * Lets the user pick a content theme, with the list itself supplied by
 * ContentThemeSelectorFragment. Until a theme has been stored, the Up arrow is hidden and Back is
 * ignored, so the user must make a choice.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.os.Bundle
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class ContentThemeSelectorActivity : BaseFragmentActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isContentThemeAlreadySelected) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
        }
    }

    override fun createFragment(): Fragment {
        return ContentThemeSelectorFragment()
    }

    /**
     * Back does nothing while no theme id is stored, so the user cannot close the screen without
     * selecting a theme.
     */
    override fun onBackPressed() {
        if (isContentThemeAlreadySelected) {
            super.onBackPressed()
        }
    }

    /**
     * Worked out again on each read, so selecting a theme in the fragment changes how Back behaves
     * from then on.
     */
    private val isContentThemeAlreadySelected: Boolean
        get() = LanbeTroBundleManager.getSelectedContentThemeId(this) != null
}
