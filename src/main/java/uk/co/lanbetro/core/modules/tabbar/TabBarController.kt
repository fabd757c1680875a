/*
 * Builds and themes a bottom navigation bar from the tabs the model reports as visible, and turns
 * each selection into a fragment passed to a caller-supplied callback.
 * configureBottomNavigationView sets everything up in order: it themes the view, rebuilds the menu
 * so each item's id equals its position in menuTabs, installs the selection listener, then selects
 * position 0. menuTabs is the state shared between menu building and selection, so it must stay
 * the list the current menu was built from. Which fragment a tab gets, and whether it is
 * recreated, is decided by TabBarModel.
 */
package uk.co.lanbetro.core.modules.tabbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class TabBarController(context: Context) {
    /**
     * Stores the application context, so the kept reference is not tied to the lifetime of the
     * context passed in.
     */
    val context: Context = context.applicationContext
    private val tabBarModel = TabBarModel(context)
    /**
     * Filled at construction and filled again by addMenuItems; selection indexes into it by menu
     * item id.
     */
    private var menuTabs = tabBarModel.visibleTabs()

    fun configureBottomNavigationView(
        bottomNavigationView: BottomNavigationView,
        showFragmentCallback: (fragment: Fragment, tag: String, shouldFragmentBeRecreated: Boolean) -> Unit
    ) {
        themeBottomNavigationView(bottomNavigationView)

        addMenuItems(bottomNavigationView)

        // The item id is used again as an index into the tab list captured when the menu was built.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            selectTabAtIndex(it.itemId, showFragmentCallback)
            true
        }

        // Shows the first visible tab on setup, which needs at least one visible tab.
        selectTabAtIndex(0, showFragmentCallback)
    }

    // =============================================================================================
    // region Helper Functions
    // =============================================================================================

    private fun selectTabAtIndex(index: Int, showFragmentCallback: (fragment: Fragment, tag: String, shouldFragmentBeRecreated: Boolean) -> Unit) {
        // index must be a valid position in menuTabs, which holds for ids produced by
        // addMenuItems.
        val tab = menuTabs[index]

        // A null fragment (unknown module or missing config) means the callback is not called,
        // while the listener still returns true, so the item is shown as selected with no fragment
        // change.
        tabBarModel
            .fragmentForTab(tab)
            ?.let { fragment ->
                showFragmentCallback(
                    fragment,
                    index.toString(),
                    tabBarModel.shouldAlwaysRecreate(tab))
            }
    }

    private fun addMenuItems(bottomNavigationView: BottomNavigationView) {
        // Clearing first stops a second configure call from adding duplicate items.
        bottomNavigationView.menu.clear()

        // Reloaded here because visibility depends on the current trail count, and the ids
        // assigned below must match this exact list.
        menuTabs = tabBarModel.visibleTabs()
        menuTabs.forEachIndexed { index, element ->
            val menuItem = bottomNavigationView.menu.add(0, index, 0, Localiser.translate(element.title))
            // With a selected icon, two bitmaps form a state list; otherwise a single resource is
            // used and coloured by the view's tint list.
            if (element.iconSelected != null) {
                val icon = BitmapDrawable(context.resources, BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier(element.icon, "drawable", context.packageName)))
                val selectedIcon = BitmapDrawable(context.resources, BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier(element.iconSelected, "drawable", context.packageName)))

                val stateListDrawable = StateListDrawable()
                // StateListDrawable uses the first matching state, so checked and pressed are
                // listed before the not-pressed fallback that gives the plain icon.
                stateListDrawable.addState(stateIntArray(android.R.attr.state_checked), selectedIcon)
                stateListDrawable.addState(stateIntArray(android.R.attr.state_pressed), selectedIcon)
                stateListDrawable.addState(stateIntArray(-android.R.attr.state_pressed), icon)

                menuItem.icon = stateListDrawable


                // Clears the tint so the bitmaps keep their own colours; this applies to the whole
                // view, so one tab with a selected icon drops the themed tint for every item.
                bottomNavigationView.itemIconTintList = null
            } else {
                menuItem.setIcon(context.resources.getIdentifier(element.icon, "drawable", context.packageName))
            }
        }
    }

    /**
     * Applies three theme colours; one ColorStateList drives both icon tint and label colour.
     */
    private fun themeBottomNavigationView(bottomNavigationView: BottomNavigationView) {
        val theme = Theme.getInstance()

        bottomNavigationView.setBackgroundColor(theme.getColor("general.ui_tabbar_background_color"))

        val tabbarIconColor = theme.getColor("general.ui_tabbar_icon_color")
        val tabbarIconSelectedColor = theme.getColor("general.ui_tabbar_selected_icon_color")
        val colors = intArrayOf(tabbarIconColor, tabbarIconSelectedColor)

        // States pair with colors by position: unchecked takes the icon colour, checked takes the
        // selected colour.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )

        val colorStateList = ColorStateList(states, colors)

        bottomNavigationView.itemIconTintList = colorStateList
        bottomNavigationView.itemTextColor = colorStateList
    }

    private fun stateIntArray(state: Int): IntArray {
        return intArrayOf(state)
    }

    // endregion
}
