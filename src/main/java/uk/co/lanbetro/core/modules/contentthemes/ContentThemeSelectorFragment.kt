/*
 * Builds one tappable row for each stored content theme bundle and styles the screen from Theme
 * keys. A tap stores that theme as the selection and may start the location service. It then
 * relaunches MainActivity in a new task. If a theme was already chosen before the tap, a
 * non-cancelable dialog naming the new theme must be dismissed first. The activity reads the same
 * stored selection to decide whether Back and Up are allowed.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationServiceHelper
import uk.co.lanbetro.core.theme.Theme

class ContentThemeSelectorFragment : BaseFragment() {

    override fun getContentLayout(): Int {
        return R.layout.activity_contenttheme
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val activity = activity ?: return

        // The result is cast to ArrayList, so the manager must return that concrete type or this
        // line throws.
        val themes = LanbeTroBundleManager.getBundles(
            context, ContentThemeBundle.CONTAINER, ContentThemeBundle.TYPE, ContentThemeBundle::class.java
        ) as ArrayList<ContentThemeBundle>

        val themesView = contentView?.findViewById<View>(R.id.llt_themes) as ViewGroup
        val mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        activity.setTitle(Theme.getInstance().getString("modules.content_theme.title"))

        val background = contentView.findViewById<View>(R.id.img_background) as ImageView
        background.setImageResource(Theme.getInstance().getDrawableResource(context, "modules.content_theme.background"))
        val overlay = contentView.findViewById<View>(R.id.v_overlay)
        overlay.setBackgroundColor(Theme.getInstance().getColor("modules.content_theme.overlay_color"))
        overlay.alpha = Theme.getInstance().getFloat("modules.content_theme.overlay_alpha")

        // Rows are added in the order the manager returns the bundles, and an empty list leaves
        // the container empty.
        for (theme in themes) {
            val themeView = mInflater.inflate(R.layout.contenttheme_item, themesView, false)
            val thumbDrawable = BitmapFactory.decodeFile(theme.getImagePath(theme.image).absolutePath)
            // decodeFile gives null when the image file is missing or can't be decoded, and the
            // row then keeps the layout's default image.
            if (thumbDrawable != null) {
                (themeView.findViewById<View>(R.id.img_theme) as ImageView).setImageBitmap(thumbDrawable)
            }
            val nameView = themeView.findViewById<View>(R.id.txt_theme_name) as TextView
            nameView.text = theme.title
            nameView.setTextColor(Theme.getInstance().getColor("modules.content_theme.title_color"))
            val descriptionView = themeView.findViewById<View>(R.id.txt_theme_description) as TextView
            descriptionView.text = theme.description
            descriptionView.setTextColor(Theme.getInstance().getColor("modules.content_theme.description_color"))
            val subtitleView = themeView.findViewById<View>(R.id.txt_theme_subtitle) as TextView
            subtitleView.text = theme.subtitle
            subtitleView.setTextColor(Theme.getInstance().getColor("modules.content_theme.subtitle_color"))
            // Each row's click listener captures its own bundle, so a tap selects the theme shown
            // in that row.
            val localTheme = theme
            themeView.setOnClickListener { themeSelected(localTheme) }
            themesView.addView(themeView)
        }
    }

    private fun themeSelected(theme: ContentThemeBundle) {
        if (activity == null) {
            return
        }

        // Must be read before setSelectedContentTheme. Reading it after would always give true,
        // and a first-time selection would wrongly show the change dialog.
        val wasSelected = LanbeTroBundleManager.getSelectedContentThemeId(context) != null
        LanbeTroBundleManager.setSelectedContentTheme(context, theme)
        // The cache is cleared only after the new selection has been saved.
        LanbeTroBundleManager.clearCache()

        // Start the location service when location alerts or beacons are enabled for the selected theme
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance()
                .getBoolean("modules.beacons.enabled")
        ) {
            context?.let { LocationServiceHelper.startService(it) }
        }


        // A first selection goes straight to the main screen. Changing an existing theme first
        // shows the on_changed_message template, with theme.title passed as its format argument.
        // The dialog can only be left through the OK button.
        if (wasSelected) {
            val message =
                String.format(Theme.getInstance().getString("modules.content_theme.on_changed_message"), theme.title)

            val d = AlertDialog.Builder(context)
            d.setMessage(message)
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { dialog, which -> showMainActivity() }
                .setCancelable(false)
                .show()
        } else {
            showMainActivity()
        }
    }

    private fun showMainActivity() {
        val mainApp = Intent(context, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes the current task's activities, this selector
        // included. MainActivity then starts as the root, and Back cannot return to the theme
        // list.
        mainApp.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mainApp)
    }

    /**
     * Overridden with an empty body, so this screen does nothing when the base asks for the
     * Bluetooth warning.
     */
    override fun showBluetoothWarningMessage() {
    }
}
