/*
 * Supplies a new NoticeboardFragment through the base activity's createFragment hook.
 */
package uk.co.lanbetro.core.modules.noticeboard

import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class NoticeboardActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = NoticeboardFragment()
}
