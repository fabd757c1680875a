/*
 * Shows the badge groups where the user holds at least one badge, lets the user select some, and
 * resets the user's badges in the selected groups. setupContentLayout binds the views, filters the
 * groups and gives the adapter the same selected-id set along with a callback that refreshes the
 * reset button. resetTapped resets each selected group, sends a local TRAIL_STARTED_EVENT
 * broadcast, then shows a confirmation whose OK button closes the activity.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class BadgeGroupsResetFragment : BaseFragment() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: BadgeGroupsResetAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var checkInHelper: CheckInManager
    /**
     * This one set object is passed by reference to the adapter and also read here, so the button
     * label and the reset step use the current selection.
     */
    private val selectedBadgeGroupIds = mutableSetOf<String>()

    private lateinit var instructions: TextView
    private lateinit var resetButton: Button

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // The later lateinit uses in updateResetButton and resetTapped assume setup got past these
        // early returns.
        if (contentView == null) {
            return
        }
        val context = context ?: return
        checkInHelper = CheckInManager(context)

        instructions = contentView.findViewById(R.id.txtInstructions)
        recyclerView = contentView.findViewById(R.id.rcvList)
        resetButton = contentView.findViewById(R.id.btnReset)

        instructions.setBackgroundColor(getColor("general.ui_nav_background_color", true))
        instructions.setTextColor(getColor("general.ui_nav_font_color", true))
            
        instructions.text = theme.getString("modules.badges.badge_group_reset_instructions")

        theme.themeButton(resetButton, null)
        resetButton.setOnClickListener {
            resetTapped()
        }

        // Only groups the user has badges in, excluding hidden ones (ids starting with "_")
        val badgeGroups: List<BadgeGroup> = getBadgeGroups().filter { badgeGroup ->
            checkInHelper.numberOfBadgesUserHasInBadgeGroup(badgeGroup) > 0 && !badgeGroup.id.startsWith("_")
        }

        // A single eligible group is preselected, so the button appears at once with a count of 1.
        if (badgeGroups.size == 1) {
            selectedBadgeGroupIds.add(badgeGroups[0].id)
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = BadgeGroupsResetAdapter(context, badgeGroups, selectedBadgeGroupIds) {
            updateResetButton()
        }

        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // Sets the button's first state before any selection callback has run: hidden when nothing
        // is selected.
        updateResetButton()

        activity?.title = theme.getString("modules.badges.badge_group_reset_title")

    }

    public override fun getContentLayout(): Int = R.layout.activity_reset_sections

    /**
     * This field is initialised when the fragment is constructed, so it is ready before
     * setupContentLayout uses it, even though it is declared further down.
     */
    private val theme = Theme.getInstance()

    private fun updateResetButton() {
        if (selectedBadgeGroupIds.size == 0) {
            resetButton.visibility = View.INVISIBLE
        } else {
            resetButton.visibility = View.VISIBLE

            // The count and a plural suffix are the two format arguments: a size of 1 gives "",
            // and a size of 3 gives "s".
            val string = String.format(
                theme.getString("modules.badges.badge_group_reset_button"),
                selectedBadgeGroupIds.size,
                if (selectedBadgeGroupIds.size == 1) "" else "s"
            )
            resetButton.text = string
        }
    }

    private fun resetTapped() {
        val context = context ?: return
        // The groups are fetched again and matched on id, so a selected id missing from the new
        // list is skipped without an error.
        val badgeGroups = getBadgeGroups().filter { it.id in selectedBadgeGroupIds }
        for (eachGroup in badgeGroups) {
            checkInHelper.resetAllUserBadgesInBadgeGroup(eachGroup)
        }
        // Sent only after every selected group has been reset.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(LocationService.TRAIL_STARTED_EVENT))

        AlertDialog.Builder(context)
            .setMessage(theme.getString("modules.badges.badge_group_reset_confirmation"))
            .setNeutralButton(getString("BaseOK")) { _, _ ->
                activity?.finish()
            }
            .show()
    }
}
