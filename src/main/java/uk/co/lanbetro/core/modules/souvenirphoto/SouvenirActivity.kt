/*
 * Hosts the souvenir photo screen. The base activity is given a SouvenirTakePhotoFragment to show.
 * The options menu keeps a return-home item only when a theme flag allows it, and permission
 * results are passed on to every attached fragment.
 */
package uk.co.lanbetro.core.modules.souvenirphoto

import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.theme.Theme

class SouvenirActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SouvenirTakePhotoFragment()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_souvenir, menu)
        // The item is inflated with the menu resource and removed here when the theme flag is
        // false. If menu is null, nothing is removed.
        if (!Theme.getInstance().getBoolean("modules.souvenir.home_button")) {
            menu?.removeItem(R.id.action_return_home)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_return_home) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK clears the current task and starts MainActivity as
            // the root of a new one, so Back cannot lead back to the souvenir screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each fragment held by the support fragment manager gets the result, so a fragment that
        // asked for a permission sees the answer.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
