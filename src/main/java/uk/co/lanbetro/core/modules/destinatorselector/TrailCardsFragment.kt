/*
 * Shows a filterable, sortable list of trail cards, optionally headed by premium bundle rows, and
 * opens a trail or bundle when a row is tapped. Setup reads the fragment arguments and theme keys,
 * builds the first trail list, picks one adapter by the themed card type and routes taps through a
 * touch listener. reloadTrails is the one path that filters trail bundles, pushes them into the
 * adapter, re-applies the sort and switches between the list and the empty view. The filter
 * checkboxes, onResume, onHiddenChanged and restorePurchases all go through it. The chosen order
 * lives in trailSort: the theme seeds it, stored preferences override it, and a pick from the sort
 * menu is written back.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.OptionalDownloads
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.PremiumContentBundle
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.PremiumContentPurchase
import uk.co.lanbetro.core.model.PurchaseHelper
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.premium.PremiumTrailBundleActivity
import uk.co.lanbetro.core.modules.survey.ProgressDialog
import uk.co.lanbetro.core.modules.trails.PasswordProtectedTrail
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TrailCardsFragment : BaseFragment() {
    /**
     * Stays null until setupContentLayout builds it, so any reloadTrails or sortTrails call made
     * before then skips the adapter and only computes the list.
     */
    private var viewAdapter: BaseTrailsAdapter<*>? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var emptyView: ViewGroup? = null
    private var emptyTextView: TextView? = null
    private var listView: ViewGroup? = null
    private lateinit var passwordProtectedTrail: PasswordProtectedTrail
    /**
     * Set only after the first premium reload in onResume finishes; onHiddenChanged uses it so it
     * does not reload before that first load is done.
     */
    private var initialLoadComplete = false
    private lateinit var recyclerView: RecyclerView

    /**
     * POPULAR is the fallback when neither the theme nor stored preferences name a known sort.
     */
    private var trailSort: TrailSort = TrailSort.POPULAR
    private val theme = Theme.getInstance()
    /**
     * Ascending by the bundle's order value, so a trail with order 1 comes before one with order
     * 5.
     */
    private val popularComparator = Comparator<TrailBundle> { o1, o2 -> o1.order.compareTo(o2.order) }
    private val alphaComparator = Comparator<TrailBundle> { o1, o2 -> o1.title.compareTo(o2.title) }

    /**
     * Ascending by the number parsed from the distance text, so "2 km" (2.0) comes before "5 km"
     * (5.0). Units are not compared, only the parsed number.
     */
    private val shortestToLongestSort = Comparator<TrailBundle> { a, b ->
        val lengthA = trailDistance(a)
        val lengthB = trailDistance(b)
        if (lengthA < lengthB) -1 else if (lengthA > lengthB) 1 else 0
    }

    /**
     * Mirror of shortestToLongestSort: the larger parsed distance comes first.
     */
    private val longestToShortestSort = Comparator<TrailBundle> { a, b ->
        val lengthA = trailDistance(a)
        val lengthB = trailDistance(b)
        if (lengthA > lengthB) -1 else if (lengthA < lengthB) 1 else 0
    }

    /**
     * Ascending by trailTime in hours, so "45 min" (0.75) comes before "2 hours" (2.0).
     */
    private val timeShortToLongSort = Comparator<TrailBundle> { a, b ->
        val lengthA = trailTime(a)
        val lengthB = trailTime(b)
        if (lengthA < lengthB) -1 else if (lengthA > lengthB) 1 else 0
    }

    /**
     * Mirror of timeShortToLongSort: the longest parsed time comes first.
     */
    private val timeLongToShortSort = Comparator<TrailBundle> { a, b ->
        val lengthA = trailTime(a)
        val lengthB = trailTime(b)
        if (lengthA > lengthB) -1 else if (lengthA < lengthB) 1 else 0
    }

    /**
     * Nearest first by the straight-line distance from the device to each trail's first waypoint.
     * Trails that yield 0 (no fix or no waypoint) sort to the top.
     */
    private val distanceFromMeSort = Comparator<TrailBundle> { a, b ->
        val distanceA = trailDistanceFromMe(a)
        val distanceB = trailDistanceFromMe(b)
        if (distanceA < distanceB) -1 else if (distanceA > distanceB) 1 else 0
    }

    /**
     * Key in the default shared preferences under which the enum name of the chosen sort is
     * stored.
     */
    private val trailSortPref = "TrailCardsFragment.Sort"

    private lateinit var toggleShowBundles: CheckBox
    private lateinit var toggleShowPurchased: CheckBox
    private lateinit var toggleShowIndividual: CheckBox
    private lateinit var restorePurchasesButton: Button
    private lateinit var topImageView: ImageView

    /**
     * Returns metres from the last known location to the trail's first defined waypoint. It
     * returns 0 when getLastLocation gives null or the trail has no waypoints, so such trails tie
     * at the front of a nearest-first sort.
     */
    private fun trailDistanceFromMe(trail: TrailBundle) : Float {
        val currentLoc = getLastLocation() ?: return 0.0f
        val firstPoint = trail.definedWaypoints.firstOrNull() ?: return 0.0f
        // The provider string only labels the Location; only its latitude and longitude feed
        // distanceTo.
        val waypointLoc = Location("waypoint").apply {
            latitude = firstPoint.latitude
            longitude = firstPoint.longitude
        }
        return waypointLoc.distanceTo(currentLoc)
    }

    /**
     * Order matters here. Views are looked up first, the filter toggles are checked before their
     * listeners are attached, the first list is computed, and only then is the adapter built from
     * that list. The sort is applied once the adapter exists, because sortTrails reads from the
     * adapter.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = this.context ?: return
        contentView ?: return

        // An empty list means every trail bundle is a candidate; a non-empty one restricts loading
        // to exactly those ids.
        val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
        val primaryTrailId = getArgumentString(ARG_PRIMARY_TRAIL_ID, null)
        val purchasableTrails = getArgumentBoolean(ARG_PURCHASABLE_TRAILS, false)


        passwordProtectedTrail = PasswordProtectedTrail(ctx)

        listView = contentView.findViewById(R.id.lyt_trails)
        emptyView = contentView.findViewById(R.id.lyt_empty)
        emptyTextView = contentView.findViewById(R.id.txt_empty)
        topImageView = contentView.findViewById(R.id.img_top_image)
        toggleShowBundles = contentView.findViewById(R.id.tog_bundles)
        toggleShowPurchased = contentView.findViewById(R.id.tog_purchased)
        toggleShowIndividual = contentView.findViewById(R.id.tog_individual)
        restorePurchasesButton = contentView.findViewById(R.id.btn_restore_purchases)

        // The filter strip is only relevant for purchasable listings. Otherwise it is hidden
        // outright and its checkboxes stay checked, which makes them no-ops in reloadTrails.
        if (purchasableTrails) {
            val iapFilterView = contentView.findViewById<View>(R.id.lyt_filter_trails)
            val hideIapFilter = theme.getBoolean("modules.trails.hide_iap_filter")
            if (hideIapFilter) {
                iapFilterView.visibility = View.GONE
            } else {
                toggleShowBundles.text = Localiser.stringForIdentifier("PremiumFilterBundles")
                toggleShowPurchased.text = Localiser.stringForIdentifier("PremiumFilterBought")
                toggleShowIndividual.text = Localiser.stringForIdentifier("PremiumFilterSingle")

                // All three checkboxes get the same font, size, text colour and tint from the
                // theme's general checkbox keys.
                listOf(toggleShowBundles, toggleShowIndividual, toggleShowPurchased).forEach {
                    it.typeface = theme.getTypeface(ctx, "general.ui_checkbox_font")
                    it.textSize = theme.getFontSize("general.ui_checkbox_font").toFloat()
                    it.setTextColor(theme.getColor("general.ui_checkbox_text_color"))
                    it.buttonTintList = theme.generateColorStateList(
                        "general.ui_checkbox_color",
                        "general.ui_checkbox_color"
                    )
                }
            }

            theme.applyColorToView("modules.trails.background_color", iapFilterView)
            configurePremiumTopImage()
        } else {
            val iapFilterView = contentView.findViewById<View>(R.id.lyt_filter_trails)
            iapFilterView.visibility = View.GONE
        }

        // When the theme key is true, the restore-purchases button is labelled and styled;
        // otherwise the button is removed from the layout.
        val hidePurchaseFilter = theme.getBoolean("modules.premium.enabled")
        if (hidePurchaseFilter) {
            restorePurchasesButton.text = Localiser.stringForIdentifier("InAppPurchaseReload")
            theme.themeButton(
                restorePurchasesButton,
                0,
                theme.getColor("general.ui_button_primary_normal_color")
            )
            theme.setFont("general.ui_button_primary_font",restorePurchasesButton)
        } else {
            restorePurchasesButton.visibility = View.GONE
        }

        // Check all the toggles by default
        toggleShowBundles.isChecked = true
        // Listeners are attached after isChecked is set, so the defaults do not trigger reloads. A
        // toggle reloads with an empty id list and no primary id, which loads every trail bundle
        // rather than the argument ids.
        toggleShowBundles.setOnCheckedChangeListener { _, _ -> reloadTrails(ctx, emptyList(), null) }

        toggleShowPurchased.isChecked = true
        toggleShowPurchased.setOnCheckedChangeListener { _, _ -> reloadTrails(ctx, emptyList(), null) }

        toggleShowIndividual.isChecked = true
        toggleShowIndividual.setOnCheckedChangeListener { _, _ -> reloadTrails(ctx, emptyList(), null) }

        restorePurchasesButton.setOnClickListener { restorePurchases() }

        theme.applyToTextView(emptyTextView, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        // viewAdapter is still null here, so this call only filters and returns the list. The
        // adapter receives that list through its constructor below.
        val allTrails = reloadTrails(ctx, trailIds, primaryTrailId)

        // use a linear layout manager
        viewManager = LinearLayoutManager(ctx)

        // "classic" is the fallback, and any unrecognised card type also falls to the else branch
        // and gets TrailsListAdapter.
        val cardType = if (theme.has("modules.trails.card_type")) {
            theme.getString("modules.trails.card_type")
        } else {
            "classic"
        }

        // Only the "three" adapter receives this flag; bundle rows need both premium support in
        // the theme and a purchasable listing.
        val showBundles = theme.getBoolean("modules.premium.enabled") && purchasableTrails
        viewAdapter = when(cardType) {
            "simple" -> TrailsSimpleListAdapter(allTrails)
            "three" -> TrailsThreeAdapter(allTrails, showBundles)
            "icon" -> TrailsIconListAdapter(allTrails, primaryTrailId)
            "icon_border" -> TrailsIconBorderListAdapter(allTrails)
            "split" -> TrailsSplitListAdapter(allTrails)
            "diamond" -> TrailsDiamondAdapter(allTrails)
            "split_detail" -> {
                // The extra lambda builds each card's detail text from summary, distance and time
                // taken, dropping null or empty parts. For example, summary "Coastal walk",
                // distance "" and time "1 hour" gives "Coastal walk\n1 hour".
                TrailsSplitListAdapter(allTrails) {
                    listOf(it.summary, it.distance, it.timeTaken)
                        .filter { it != null && it.isNotEmpty() }
                        .joinToString("\n")
                }
            }
            else -> TrailsListAdapter(allTrails, primaryTrailId)
        }

        contentView.findViewById<RecyclerView>(R.id.rcvTrailsList).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            recyclerView = this
        }?.let {
            it.addOnItemTouchListener(
                RecyclerTouchListener(ctx,
                    object : RecyclerTouchListener.RecyclerItemClickListener {
                        override fun onClick(view: View, position: Int) {
                            // Rows are laid out with bundles first, then trails. With 2 bundles,
                            // position 1 opens the second bundle and position 3 opens trail index
                            // 1.
                            val premiumBundles = viewAdapter?.bundles ?: emptyList()
                            val trails = viewAdapter?.trails ?: emptyList()

                            if (position < premiumBundles.size) {
                                showBundle(premiumBundles[position])
                            } else {
                                val trailPosition = position - premiumBundles.size
                                if (trailPosition < trails.size) {
                                    showTrail(trails[position - premiumBundles.size])
                                }
                            }
                        }
                    })
            )
        }

        // The theme default is matched on the enum's value field, and an unknown value falls back
        // to POPULAR. A stored preference read next takes precedence over it.
        if (theme.has("modules.trails.default_sort")) {
            val sortValue = theme.getString("modules.trails.default_sort")
            trailSort = TrailSort.values().find { it.value == sortValue } ?: TrailSort.POPULAR
        }

        // Retrieve stored trail sort from prefs
        setTrailSortFromPrefs()

        // initial sort on load
        if (theme.getBoolean("modules.trails.sort_enabled")) {
            sortTrails()
        }

        // A flat background colour is applied to the list only when no background image is
        // configured, so the image in updateBackground is not covered.
        if (theme.has("modules.trails.background_color") && !theme.has("modules.trails.background_image")) {
            listView?.setBackgroundColor(theme.getColor("modules.trails.background_color"))
        }

        configureLinkButton(contentView)

        // Set title
        if (getArgumentBoolean(ARG_PURCHASABLE_TRAILS, false)) {
            setTitle(getArgumentString(ARG_TITLE, null)
                ?: Localiser.stringForIdentifier("InAppPurchaseTrailsTitle"))
        } else {
            val argTitle = getArgumentString(ARG_TITLE, null)
            if (argTitle != null) {
                setTitle(argTitle)
            } else {
                val argTrailTag = getArgumentString(ARG_TRAIL_TAG, null)
                if (argTrailTag != null) {
                    setTitle(Localiser.stringForIdentifier("TrailTag$argTrailTag"))
                } else {
                    setTitle(theme.getString("modules.trails.title"))
                }
            }
        }
        updateBackground(contentView)
        setHasOptionsMenu(true)
    }

    private fun updateBackground(contentView: View) {
        // The background colour is applied to the content view first, and an optional drawable
        // named by the theme is then shown over it.
        theme.applyColorToView("modules.trails.background_color", contentView.findViewById<View>(R.id.content_view))

        if (theme.has("modules.trails.background_image")) {
            val resources = context?.resources ?: return
            val resourcePath = theme.getString("modules.trails.background_image")
            // The theme value is a drawable resource name, resolved at runtime within this app's
            // package.
            val identifier = resources.getIdentifier(resourcePath, "drawable", context!!.packageName)

            contentView.findViewById<ImageView>(R.id.img_background).apply {
                visibility = View.VISIBLE
                this.setImageResource(identifier)
            }
        }
    }

    /**
     * Each resume refreshes premium content, then rebuilds the list so purchase state changes made
     * elsewhere show up. This also marks the first load as done.
     */
    override fun onResume() {
        super.onResume()
        val trailIds = getArgumentStringList(ARG_TRAIL_IDS)

        context?.apply {
            PremiumContentManager.reload(this) { _, _ ->
                reloadTrails(this@apply, trailIds, getArgumentString(ARG_PRIMARY_TRAIL_ID, null))
                initialLoadComplete = true
            }
        }
    }

    /**
     * Reloads only when the fragment becomes visible again after the first resume has finished
     * loading, not on the initial show.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && initialLoadComplete) {
            context?.apply {
                val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
                PremiumContentManager.reload(this) { _, _ ->
                    reloadTrails(this, trailIds, getArgumentString(ARG_PRIMARY_TRAIL_ID, null))
                }
            }
        }
    }

    /**
     * The map and sort actions are dropped from the inflated menu unless the theme enables them.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_trails, menu)

        if (!theme.getBoolean("modules.trails.map_button")) {
            menu.removeItem(R.id.action_show_map)
        }

        if (!theme.getBoolean("modules.trails.sort_enabled")) {
            menu.removeItem(R.id.action_sort)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_map -> {
                showTrailsMap()
                true
            }
            R.id.action_sort -> {
                changeSortOrder()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows a themed top image taken from the first image item of a page bundle. Any missing step
     * (bundle, image item, path, or a file that fails to decode) returns early and leaves the view
     * untouched.
     */
    private fun configurePremiumTopImage() {
        val ctx = context ?: return
        if (theme.has("modules.trails.premium_top_image")) {
            val bundleId = theme.getString("modules.trails.premium_top_image")
            val pageBundle = LanbeTroBundleManager.getBundle(ctx, bundleId, "PageBundles", "page", PageBundle::class.java) as? PageBundle ?: return

            val imageItem = pageBundle.contentItems.find { it.type == ContentType.IMAGE } ?: return
            val imagePath = imageItem.data.firstOrNull() ?: return
            val fullPath = pageBundle.getImagePath(imagePath).absolutePath
            val imageBitmap = BitmapFactory.decodeFile(fullPath) ?: return
            topImageView.setImageBitmap(imageBitmap)

            // Only a non-empty caption replaces the content description used by accessibility
            // services.
            val caption = imageItem.caption
            if (!caption.isNullOrEmpty()) {
                topImageView.contentDescription = caption
            }

            topImageView.visibility = View.VISIBLE
        }
    }



    /**
     * Returns the filtered trails with the primary trail first and the rest alphabetical. The
     * adapter, though, ends up holding the same trails re-sorted by trailSort, so the returned
     * order and the shown order can differ.
     */
    fun reloadTrails(context: Context, trailIds: List<String>, primaryTrailId: String?): List<TrailBundle> {
        // The purchasable flag and tag are re-read from the arguments on every call, so callers
        // only choose the id list and primary id.
        val purchasableTrails = getArgumentBoolean(ARG_PURCHASABLE_TRAILS, false)
        val trailTag = getArgumentString(ARG_TRAIL_TAG, null)
        val optionalDownloads =  OptionalDownloads(context)
        val allTrails = if (trailIds.isNotEmpty()) {
            // Every requested id is cast to TrailBundle, so each id passed in must resolve to a
            // trail bundle.
            trailIds.map { LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java) as TrailBundle }
        } else {
            LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as List<TrailBundle>
        }
        // A trail is kept only if all of these hold. An unpurchased trail tagged "_od" must be
        // marked for optional download, except on purchasable listings. It must carry the argument
        // tag when one is given. It must not be tagged "_hidden". Finally, the premium rules must
        // pass.
        var trails = allTrails.filter { trail ->
            val tags = trail.badgeGroups
            var include = true
            if (!purchasableTrails && !PremiumContentManager.isTrailPurchased(context,trail)) {
                if (tags.contains("_od")&& !optionalDownloads.isTrailMarkedForDownload(trail.bundleId)){
                    include = false
                }
            }
            if (trailTag != null) {
                include = include && tags.contains(trailTag)
            }

            include = include && !tags.contains("_hidden")

            // On purchasable listings, the "individual" toggle must be on, and unless "purchased"
            // is on the trail must not already be owned or free. Elsewhere only owned or free
            // trails are listed.
            include = include && if (purchasableTrails) {
                toggleShowIndividual.isChecked &&
                    (toggleShowPurchased.isChecked || !PremiumContentManager.isTrailPurchasedOrFree(context, trail))
            } else {
                PremiumContentManager.isTrailPurchasedOrFree(context, trail)
            }

            include
        }

        // The primary trail goes first, the rest alphabetically
        trails = trails.sortedWith { o1, o2 ->
            when (primaryTrailId) {
                o1.bundleId -> -1
                o2.bundleId -> 1
                else -> alphaComparator.compare(o1, o2)
            }
        }

        viewAdapter?.updateTrails(
            trails,
            // Only the "three" cards have bundle rows; the other adapters index trails from row 0.
            if (purchasableTrails && toggleShowBundles.isChecked && viewAdapter is TrailsThreeAdapter) PremiumContentManager.loadedPremiumBundles.filter { bundle ->
                toggleShowPurchased.isChecked || !PremiumContentManager.isInAppProductPurchased(context, bundle.inAppId)
            } else {
                emptyList()
            })
        // The stored sort is re-read before sorting, so a change saved from the sort menu also
        // applies after a reload.
        setTrailSortFromPrefs()
        sortTrails()
        val bundleCount = viewAdapter?.trails?.size ?: 0
        val trailCount = viewAdapter?.bundles?.size ?: 0
        // The list is hidden and the empty message shown when the adapter holds no trails and no
        // bundles. The message text depends on whether this is a purchasable listing.
        if (bundleCount + trailCount == 0) {
            listView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
            emptyTextView?.text = if (getArgumentBoolean(ARG_PURCHASABLE_TRAILS, false)) {
                Localiser.stringForIdentifier("PremiumTrailsListEmpty")
            } else {
                Localiser.stringForIdentifier("TrailsListEmpty")
            }
        } else {
            listView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        }

        return trails
    }

    /**
     * The progress dialog is dismissed first on both outcomes. Success rebuilds the full list; an
     * error shows a localised message only when the activity still exists, is not finishing and
     * the helper maps the error to a string id.
     */
    private fun restorePurchases() {
        val ctx = context ?: return
        val progressDialog = ProgressDialog.create(ctx, Localiser.stringForIdentifier("InAppPurchaseReloading")!!)
        progressDialog.show()

        PremiumContentManager.reloadPurchases(ctx) { error ->
            progressDialog.dismiss()

            if (error == null) {
                reloadTrails(ctx, emptyList(), null)
            } else {
                val act = activity ?: return@reloadPurchases
                if (!act.isFinishing) {
                    PurchaseHelper().errorFromPremiumContentPurchase(PremiumContentPurchase(null, error))?.apply {
                        AlertDialog.Builder(act).setMessage(Localiser.stringForIdentifier(this))
                                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                                .show()
                    }
                }
            }
        }
    }

    /**
     * The map is asked to show only route start pins. It is limited to available trails on
     * non-purchasable listings and filtered by the same tag argument this list uses.
     */
    private fun showTrailsMap() {
        val ctx = context ?: return
        val mapIntent = Intent(ctx, OnlineMapActivity::class.java)
        mapIntent.putExtra("ONLY_SHOW_ROUTE_START_PINS_EXTRA", true)
        if (!getArgumentBoolean(ARG_PURCHASABLE_TRAILS, false)) {
            mapIntent.putExtra("ONLY_AVAILABLE_TRAILS_EXTRA", true)
        }
        val trailTag = getArgumentString(ARG_TRAIL_TAG, null)
        if (trailTag != null) {
            mapIntent.putExtra("LIMIT_TO_TAG_EXTRA", trailTag)
        }
        startActivity(mapIntent)
    }

    /**
     * Offers five sorts in fixed order, and each dialog index maps to one enum value. The two
     * time-based sorts are not offered here and can only come from the theme or stored
     * preferences.
     */
    private fun changeSortOrder() {
        val ctx = context ?: return
        val builder = AlertDialog.Builder(ctx)
            .setTitle(Localiser.stringForIdentifier("TrailSort"))
            .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)

        val items = arrayOf(
            Localiser.stringForIdentifier("TrailSortPopular")!!,
            Localiser.stringForIdentifier("TrailSortAlpha")!!,
            Localiser.stringForIdentifier("TrailSortDistanceFromMe")!!,
            Localiser.stringForIdentifier("TrailSortShortestToLongest")!!,
            Localiser.stringForIdentifier("TrailSortLongestToShortest")!!
        )

        builder.setItems(items) { _, which ->
            trailSort = when (which) {
                0 -> TrailSort.POPULAR
                1 -> TrailSort.ALPHABETICAL
                2 -> TrailSort.DISTANCE_FROM_ME
                3 -> TrailSort.SHORTEST_TO_LONGEST
                4 -> TrailSort.LONGEST_TO_SHORTEST
                else -> TrailSort.ALPHABETICAL
            }

            // The choice is stored before sorting so later reloads, which re-read preferences,
            // keep it.
            storeTrailSortToPrefs()
            sortTrails()
        }.show()
    }

    /**
     * Re-sorts the adapter's current trails and keeps its bundle rows as they are. It does nothing
     * while the adapter is null.
     */
    private fun sortTrails() {
        var sortedAdapter = viewAdapter?.trails ?: return
        sortedAdapter = when (trailSort) {
            TrailSort.POPULAR -> sortedAdapter.sortedWith(popularComparator)
            TrailSort.ALPHABETICAL -> sortedAdapter.sortedWith(alphaComparator)
            TrailSort.LONGEST_TO_SHORTEST -> sortedAdapter.sortedWith(longestToShortestSort)
            TrailSort.SHORTEST_TO_LONGEST -> sortedAdapter.sortedWith(shortestToLongestSort)
            TrailSort.TIME_LONG_TO_SHORT -> sortedAdapter.sortedWith(timeLongToShortSort)
            TrailSort.TIME_SHORT_TO_LONG -> sortedAdapter.sortedWith(timeShortToLongSort)
            TrailSort.DISTANCE_FROM_ME -> sortedAdapter.sortedWith(distanceFromMeSort)
        }

        val ctx = context
        // When enabled, the trail that TrailCompletionManager reports as active is moved to the
        // front. If it is not in the list, the order is left alone.
        if (theme.getBoolean("modules.trails.show_active_trail") && ctx != null) {
            TrailCompletionManager(ctx).activeTrail()?.apply {
                val trailToPutUp = sortedAdapter.find { b -> b.bundleId == this}
                if (trailToPutUp != null) {
                    sortedAdapter = listOf(trailToPutUp) + sortedAdapter.filter { b -> b.bundleId != this}
                }
            }
        }

        viewAdapter?.updateTrails(sortedAdapter, viewAdapter?.bundles ?: emptyList())
    }

    private fun setTrailSortFromPrefs() {
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            val trailSortName = prefs.getString(trailSortPref, null) ?: return

            // valueOf throws on a name that matches no enum constant, and that case is swallowed.
            try {
                trailSort = TrailSort.valueOf(trailSortName)
            } catch (ex: IllegalArgumentException) {
                // Unknown stored value: keep the current sort
            }
        }
    }

    private fun storeTrailSortToPrefs() {
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
                .edit()
                .putString(trailSortPref, trailSort.name)
                .apply()
        }
    }

    /**
     * The button is shown only when the theme gives it text. Its URL is read once here and handed
     * to handleUrl on each click.
     */
    private fun configureLinkButton(contentView: View) {
        val linkButton = contentView.findViewById<Button>(R.id.btnLink) ?: return

        if (theme.has("modules.trails.list_top_button_text")) {
            theme.themeButton(linkButton, null)
            linkButton.text = theme.getString("modules.trails.list_top_button_text")
            val url = theme.getString("modules.trails.list_top_button_url")
            linkButton.setOnClickListener { activity?.handleUrl(false, url, null,null)}
        } else {
            linkButton.visibility = View.GONE
        }
    }

    /**
     * A theme redirect takes precedence. A trail carrying the redirect tag opens the redirect URL
     * instead of its info screen and skips the password check.
     */
    private fun showTrail(trail: TrailBundle) {
        val ctx = context ?: return
        val act = activity ?: return

        if (theme.has("modules.trails.redirect_url") &&  theme.has("modules.trails.redirect_tag")) {
            val tags = trail.badgeGroups
            if(tags.contains(theme.getString("modules.trails.redirect_tag"))) {
                val url = theme.getString("modules.trails.redirect_url")
                act.handleUrl(false, url, null, null)
                return
            }
        }

        // The info screen opens only through the authorise callback, so protected trails are gated
        // by PasswordProtectedTrail.
        passwordProtectedTrail.authorise(trail) {
            val intent = Intent(ctx, TrailInfoActivity::class.java).apply {
                putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trail.bundleId)
            }
            startActivity(intent)
        }
    }

    /**
     * An owned bundle shows a chooser of its trails, and picking one opens that trail's info
     * screen. A bundle not yet owned opens the purchase screen keyed by its in-app id.
     */
    private fun showBundle(premiumContentBundle: PremiumContentBundle) {
        val ctx = context ?: return

        if (premiumContentBundle.purchased) {
            val trailsInBundle = PremiumContentManager.trailsInBundle(ctx, premiumContentBundle)
            AlertDialog.Builder(ctx).setNegativeButton(
                Localiser.stringForIdentifier("BaseCancel"),
                null
            ).setItems(trailsInBundle.map { it.title }.toTypedArray()) { _, trailPos ->
                val intent = Intent(
                    ctx,
                    TrailInfoActivity::class.java
                )
                intent.putExtra(
                    TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID,
                    trailsInBundle[trailPos].bundleId
                )
                startActivity(intent)
            }.show()
        } else {
            val intent =
                Intent(ctx, PremiumTrailBundleActivity::class.java).apply {
                    putExtra(
                        "INAPP_BUNDLE_ID",
                        premiumContentBundle.inAppId
                    )
                }

            activity?.apply { startActivity(intent) }
        }
    }


    /**
     * Uses the first space-separated word that parses after keeping only digits and dots, or 0 if
     * none does. "about 3.5 km" gives 3.5, because "about" filters to an empty string and is
     * skipped.
     */
    private fun trailDistance(minimalTrail: TrailBundle) : Float {
        val lengthWords = minimalTrail.distance.split(" ")
        // First word that holds a number
        return lengthWords.firstNotNullOfOrNull {
            it.filter {
                c -> c.isDigit() || c == '.'
            }.toFloatOrNull()
        } ?: 0.0f
    }

    /**
     * Keeps only the digits and dots of the whole text and divides by 60 when it contains "min".
     * So "45 min" gives 0.75, "2 hours" gives 2.0, and text with no number gives 0.
     */
    private fun trailTime(minimalTrail: TrailBundle) : Float {
        val time = minimalTrail.timeTaken
        return time.filter {
            c -> c.isDigit() || c == '.'
        }.toFloatOrNull()?.let {
            if (time.contains("min")) {
                it / 60
            } else {
                it
            }
        } ?: 0.0f
    }

    /**
     * Argument keys read by this fragment through the BaseFragment argument getters.
     */
    companion object {
        const val ARG_TRAIL_IDS            = "ARG_TRAIL_IDS"
        const val ARG_PURCHASABLE_TRAILS   = "ARG_PURCHASABLE_TRAILS"
        const val ARG_TITLE                = "ARG_TITLE"
        const val ARG_TRAIL_TAG            = "ARG_TRAIL_TAG"
        const val ARG_PRIMARY_TRAIL_ID     = "ARG_PRIMARY_TRAIL_ID"
    }

    override fun getContentLayout(): Int = R.layout.activity_trail_cards
}
