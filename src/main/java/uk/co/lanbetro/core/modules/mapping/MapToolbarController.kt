/*
 * Runs the map screen's toolbar: up to five icon slots, a help overlay that labels them, and a
 * pop-out configurator panel for GPS, map layers, pausing a trail and auto-centering. The
 * constructor fills the slots, wires the close button, and on first run schedules the help overlay
 * to fade out after a delay. Taps go through handleButtonClick to a handler that either calls the
 * listener directly or builds options and a checked map for showConfigurator. The help overlay and
 * the configurator are kept apart, since opening either one hides the other. The host must call
 * onPause to cancel the pending help fade and locationUpdated to keep the GPS panel current.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import java.util.Locale
import kotlin.math.abs
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.services.LocationServiceHelper
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class MapToolbarController(
        private val context: Context,
        val container: View,
        buttons: List<MapToolbarButton>,
        private val listener: MapToolbarListener,
        private val trail: TrailBundle?,
        disableAutoCenteringAndRotation: Boolean = false,
        disableFilter: Boolean = false) {

    companion object {
        /**
         * True only when the theme defines the toolbar key; the controller itself does not check
         * this.
         */
        fun isEnabled() = Theme.getInstance().has("modules.map.toolbar")

        /**
         * Name of the private preferences file that holds the first-run help flag read and written
         * below.
         */
        private const val prefs = "MapToolbarPrefs"
        private const val autoHelpShownPref = "autoHelpShown"
    }

    /**
     * Built from the two constructor flags; its availability answers decide which buttons
     * updateButtons drops.
     */
    private val configuration = MapConfiguration(disableAutoCenteringAndRotation, disableFilter)
    private val theme = Theme.getInstance()
    /**
     * The full requested list, kept so that pause and unpause can call updateButtons again after
     * the trail state changes.
     */
    private var toolbarButtons = listOf<MapToolbarButton>()
    private val trailManager = TrailCompletionManager(context)
    private val configuratorContainer: View = container.findViewById(R.id.lyt_configurator)
    private val configuratorOptions: View = container.findViewById(R.id.lyt_configurator_options)
    private val configuratorController: MapToolbarConfiguratorController
    /**
     * Tracks the open panel so showConfigurator can tell a second tap on the same button (close)
     * from a switch to another panel.
     */
    private var currentConfigurator: MapToolbarConfigurator? = null
    private var helpEnabled: Boolean
    private var helpContainer: LinearLayout?
    private var handler: Handler? = null
    /**
     * Filled only by locationUpdated, so it stays null until the host reports a location.
     */
    private var lastKnownLocation: Location? = null

    init  {
        // Runs before the fields below are assigned, which works because updateButtons only uses
        // configuration, theme, trailManager and container, all initialised above this block.
        updateButtons(buttons)
        container.findViewById<ImageButton>(R.id.btn_close_configurator).setOnClickListener {
            hideConfigurator()
        }

        configuratorController = MapToolbarConfiguratorController(configuratorContainer, configuratorOptions as LinearLayout)

        helpEnabled = theme.getBoolean("modules.map.toolbar_help")
        helpContainer = container.findViewById(R.id.map_toolbar_help);

        // The overlay fades after 5000 ms only the first time it is enabled; after that it is
        // hidden at once.
        if (!isAutoHelpAlreadyShown() && helpEnabled) {
            handler = Handler(Looper.getMainLooper())
            handler?.postDelayed({ hideHelp(true) }, 5000L)
        } else {
            hideHelp(false)
        }
        // Written on every construction, even when help is disabled, so the timed fade can happen
        // at most once per install.
        setAutoHelpAlreadyShown(true)

        // Starts with no panel open and currentConfigurator null.
        hideConfigurator()
    }

    fun onPause() {
        // If this runs before the delay ends, the scheduled hideHelp never happens and the overlay
        // stays until toggled.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    /**
     * Filters the requested buttons against what is available and lays the rest into five fixed
     * slots, each paired with a help label. For example, seven remaining buttons fill all five
     * slots and drop the last two, while three remaining buttons hide slots four and five.
     */
    fun updateButtons(buttons: List<MapToolbarButton>) {
        this.toolbarButtons = buttons

        val ids = listOf(
                Pair(R.id.btn_toolbar_1, R.id.map_toolbar_help_1),
                Pair(R.id.btn_toolbar_2, R.id.map_toolbar_help_2),
                Pair(R.id.btn_toolbar_3, R.id.map_toolbar_help_3),
                Pair(R.id.btn_toolbar_4, R.id.map_toolbar_help_4),
                Pair(R.id.btn_toolbar_5, R.id.map_toolbar_help_5)
        )

        val availableButtons = buttons.toMutableList()

        // A layer picker with fewer than two styles would have nothing to switch to.
        if (configuration.availableMapLayerStyles.size < 2) {
            availableButtons.removeAll() { it.actionName == "layers" }
        }
        if (!configuration.autoCenteringAvailable && !configuration.autoRotationAvailable) {
            availableButtons.removeAll() { it.actionName == "centering" }
        }
        if (!configuration.resetMapZoomAvailable) {
            availableButtons.removeAll() { it.actionName == "reset" }
        }
        if (!configuration.filterAvailable) {
            availableButtons.removeAll() { it.actionName == "filter" }
        }

        // Only one of the pause and unpause buttons survives: a paused trail drops pause_trail and
        // an active one drops unpause_trail.
        val pauseTrailTapped = trailManager.isActiveTrailPaused();
        if (pauseTrailTapped == true) {
            availableButtons.removeAll() { it.actionName == "pause_trail" }
        }
        if (pauseTrailTapped == false) {
            availableButtons.removeAll() { it.actionName == "unpause_trail" }
        }

        for ((index, pair) in ids.withIndex()) {
            val button = container.findViewById<ImageButton>(pair.first)
            val help = container.findViewById<ViewGroup>(pair.second)

            // Order in the filtered list decides the slot, so removing a button moves every later
            // button up one slot.
            if (index < availableButtons.size) {
                button.visibility = View.VISIBLE
                help.visibility = View.VISIBLE
                val item = availableButtons[index]
                // The same localised text serves as the icon's accessibility label and as the help
                // caption beside it.
                val text = Localiser.stringForIdentifier(item.helpId)
                button.setImageResource(item.iconId)
                button.contentDescription = text
                button.setOnClickListener {
                    handleButtonClick(item)
                }
                val useTrailColor = theme.getExplicitBoolean("modules.trails.use_trail_color_map_toolbar", false)
                val color = trail?.primaryColor
                // When enabled by the theme, the trail's own colour wins over the generic toolbar
                // tint; with neither, the icon keeps its own colours.
                if (useTrailColor && color != null) {
                    theme.applyTintToImageButton(ColorUtils.parseColor(color), button)
                } else if (theme.has("modules.map.toolbar_tint")) {
                    theme.applyTintToImageButton("modules.map.toolbar_tint", button)
                }
                // Only the first child of a help slot is relabelled, and only if it is a TextView.
                val helpChild = help.children.firstOrNull()
                val helpTextView = helpChild as? TextView
                if (helpTextView != null) {
                    helpTextView.text = text
                    if (theme.has("modules.map.toolbar_help_font")) {
                        theme.setFont("modules.map.toolbar_help_font", helpTextView)
                    }
                }
            } else {
                button.visibility = View.GONE
                help.visibility = View.GONE
            }
        }
    }

    private fun isAutoHelpAlreadyShown(): Boolean {
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(autoHelpShownPref, false)
    }

    private fun setAutoHelpAlreadyShown(value: Boolean) {
        val preferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        preferences.edit().putBoolean(autoHelpShownPref, value).apply()
    }

    /**
     * The animated path fades to 0.1 alpha over 250 ms and sets GONE only at the end, so
     * isHelpVisible reports true while the fade runs. With no help view in the layout, every help
     * call does nothing.
     */
    fun hideHelp(animated: Boolean = true) {
        val helpContainer = helpContainer ?: return
        if (animated) {
            helpContainer.animate().apply {
                setInterpolator(LinearInterpolator())
                setDuration(250)
                alpha(0.1f)
                withEndAction {
                    helpContainer.visibility = View.GONE
                }
            }.start()
        } else {
            helpContainer.visibility = View.GONE
        }
    }

    fun showHelp(animated: Boolean = true) {
        // Closes any open panel first so the overlay and a configurator are never shown together.
        hideConfigurator(false)
        val helpContainer = helpContainer ?: return
        helpContainer.visibility = View.VISIBLE
        if (animated) {
            // Starts from the faded alpha so the 250 ms fade-in runs in the opposite direction to
            // hideHelp.
            helpContainer.alpha = 0.1f
            helpContainer.animate().apply {
                setInterpolator(LinearInterpolator())
                setDuration(250)
                alpha(1.0f)
            }.start()
        }
    }

    fun toggleHelp() {
        if (isHelpVisible()) {
            hideHelp()
        } else {
            showHelp()
        }
    }
    
    fun isHelpVisible(): Boolean {
        return helpContainer?.visibility == View.VISIBLE 
    }

    /**
     * Opening the panel that is already open closes it, unless refresh is set. The controller's
     * show gets true when no panel or a different panel was open, and false when the same one is
     * redrawn.
     */
    fun showConfigurator(configurator: MapToolbarConfigurator, refresh: Boolean = false) {
        hideHelp(false)
        val old = currentConfigurator
        if (old?.name == configurator.name && !refresh) {
            hideConfigurator(false)
        } else {
            configuratorController.setConfigurator(configurator)
            configuratorController.show(old == null || old.name != configurator.name)
            currentConfigurator = configurator
        }
    }

    fun hideConfigurator(animated: Boolean = true) {
        configuratorController.hide(animated)
        currentConfigurator = null
    }

    /**
     * Any action name not built in is passed to the listener, so hosts can add their own buttons.
     */
    private fun handleButtonClick(item: MapToolbarButton) {
        when (item.actionName) {
            "pause_trail" -> pauseTrailTapped()
            "filter" -> filterTapped()
            "layers" -> layersTapped()
            "centering" -> changeAutoCenteringTapped()
            "unpause_trail" -> unpauseTrailTapped()
            "gps" -> gpsTapped()
            "reset" -> resetTapped()
            else -> listener.handleCustomAction(item.actionName)
        }
    }

    private fun gpsTapped() {
        showGpsConfigurator()
    }

    private fun showGpsConfigurator() {
        // With no location yet, the coordinate row shows the no-location text identifier instead.
        val coordinates = if (lastKnownLocation != null) {
            "%.6f, %.6f".format(lastKnownLocation!!.latitude, lastKnownLocation!!.longitude)
        } else {
            "MapToolbarNoLocation"
        }

        var accuracy: String? = null
        if (lastKnownLocation != null && lastKnownLocation!!.hasAccuracy()) {
            // Uses the localised format string with the absolute accuracy; the accuracy row is
            // added only when the fix reports one.
            accuracy = Localiser.stringForIdentifier("MapToolbarAccuracy")!!.format(abs(lastKnownLocation!!.accuracy))
        }

        val options = mutableListOf(
                MapToolbarConfigOption(type = MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapToolbarGpsOn", category = "gps"),
                MapToolbarConfigOption(type = MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapToolbarGpsOff", category = "gps"),
                MapToolbarConfigOption(type = MapToolbarConfigOptionType.BUTTON, textIdentifier = coordinates, iconId = R.drawable.map_toolbar_popout_share, category = "gps"),
        )

        if (accuracy != null) {
            options.add(MapToolbarConfigOption(type = MapToolbarConfigOptionType.BUTTON, textIdentifier = accuracy, iconId = R.drawable.map_toolbar_popout_accuracy, category = "gps"))
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val gps = LocationServiceHelper.isGpsEnabled(context)

        // Row 0 (on) is checked when GPS is enabled and row 1 (off) otherwise, so exactly one of
        // them shows as ticked.
        val checked = mutableMapOf(0 to gps, 1 to !gps)
        showConfigurator(MapToolbarConfigurator("gps", options, checked) { position, _ ->
            // Options 0/1 switch GPS on/off, the coordinate and accuracy rows share the location
            val enabled = when (position) {
                0 -> true
                1 -> false
                // Position 3 exists only when an accuracy row was added. Both rows read
                // lastKnownLocation at tap time, so they may share a newer fix than the one shown,
                // and they do nothing if it is still null.
                2, 3 -> {
                    lastKnownLocation?.let { location -> shareLocation(location) }
                    null
                }
                else -> null
            }
            if (enabled != null) {
                LocationServiceHelper.setGps(context, enabled)
            }
        })
    }

    private fun layersTapped() {
        val options = mutableListOf<MapToolbarConfigOption>()
        val checked = mutableMapOf<Int, Boolean>()

        val style = listener.currentMapStyle()

        // Counts in step with options.add, so each checked key equals the index of its option row.
        var count = 0

        for (availableStyle in configuration.availableMapLayerStyles) {
            val text = when(availableStyle) {
                MapLayerStyle.STREET -> "MapStyleStreets"
                MapLayerStyle.SATELLITE -> "MapStyleSatellite"
                MapLayerStyle.OFFLINE -> "MapStyleOffline"
                MapLayerStyle.OFFLINE_STREET -> "MapStyleOfflineStreet"
            }
            // Only the active style gets a checked entry; the others are simply absent from the
            // map.
            if (style == availableStyle) {
                checked[count] = true
            }
            options.add(MapToolbarConfigOption(MapToolbarConfigOptionType.CHECKBOX, text, category = "mapStyle", data = availableStyle))
            count++
        }

        showConfigurator(MapToolbarConfigurator("layer", options, checked) { position, _ ->
            val newStyle = options[position].data as? MapLayerStyle
            if (newStyle != null) {
                listener.mapStyleChanged(newStyle, null)
            }
        })
    }

    private fun pauseTrailTapped() {
        // Changes the state first so that updateButtons swaps pause for unpause before the status
        // panel is drawn.
        trailManager.pauseTrail()
        updateButtons(this.toolbarButtons)
        showPauseControls()
        LocationServiceHelper.stopService(context)
    }

    private fun unpauseTrailTapped() {
        trailManager.unpauseTrail()
        updateButtons(this.toolbarButtons)
        showPauseControls()
        LocationServiceHelper.startService(context)
    }

    private fun showPauseControls() {
        val options = listOf(
                MapToolbarConfigOption(type = MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapUnpauseTrail", category = "status"),
                MapToolbarConfigOption(type = MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapPauseTrail", category = "status"),
        )
        val pause = trailManager.isActiveTrailPaused()
        val checked = mutableMapOf(0 to !pause, 1 to pause)
        // The name includes the current pause state, so after a change showConfigurator sees a
        // different name and redraws instead of closing the panel.
        showConfigurator(MapToolbarConfigurator("status${trailManager.isActiveTrailPaused()}", options, checked) { position, _ ->
            if (position == 0) {
                trailManager.unpauseTrail()
                LocationServiceHelper.startService(context)
            } else if (position == 1) {
                trailManager.pauseTrail()
                LocationServiceHelper.stopService(context)
            }
            // Updates the checked map from the manager's actual state, not from the tapped row.
            checked[0] = !trailManager.isActiveTrailPaused()
            checked[1] = trailManager.isActiveTrailPaused()
            updateButtons(this.toolbarButtons)
            // Clearing currentConfigurator first makes the next showPauseControls call open the
            // panel fresh instead of toggling it shut.
            hideConfigurator(false)
            showPauseControls()
        })
    }

    private fun changeAutoCenteringTapped() {
        // When auto-centering cannot be used, only a message is shown and no panel opens.
        if (listener.isAutoCenteringUnavailable()) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(Localiser.stringForIdentifier("AutoCenteringUnavailable"))
            builder.setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
            builder.show()
            return
        }

        val options = mutableListOf<MapToolbarConfigOption>()
        options.add(MapToolbarConfigOption(MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapAutoRotationOption"))
        if (!listener.isAutoCenteringUnavailable()) {
            options.add(MapToolbarConfigOption(MapToolbarConfigOptionType.CHECKBOX, textIdentifier = "MapAutoCenteringOption"))
        }
        // Index 1 is filled in even if its row was not added; the configurator decides how to
        // handle that.
        var checked = mutableMapOf(0 to listener.isAutoRotationEnabled(), 1 to listener.isAutoCenteringEnabled())
        showConfigurator(MapToolbarConfigurator("autorotate", options, checked) { position, data ->
            if (position == 0) {
                // Reads the entry for the tapped row from the map passed to the callback, so a
                // missing entry counts as off.
                listener.setAutoRotation(data[0] ==true)
            } else if (position == 1) {
                listener.setAutoCentering(data[1] ==true)
            }
        })
    }

    private fun resetTapped() {
        hideHelp()
        val autoCentering = listener.isAutoCenteringEnabled()
        // If auto-centering is on, the reset is confirmed first, because the reset goes together
        // with turning auto-centering off. Choosing No leaves both settings as they are.
        if (autoCentering && !listener.isAutoCenteringUnavailable()) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(Localiser.stringForIdentifier("AskDisableAutoCentering"))
            builder.setPositiveButton(Localiser.stringForIdentifier("BaseYes")) { _, _ ->
                listener.requestAutoCenteringDisabled()
                listener.resetMapZoom()
            }
            builder.setNeutralButton(Localiser.stringForIdentifier("BaseNo"), null)
            builder.show()
        } else {
            listener.resetMapZoom()
        }
    }

    private fun filterTapped() {
        listener.toolbarShowFilter()
    }

    private fun shareLocation(location: Location) {
        // The localised template may contain {latitude}, {longitude}, {url} and {accuracy}; a
        // placeholder it leaves out is simply not inserted.
        val url = Localiser.stringForIdentifier("MapToolbarShareLocation")!!
        // Locale.US keeps a dot as the decimal separator for the link and the shared text,
        // whatever the device locale.
        val lat = "%.6f".format(Locale.US, location.latitude)
        val lng = "%.6f".format(Locale.US, location.longitude)
        // Rounds to whole units, for example 7.6 becomes "8"; with no accuracy the placeholder
        // becomes "-".
        val accuracy = if (location.hasAccuracy()) "%.0f".format(abs(location.accuracy)) else "-"
        // The doubled percent sign comes out of format as %2C, an encoded comma. For example, 51.5
        // and -0.12 give query=51.500000%2C-0.120000.
        val linkUrl = "https://www.google.com/maps/search/?api=1&query=%s%%2C%s".format(lat, lng)

        val text = url.replace("{latitude}", lat)
                .replace("{longitude}", lng)
                .replace("{url}", linkUrl)
                .replace("{accuracy}", accuracy)

        val intent = Intent();
        intent.action = Intent.ACTION_SEND;
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"

        // A chooser with no title lets the user pick which app receives the plain-text share.
        val shareIntent = Intent.createChooser(intent, null)
        context.startActivity(shareIntent)
    }

    fun show() {
        // Only toggles the outer view; the state of the help overlay and the panel is kept.
        container.visibility = View.VISIBLE
    }

    fun hide() {
        container.visibility = View.GONE
    }

    fun locationUpdated(location: Location) {
        // Only stores the fix; an open GPS panel keeps its old text until it is opened again.
        lastKnownLocation = location
    }
}
