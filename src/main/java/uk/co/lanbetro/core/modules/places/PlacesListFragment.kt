/*
 * Shows a list of place pages, loaded from stored page bundles, which the user can sort, narrow to
 * one section, and open one at a time or all together on a map. Setup loads the bundles, drops
 * hidden, pin-only and badge-mismatched places, and builds the adapter. The options menu then
 * decides which sort orders exist and runs the first sort. sortPlaces turns the current section
 * filter and sort order into mFilteredPlaces, which item clicks and the map button read. Location
 * changes refresh the shown distances through locationUpdated and through a background poll that
 * re-sorts on the main thread.
 */
package uk.co.lanbetro.core.modules.places

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import java.util.Collections
import java.util.Locale
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.AlphaComparator
import uk.co.lanbetro.core.activities.classes.DistanceComparator
import uk.co.lanbetro.core.activities.classes.RouteOrderComparator
import uk.co.lanbetro.core.adapters.PlacesListAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.theme.Theme

class PlacesListFragment : BaseFragment() {
    /**
     * The orders the sort button can cycle through; which ones are offered comes from the theme's
     * sort_by list.
     */
    enum class SortOrder {
        ALPHA,
        DISTANCE,
        ROUTE
    }

    /**
     * Location at which locationUpdated last gave the adapter a reference location; it is compared
     * with the current one to skip updates under 10 m.
     */
    var lastUsedLocation: Location? = null
    /**
     * Index into mAvailableSortOrder, not a SortOrder ordinal; it starts at the first configured
     * order and advances modulo that list's size.
     */
    private var mCurrentSortOrder = 0
    private var mAvailableSortOrder: MutableList<SortOrder>? = null
    /**
     * Parallel to mAvailableSortOrder: entry i is the menu button for order i, so the same index
     * picks both.
     */
    private var mAvailableSortOrderMenuItems: ArrayList<MenuItem>? = null
    private var mAllPlaces: MutableList<PageBundle>? = null
    /**
     * Section id chosen in the filter dialog; null means every section.
     */
    private var mFilteredSection: String? = null
    private var mFilteredPlaces: MutableList<PageBundle>? = null
    private var mFilterBySectionMenuItem: MenuItem? = null
    private var mListAdapter: PlacesListAdapter? = null
    /**
     * Main-thread handler of the newest distance poll; replacing it tells an older poll thread to
     * stop.
     */
    private var dstHandler: Handler? = null

    /**
     * Location the poll last refreshed from; it starts as a placeholder until a real fix arrives.
     */
    private var mReferenceLocation: Location? = Location("refloc")

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val view = contentView ?: return
        setHasOptionsMenu(true)

        val titleArg = arguments?.getString(EXTRA_TITLE, null)
        if (titleArg != null) {
            requireActivity().setTitle(titleArg)
        } else {
            requireActivity().setTitle(Theme.getInstance().getString("modules.page.place_title"))
        }

        val placeList = view.findViewById<ListView>(R.id.elementList).apply {
            dividerHeight = 0
            divider = null
        }

        mAllPlaces = LanbeTroBundleManager.getBundles(
            activity,
            "PageBundles",
            "place",
            PageBundle::class.java
        )
        // Hidden and badge-mismatched places are removed first, then pin-only ones, so mAllPlaces
        // holds only listable places from here on.
        mAllPlaces = filterPlacesByBadges().filterNot { it.isPinOnly }.toMutableList()
        mFilteredPlaces = filterPlacesBySection()

        // The adapter starts with every place; sortPlaces later hands it the section's list
        // through updatePlaces.
        mListAdapter = PlacesListAdapter(requireActivity(), mAllPlaces)
        // Without a known location the placeholder stays, so the poll still has a baseline to
        // measure from.
        mReferenceLocation = lastLocation ?: mReferenceLocation
        mListAdapter?.setReferenceLocation(lastLocation)
        placeList.adapter = mListAdapter

        Theme.getInstance().applyColorToView("general.ui_screen_background_color", placeList)
        placeList.cacheColorHint = Color.WHITE

        // The position indexes mFilteredPlaces, which sortPlaces keeps in the same order it gives
        // the adapter; an out-of-range position does nothing.
        placeList.setOnItemClickListener { _, _, position, _ ->
            mFilteredPlaces?.getOrNull(position)?.let { pageBundle ->
                val intent = Intent(activity, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageBundle.bundleId)
                startActivity(intent)
            }
        }

        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            dstHandler = Handler()
            val pollHandler = dstHandler
            // Polls every few seconds while the activity is alive and this is the latest list setup, and refreshes distances when the user has moved
            Thread(Runnable {
                while (true) {
                    val currentActivity = activity
                    if (currentActivity == null || currentActivity.isFinishing || dstHandler !== pollHandler) {
                        return@Runnable
                    }
                    try {
                        Thread.sleep(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // Checked again because the activity may have finished during the sleep; the
                    // UI work is posted to the handler so it runs on the thread that created it.
                    val activityAfterSleep = activity
                    if (activityAfterSleep != null && !activityAfterSleep.isFinishing) {
                        dstHandler!!.post {
                            val loc = lastLocation
                            val refloc = mReferenceLocation
                            if (loc != null && refloc != null && loc != refloc) {
                                // Moves within the fix's accuracy plus 2 m count as noise: with an
                                // accuracy of 10 m, a 15 m move (over 12) refreshes the list and
                                // an 11 m move does not.
                                if (loc.distanceTo(refloc) > loc.accuracy + 2) {
                                    // Re-sorting matters only when distance is the active order;
                                    // otherwise only the distance labels change.
                                    if (mAvailableSortOrder!!.getOrNull(mCurrentSortOrder) == SortOrder.DISTANCE) {
                                        Collections.sort(mFilteredPlaces!!, DistanceComparator(loc))
                                    }
                                    mListAdapter!!.notifyDataSetChanged()
                                    // Becomes the new baseline, so the next refresh needs another
                                    // move beyond the accuracy margin.
                                    mReferenceLocation = loc
                                }
                            }
                        }
                    }
                }
            }).start()
        }
    }

    override fun onResume() {
        super.onResume()
        mListAdapter?.notifyDataSetChanged()
    }

    /**
     * Drops places in the _hidden badge group, then, if EXTRA_BADGES was passed, keeps only places
     * with at least one badge group matching a requested badge. Both sides are first reduced to
     * lowercase letters and digits, so "Food & Drink" matches "food-drink", since both become
     * "fooddrink". Without arguments or the extra, every non-hidden place is kept; with no places
     * loaded the result is empty.
     */
    private fun filterPlacesByBadges(): MutableList<PageBundle> {
        mAllPlaces?.let { allPlaces ->
            val associations = allPlaces.filterNot { it.badgeGroups.contains("_hidden") }
            val stripRegEx = "[^A-Za-z0-9]".toRegex()
            val badgeIdsRequested = arguments?.let { args ->
                requireArguments().getStringArrayList(EXTRA_BADGES)
                    ?.map { it.replace(stripRegEx, "").lowercase(Locale.UK) }
            } ?: return associations.toMutableList()

            // Each place is added at most once, however many of its groups match.
            return associations.fold(mutableListOf()) { acc, place ->
                place.badgeGroups.find {
                    badgeIdsRequested.contains(it.replace(stripRegEx, "").lowercase(Locale.UK))
                }?.let { acc.add(place) }
                acc
            }
        }
        return mutableListOf()
    }

    /**
     * With no section selected this returns mAllPlaces itself rather than a copy, so sorting the
     * result reorders mAllPlaces too.
     */
    private fun filterPlacesBySection(): MutableList<PageBundle>? {
        if (mFilteredSection == null) {
            return mAllPlaces
        }

        return mAllPlaces
                ?.filter { it.section == mFilteredSection }
                ?.toMutableList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_places_list, menu)

        if (!Theme.getInstance().getBoolean("modules.places.map_button")) {
            menu.findItem(R.id.action_show_map).isVisible = false
        }

        // Every sort button starts hidden; sortPlaces later shows only the one for the current
        // order.
        val sortAbc = menu.findItem(R.id.action_sort_abc).also {
            it.isVisible = false
        }
        val sortDst = menu.findItem(R.id.action_sort_distance).also {
            it.isVisible = false
        }
        val sortRoute = menu.findItem(R.id.action_sort_route).also {
            it.isVisible = false
        }
        mFilterBySectionMenuItem = menu.findItem(R.id.action_section_filter)

        if (!Theme.getInstance().getBoolean("modules.partial_sync.enabled")) {
            mFilterBySectionMenuItem!!.isVisible = false
        }

        mAvailableSortOrder = ArrayList<SortOrder>()
        mAvailableSortOrderMenuItems = ArrayList<MenuItem>()

        // Without a theme setting the orders are distance first, then alphabetical.
        val sortBy = if (Theme.getInstance().has("modules.places.sort_by")) {
            Theme.getInstance().getList("modules.places.sort_by", String::class.java)!!
        } else {
            listOf("dist", "abc")
        }

        // Unknown entries are skipped, and "dist" is dropped while no location is known, so the
        // resulting list can be shorter than sortBy or empty.
        for (sort in sortBy!!) {
            when (sort) {
                "abc" -> {
                    mAvailableSortOrder!!.add(SortOrder.ALPHA)
                    mAvailableSortOrderMenuItems!!.add(sortAbc)
                }
                "dist" -> if (this.lastLocation != null) {
                    mAvailableSortOrder!!.add(SortOrder.DISTANCE)
                    mAvailableSortOrderMenuItems!!.add(sortDst)
                }
                "route" -> {
                    mAvailableSortOrder!!.add(SortOrder.ROUTE)
                    mAvailableSortOrderMenuItems!!.add(sortRoute)
                }
            }
        }

        // Tints every menu icon, including the hidden sort buttons, so whichever button sortPlaces
        // reveals already has the theme colour.
        for (x in 0 until menu.size()) {
            val item = menu.getItem(x)
            item.icon?.setColorFilter(
                    Theme.getInstance().getColor("general.ui_nav_button_tint_color"),
                    PorterDuff.Mode.SRC_IN
            )
        }

        // The first sort runs here because the available orders are known only once the menu has
        // been built.
        sortPlaces()
    }

    private fun showMap() {
        val context = this.context ?: return

        // The ids follow the current section filter and the order the list is displayed in.
        val pageBundleIds = mFilteredPlaces
                ?.map { it.bundleId }
                ?: emptyList<String>()

        val intent = Intent(context, OnlineMapActivity::class.java)
        intent.putStringArrayListExtra(
                "PAGE_BUNDLE_IDS_EXTRA",
                ArrayList(pageBundleIds)
        )
        startActivity(intent)
    }

    /**
     * Takes the places of the selected section, sorts them by the current order, hands them to the
     * adapter, shows the matching sort button and a toast naming the order, and finally stores
     * them as mFilteredPlaces.
     */
    private fun sortPlaces() {
        val placesForSection = filterPlacesBySection() ?: return
        // With no available order, for example "dist" alone before a location is known, the
        // places keep their stored order.
        val currentSortOrder = mAvailableSortOrder!!.getOrNull(mCurrentSortOrder)
        when (currentSortOrder) {
            SortOrder.ROUTE -> placesForSection.sortWith(RouteOrderComparator())
            SortOrder.ALPHA -> placesForSection.sortWith(AlphaComparator())
            SortOrder.DISTANCE -> placesForSection.sortWith(DistanceComparator(lastLocation))
            null -> {}
        }

        mListAdapter?.updatePlaces(placesForSection)

        // Only the button at the current index stays visible, so the shown button names the active
        // order.
        for (x in mAvailableSortOrderMenuItems!!.indices) {
            mAvailableSortOrderMenuItems!![x].isVisible = x == mCurrentSortOrder
        }

        val toastText: String? = when (currentSortOrder) {
            SortOrder.ALPHA -> Localiser.stringForIdentifier("PlacesListOrderedAlpha")
            SortOrder.ROUTE -> Localiser.stringForIdentifier("PlacesListOrderedRoute")
            SortOrder.DISTANCE -> Localiser.stringForIdentifier("PlacesListOrderedDist")
            null -> null
        }

        if (toastText != null) {
            context?.apply {
                val toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // Stored last so that clicks and the map use the list just sorted.
        mFilteredPlaces = placesForSection
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sort_abc, R.id.action_sort_distance, R.id.action_sort_route -> {
                // Any sort button advances to the next order and wraps: with two orders the index
                // goes 0, 1, 0.
                mCurrentSortOrder = (mCurrentSortOrder + 1) % mAvailableSortOrder!!.size
                sortPlaces()
                true
            }
            R.id.action_show_map -> {
                showMap()
                true
            }
            R.id.action_section_filter -> {
                showSectionFilter()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showSectionFilter() {
        val context = this.context ?: return

        // ids and names are matched by position, so the index the dialog reports picks the id at
        // the same place as the tapped name.
        val ids = Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java)
        val names = Theme.getInstance().getList("modules.partial_sync.section_names", String::class.java)!!

        val adapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice).apply {
            names.forEach { add(it) }
        }

        // Picking a name filters the list to that section; the negative button clears the filter.
        AlertDialog.Builder(context)
                .setTitle("Shows places in...")
                .setAdapter(adapter) { _, which -> changeSelectedFilter(ids!![which], names[which]) }
                .setNegativeButton("Show All Places") { _, _ -> changeSelectedFilter(null, null) }
                .show()
    }

    /**
     * sortPlaces runs before the icon and title change, so the list reflects the new section
     * first.
     */
    private fun changeSelectedFilter(sectionId: String?, sectionName: String?) = run {
        mFilteredSection = sectionId
        sortPlaces()

        if (mFilteredSection == null) {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter)
        } else {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter_on)
        }

        // The new drawable is tinted again, because the tint set in the menu was on the previous
        // icon.
        mFilterBySectionMenuItem?.icon?.setColorFilter(
                Theme.getInstance().getColor("general.ui_nav_button_tint_color"),
                PorterDuff.Mode.SRC_IN
        )

        // With no section the title reverts to the theme's place title, not to EXTRA_TITLE.
        val title = sectionName
                ?: Theme.getInstance().getString("modules.page.place_title")
        requireActivity().title = title
    }

    override fun locationUpdated() {
        super.locationUpdated()
        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            val lastUsed = lastUsedLocation
            val current = lastLocation
            // Refreshes on the first call, or when the user has moved more than 10 m from
            // lastUsedLocation; while there is no current fix, later calls change nothing.
            if (lastUsed == null || current != null && lastUsed.distanceTo(current) > 10.0f) {
                lastUsedLocation = lastLocation
                mListAdapter!!.setReferenceLocation(lastLocation)
                mListAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_places_list
    }

    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_BADGES = "EXTRA_BADGES"
    }
}
