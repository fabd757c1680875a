/*
 * Shows a themed grid of badge groups from the "BadgeGroups" bundle, keeping only groups that are
 * not hidden, have places and have a label not starting with an underscore, sorted by order or
 * label. setupContentLayout builds the adapter and click handling. onResume reloads the list,
 * shows the intro once and registers a local receiver for "BROADCAST_PLACE_ENTERED", which onPause
 * unregisters, so each broadcast refreshes the grid only while resumed. The optional fake beacon
 * textbox sends that same broadcast. Menu items, kept only when the theme enables them, reopen the
 * intro or lead to the reset screen.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.GridView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.adapters.BadgeGridAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
Fragment used for displaying badge group grid
 */
class BadgeGroupsFragment : BaseFragment() {
    /**
     * Created in setupContentLayout and dereferenced with !! in onResume, the receiver and
     * refreshBadges, so those all assume setup has already run.
     */
    private var mAdapter : BadgeGridAdapter? = null
    private var mGridView: GridView? = null

    override fun setupContentLayout(contentView: View, savedInstanceState: Bundle?) {
        activity!!.setTitle(Theme.getInstance().getString("modules.badges.title"))

        mGridView = contentView.findViewById<View>(R.id.badges_grid) as GridView
        // filteredBadgeGroups is a computed property, so every read rebuilds and re-sorts the list
        // from the bundle.
        mAdapter = BadgeGridAdapter(activity, filteredBadgeGroups, Theme.getInstance().getBoolean("modules.badges.disable_checkin_count"))
        mAdapter!!.setCircular(Theme.getInstance().getBoolean("modules.badges.circular"))
        mGridView!!.adapter = mAdapter
        // A badges-specific background takes precedence; otherwise the general screen background
        // colour is used.
        if (Theme.getInstance().has("modules.badges.background")) {
            Theme.getInstance().applyColorToView("modules.badges.background", mGridView)
        } else {
            Theme.getInstance().applyColorToView("general.ui_screen_background_color", mGridView)
        }

        mGridView!!.cacheColorHint = Color.WHITE
        mGridView!!.selector = ColorDrawable(Color.TRANSPARENT)

        // position indexes a freshly computed filteredBadgeGroups, which lines up with the
        // adapter's rows only while the bundle is unchanged since the last refreshBadges.
        mGridView!!.setOnItemClickListener { adapterView, itemView, position, rowId ->
            // open the badges of the selected group
            val intent = Intent(activity, BadgesActivity::class.java)
            // BADGE_ID_KEY carries the tapped group's id to BadgesActivity.
            intent.putExtra(BADGE_ID_KEY, filteredBadgeGroups[position].id)
            startActivity(intent)
        }

        // The menu is enabled only when at least one of its two items would survive the removals
        // in onCreateOptionsMenu.
        if (Theme.getInstance().has("modules.badges.message_on_first_show") || Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {
            // set options menu
            setHasOptionsMenu(true)
        }

        // setup fake beacon ID textbox
        if (Theme.getInstance().getBoolean("modules.beacons.fake_beacon_trigger")) {
            // Typing an id and pressing the editor action broadcasts the same intent a real place
            // entry uses, so this fragment's receiver refreshes the grid.
            val textView = contentView.findViewById<EditText>(R.id.txtBeaconId)
            textView.visibility = View.VISIBLE
            textView.setOnEditorActionListener { view, actionId, keyEvent ->
                val beaconId = textView.text.toString()
                val ctx = context
                if (ctx != null) {
                    val intent = Intent("BROADCAST_PLACE_ENTERED")
                    intent.putExtra("BEACON_ID", beaconId)
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
                }
                // Returning true marks the editor action as handled.
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloading on every resume picks up check-ins made while another screen was showing.
        refreshBadges()
        mAdapter!!.notifyDataSetChanged()

        showIntroIfNeeded()

        val ctx = context
        if (ctx != null) {
            // Registration is skipped when the fragment has no context; onPause unregisters it,
            // keeping the receiver active only between resume and pause.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(beaconBroadcastReceiver, IntentFilter("BROADCAST_PLACE_ENTERED"))
        }
    }

    override fun onPause() {
        val ctx = context
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(beaconBroadcastReceiver)
        }

        super.onPause()
    }

    /**
     * The intent's contents are ignored; any matching broadcast triggers a full reload of the
     * filtered list.
     */
    private val beaconBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshBadges()
            mAdapter!!.notifyDataSetChanged()
        }
    }

    // ACTION BARS

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_badgegroups, menu)

        // show hide menu items depending on theme
        if (!Theme.getInstance().has("modules.badges.message_on_first_show")) {
            // Without an intro message there is nothing to show, so the item is dropped.
            menu.removeItem(R.id.action_show_intro)
        }

        if (!Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {
            menu.removeItem(R.id.action_reset_badge_groups)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_intro -> {
                showIntro()
                true
            }

            R.id.action_reset_badge_groups -> {
                showResetBadgeGroups()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The shownBadgesIntro preference makes the intro appear once, and only when the theme defines
     * a message.
     */
    private fun showIntroIfNeeded() {
        val appPreferences = AppPreferences(context!!)
        if (Theme.getInstance().has("modules.badges.message_on_first_show") && !appPreferences.shownBadgesIntro) {
            showIntro()
            appPreferences.shownBadgesIntro = true
        }
    }

    private fun showResetBadgeGroups() {
        // Returns silently when the fragment is detached.
        val ctx = context ?: return

        // are there any badge groups with badges checked in?
        val checkInManager = CheckInManager(ctx)
        // Counts groups with at least one badge, iterating badgeGroups rather than
        // filteredBadgeGroups; only whether the count exceeds zero matters.
        var hasBadgesCheckedIn = 0
        for (badgeGroup in badgeGroups) {
            if (checkInManager.numberOfBadgesUserHasInBadgeGroup(badgeGroup) > 0) {
                hasBadgesCheckedIn++
            }
        }

        // Any group with a check-in opens the reset screen; otherwise a dialog says none are
        // available.
        if (hasBadgesCheckedIn > 0) {
            val intent = Intent(ctx, BadgeGroupsResetActivity::class.java)
            startActivity(intent)
        } else {
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage(Theme.getInstance().getString("modules.badges.badge_group_reset_none_available"))
                    .setNeutralButton(getString("BaseOK"), null)
            builder.show()
        }
    }

    private fun showIntro() {
        val activityTitle = Theme.getInstance().getString("modules.badges.title")
        val message = Theme.getInstance().getString("modules.badges.message_on_first_show")

        AlertDialog.Builder(context).setTitle(activityTitle).setMessage(message).setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null).show()
    }

    // BADGE STUFF

    private val filteredBadgeGroups: List<BadgeGroup>
        get() {
            val badgesBundle = LanbeTroBundleManager.getSingletonBundle(activity, "BadgeGroups",
                    BadgesBundle::class.java) as BadgesBundle
            val groupObjects = badgesBundle.badgeGroups
            val groupObjectsFiltered = ArrayList<BadgeGroup>()

            for (group in groupObjects) {
                // A group must be visible on this screen, have at least one place and have a label
                // not starting with "_".
                if (!group.isHideOnBadgeGroupsScreen && group.numberOfPlaces > 0) {
                    if (!group.label.startsWith("_")) {
                        groupObjectsFiltered.add(group)
                    }
                }
            }

            // When both orders are 0, labels compare ignoring case, so "alpha" precedes "Beta";
            // otherwise orders compare numerically, so order 0 precedes order 3.
            return groupObjectsFiltered.sortedWith(Comparator<BadgeGroup> { lhs, rhs ->
                if (lhs.order == 0 && rhs.order == 0) {
                    lhs.label.compareTo(rhs.label, ignoreCase = true)
                } else {
                    lhs.order.compareTo(rhs.order)
                }
            })
        }

    /**
     * Only replaces the adapter's data; each caller follows with notifyDataSetChanged to redraw.
     */
    private fun refreshBadges() {
        mAdapter!!.setBadges(filteredBadgeGroups)
    }

    override fun getContentLayout(): Int = R.layout.activity_badges_grid

    companion object {
        const val BADGE_ID_KEY = "BADGE_ID"
    }
}
