/*
 * Shows a list of items from BundleDatabase, with the source picked by the fragment arguments:
 * favourite places, the categories under a taxonomy, every place across a taxonomy's categories,
 * or the places in a single category. setupContentLayout builds the views and the optional
 * date-filter bar once. onResume and every date-filter change then call updateItems, which
 * rebuilds the list, applies the optional date window, and switches between the list and the
 * empty-text view. Start and end dates come from bundle metadata and are cached per item id.
 * Tapping a row runs that item's own lambda, which opens a category screen, a place or rich
 * content.
 */
package uk.co.lanbetro.core.modules.wpcategory

import android.app.DatePickerDialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseBundle
import uk.co.lanbetro.core.DatabaseCategory
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TagImageType
import uk.co.lanbetro.core.model.TagManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.mapping.Distance
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

class WordPressCategoryFragment : BaseFragment() {

    /**
     * Keys are read with getArgumentString and getArgumentBoolean. showCategory reuses
     * ARG_CATEGORY_ID and ARG_TITLE as intent extras, so the screen it opens takes the
     * single-category branch of updateItems.
     */
    companion object {

        const val ARG_TITLE = "TITLE"
        const val ARG_TAXONOMY = "TAXONOMY"
        const val ARG_CATEGORY_ID = "CATEGORY_ID"
        const val ARG_SHOW_FAVOURITES = "SHOW_FAVOURITES"
        const val ARG_CATEGORIES_OFF = "CATEGORIES_OFF"
        const val ARG_DATE_FILTER_ON = "DATE_FILTER_ON"
        const val ARG_EMPTY_TEXT = "EMPTY_TEXT"

    }

    private lateinit var emptyView: TextView

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: WordPressCategoryAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * The adapter holds this same list instance, so updateItems clears and refills it in place
     * rather than assigning a new list.
     */
    private var items: MutableList<WordPressCategoryItem> = mutableListOf()

    /**
     * These cache parsed dates by item id. Only a successful parse is stored, so an item with no
     * date is queried again on every filter pass.
     */
    private val itemStartDates: MutableMap<String, Date> = LinkedHashMap()
    private val itemEndDates: MutableMap<String, Date> = LinkedHashMap()

    /**
     * A null bound leaves that side open. updateItems then uses now for the start and about thirty
     * years ahead for the end.
     */
    private var dateFilterFrom: Date? = null
    private var dateFilterTo: Date? = null
    /**
     * These stay null when the layout has no date-filter bar or the filter argument is off, so
     * every ?. write to them does nothing.
     */
    private var dateTextFromValue: TextView? = null
    private var dateTextToValue: TextView? = null
    private var dateFilterCancel: ImageView? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_wp_category
    }

    /**
     * updateItems, called from onResume, reads recyclerView, viewAdapter and emptyView, so this
     * method must have run past its early returns first.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return

        val theme = Theme.getInstance()
        contentView.setBackgroundColor(theme.getColor("general.ui_screen_background_color"))

        // An explicit title argument wins. Otherwise the taxonomy argument is looked up in the
        // theme's taxonomies list, and the name at the same index is used. For example, with
        // taxonomies [a, b], names [A, B] and taxonomy b, the title is B. If there is no match or
        // no names list, the title is empty.
        val title: String = getArgumentString(ARG_TITLE, null) ?: if (theme.has("modules.wordpress.taxonomy_names")) {
            val taxonomies = theme.getList("modules.wordpress.taxonomies", String::class.java)
            val taxonomyNames = theme.getList("modules.wordpress.taxonomy_names", String::class.java)
            val i = taxonomies.indexOf(getArgumentString(ARG_TAXONOMY, ""))
            if (i >= 0) taxonomyNames[i] else ""
        } else ""
        this.setTitle(title)

        recyclerView = contentView.findViewById(R.id.rcv_items)
        viewAdapter = WordPressCategoryAdapter(items)

        viewManager = LinearLayoutManager(context)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter

        // The tapped position indexes the shared items list, and that item's onSelected lambda
        // decides which screen opens.
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context,
                object : RecyclerTouchListener.RecyclerItemClickListener {
                    override fun onClick(view: View, position: Int) {
                        items[position].onSelected()
                    }
                }
        ))

        emptyView = contentView.findViewById(uk.co.lanbetro.core.R.id.txt_empty)
        emptyView.setTextColor(Theme.getInstance().getColor("general.ui_screen_primary_text_color"))
        theme.setFont("general.ui_screen_primary_text_font", emptyView)

        val lytDateFilter = contentView.findViewById<LinearLayout>(R.id.lyt_date_filter)
        // The layout may lack the filter bar. When the bar is present but the date-filter argument
        // is false, it is hidden.
        if (lytDateFilter != null) {
            if (getArgumentBoolean(ARG_DATE_FILTER_ON, false)) {

                theme.applyColorToView("general.ui_nav_background_color", lytDateFilter)

                val txtFromLabel = contentView.findViewById<TextView>(R.id.txt_from_label)
                txtFromLabel.text = Localiser.stringForIdentifier("DateFilterFrom")

                val imgFromDate = contentView.findViewById<ImageView>(R.id.img_from_date)

                dateTextFromValue = contentView.findViewById(R.id.txt_from_value)
                dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")

                val txtToLabel = contentView.findViewById<TextView>(R.id.txt_to_label)
                txtToLabel.text = Localiser.stringForIdentifier("DateFilterTo")

                val imgToDate = contentView.findViewById<ImageView>(R.id.img_to_date)

                dateTextToValue = contentView.findViewById(R.id.txt_to_value)
                dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")

                dateFilterCancel = contentView.findViewById(R.id.img_date_filter_cancel)
                // dateFilterCancel and the value views are nullable fields, passed to the theme
                // calls as they are.
                for (image in listOf(imgFromDate, imgToDate, dateFilterCancel)) {
                    theme.applyTintToImage("general.ui_nav_font_color", image)
                }

                for (textView in listOf(txtFromLabel, dateTextFromValue, txtToLabel, dateTextToValue)) {
                    theme.applyColorToTextView("general.ui_nav_font_color", textView)
                }

                for (textView in listOf(txtFromLabel, txtToLabel)) {
                    theme.setFont("modules.wordpress.date_filter_header_font", textView)
                }

                for (textView in listOf(dateTextFromValue, dateTextToValue)) {
                    theme.setFont("modules.wordpress.date_filter_value_font", textView)
                }

                val lytFrom = contentView.findViewById<LinearLayout>(R.id.lyt_filter_from)
                // Each half of the bar opens its own date picker, and the cancel icon clears both
                // bounds.
                lytFrom?.setOnClickListener {
                    showDateFilterFrom()
                }

                val lytTo = contentView.findViewById<LinearLayout>(R.id.lyt_filter_to)
                lytTo?.setOnClickListener {
                    showDateFilterTo()
                }

                dateFilterCancel?.setOnClickListener {
                    resetDateFilter()
                }

            } else {
                lytDateFilter.visibility = View.GONE
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes to favourites and to distances made while
        // another screen was showing.
        updateItems(getArgumentBoolean(ARG_SHOW_FAVOURITES, false))
    }

    private fun updateItems(onlyFavourites: Boolean) {
        // The source is chosen in this order: the favourites flag first, then a taxonomy, then a
        // category id. A taxonomy with categories turned off gives the flattened places instead of
        // the category rows. If none apply, the list is empty.
        var newItems = if (onlyFavourites) {
            itemsFromFavourites()
        } else {
            val taxonomy = getArgumentString(ARG_TAXONOMY, null)
            if (taxonomy != null) {
                if (getArgumentBoolean(ARG_CATEGORIES_OFF, false)) {
                    itemsFromAllCategories(taxonomy)
                } else {
                    itemsFromTaxonomy(taxonomy)
                }
            } else {
                val categoryId = getArgumentString(ARG_CATEGORY_ID, null)
                if (categoryId != null) {
                    itemsFromCategory(categoryId)
                } else {
                    emptyList()
                }
            }
        }

        if (getArgumentBoolean(ARG_DATE_FILTER_ON, false)) {
            val from = dateFilterFrom ?: Date()
            // An item is kept when its date range overlaps the window [from, to]; a missing start
            // or end never excludes it on that side. For example, with the window 1–31 Mar, an
            // item starting 10 Apr is dropped, one ending 20 Feb is dropped, and one running 1 Feb
            // to 5 Mar is kept. With no bounds set, from is now, so items that have already ended
            // are still removed.
            val to = dateFilterTo ?: Date(System.currentTimeMillis() + 30L * 365 * 24 * 60 * 60 * 1000) // 30 years
            newItems = newItems
                    .mapNotNull { item ->
                        val start = startDateForItem(item)
                        val end = endDateForItem(item)
                        val startOutOfDate = start != null && start.after(to)
                        val endOutOfDate = end != null && end.before(from)
                        if (endOutOfDate || startOutOfDate) {
                            null
                        } else {
                            item
                        }
                    }
                    .sortedBy {
                        startDateForItem(it)
                    }
                    .toList()
        }
        items.clear()
        items.addAll(newItems)
        viewAdapter.notifyDataSetChanged()
        if (newItems.isEmpty()) {
            // Literal backslash-n sequences in the empty-text argument become real line breaks.
            emptyView.text = getArgumentString(ARG_EMPTY_TEXT, "").replace("\\n", "\n")
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        // The cancel icon is visible only while at least one bound is set. Each unset bound shows
        // the localised prompt instead of a date.
        if (this.dateFilterFrom == null && this.dateFilterTo == null) {
            dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            dateFilterCancel?.visibility = View.INVISIBLE
        } else {
            dateFilterCancel?.visibility = View.VISIBLE
            val format = SimpleDateFormat("dd / MM / yyyy", Locale.UK)

            val dateFilterFrom = this.dateFilterFrom
            if (dateFilterFrom != null) {
                dateTextFromValue?.text = format.format(dateFilterFrom)
            } else {
                dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            }

            val dateFilterTo = this.dateFilterTo
            if (dateFilterTo != null) {
                dateTextToValue?.text = format.format(dateFilterTo)
            } else {
                dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            }
        }
    }

    private fun startDateForItem(item: WordPressCategoryItem): Date? {
        return dateForItem(item, itemStartDates, "start")
    }

    private fun endDateForItem(item: WordPressCategoryItem): Date? {
        return dateForItem(item, itemEndDates, "end")
    }

    /**
     * The cache is checked first. On a miss, the item's metadata is scanned for the first entry
     * with taxonomy dates, the requested key and a non-null value, and that value is parsed with
     * the database's formatter. The scan stops at that entry even if parsing yields null, in which
     * case nothing is cached and null is returned.
     */
    private fun dateForItem(item: WordPressCategoryItem, dates: MutableMap<String, Date>, dateType: String): Date? {
        dates[item.itemId]?.let {
            return it
        }
        var result: Date? = null
        val metadata = BundleDatabase.getInstance()?.queryMetadata(item.itemId);
        if (metadata != null) {
            for (data in metadata) {
                if ((data.taxonomy == "dates") && (data.key == dateType) && (data.value != null)) {
                    BundleDatabase.getInstance()?.dateFormatter?.parse(data.value)?.let {
                        dates[item.itemId] = it
                        result = it
                    }
                    break
                }
            }
        }
        return result
    }

    /**
     * Each category whose parentId equals the taxonomy becomes a row with a place-count subtitle,
     * a thumbnail and a lambda that opens that category. Rows are sorted by title. A null database
     * instance or category list gives an empty list.
     */
    private fun itemsFromTaxonomy(taxonomy: String): List<WordPressCategoryItem> {
        BundleDatabase.getInstance()?.let {
            it.queryAllCategories()?.let { categories ->
                return categories
                        .filter { category -> category.parentId == taxonomy }
                        .map { category ->
                            WordPressCategoryItem(
                                    category.name,
                                    categorySubtitle(category),
                                    imagePathForCategoryId(category.id),
                                    category.id) { showCategory(category) }
                        }
                        .sortedBy { item -> item.title }
                        .toList()

            }
        }
        return emptyList()
    }

    /**
     * Places from every child category are merged, keeping the first occurrence of each itemId.
     * For example, categories X [p1, p2] and Y [p2, p3] give p1, p2, p3. The order follows the
     * categories, then title within each, and each add scans the list built so far.
     */
    private fun itemsFromAllCategories(taxonomy: String): List<WordPressCategoryItem> {
        BundleDatabase.getInstance()
                ?.queryAllCategories()
                ?.filter { category ->
                    category.parentId == taxonomy
                }
                ?.let { categories ->
                    val items = mutableListOf<WordPressCategoryItem>()
                    for (category in categories) {
                        for (item in itemsFromCategory(category.id)) {
                            if (items.find { item.itemId == it.itemId } == null) {
                                items.add(item)
                            }
                        }
                    }
                    return items
                }
        return emptyList()
    }

    private fun itemsFromCategory(categoryId: String): List<WordPressCategoryItem> {
        // A place's description is used as its subtitle when present. Otherwise the subtitle is
        // its distance from the current location.
        BundleDatabase.getInstance()?.queryInCategory(categoryId)?.let {
            return it
                    .map { item ->
                        WordPressCategoryItem(
                                item.name,
                                item.description ?: distanceFrom(item),
                                imagePathForPageBundle(item.id),
                                item.id) { showPlace(item) }
                    }
                    .sortedBy { item -> item.title }
                    .toList()
        }
        return emptyList()
    }

    private fun itemsFromFavourites(): List<WordPressCategoryItem> {
        BundleDatabase.getInstance()?.queryAllFavourites()?.let {
            return it
                    .map { item ->

                        val path = context?.let { ctx ->
                            val pb = LanbeTroBundleManager.getBundle(ctx, item.id, "PageBundles", "place", PageBundle::class.java)
                            pb?.let {
                                TagManager.imageFileForPlace(it, TagImageType.BADGE)?.absolutePath ?: TagManager.imageFileForPlace(pb, TagImageType.MAP_PIN)?.absolutePath
                            }
                        }

                        WordPressCategoryItem(
                                item.name,
                                distanceFrom(item),
                                path,
                                item.id) {
                            showPlace(item)
                        }
                    }
                    .sortedBy { item -> item.title }
                    .toList()
        }
        return emptyList()
    }

    private fun categorySubtitle(category: DatabaseCategory): String {
        // A count of 1 gives 1 place; any other count is pluralised, for example 0 places.
        return if (category.places == 1) "1 place" else category.places.toString() + " places"
    }

    /**
     * This takes the category's thumbnail-sized image and resolves its relative path through the
     * media library. It returns null if there is no thumbnail, no library bundle or no database.
     */
    private fun imagePathForCategoryId(categoryId: String): String? {
        return BundleDatabase.getInstance()?.let {
            it.queryImagesFor(categoryId, "category")
                    .find { image -> image.size == "thumbnail" }
                    ?.let { image ->
                        MediaLibrary.mediaBundle?.getImagePath(image.relativePath)?.absolutePath
                    }
        }
    }

    private fun imagePathForPageBundle(pageBundleId: String): String? {
        return BundleDatabase.getInstance()?.let {
            it.queryImagesFor(pageBundleId, "bundle")
                    .find { image -> image.size == "thumbnail" }
                    ?.let { image ->
                        context?.let { ctx ->
                            val taxonomy = if (pageBundleId.startsWith("page")) "page" else "place"
                            val pb = LanbeTroBundleManager.getBundle(ctx, pageBundleId, "PageBundles", taxonomy, PageBundle::class.java)
                            pb?.let { bundle -> bundle.pathToBundle.absolutePath + "/" + image.relativePath }
                        }
                    }
        }
    }

    private fun distanceFrom(databasePlace: DatabaseBundle): String {
        // Every missing input gives a single space rather than an empty subtitle. A latitude or
        // longitude of exactly 0.0 is treated as no position.
        val context = context ?: return " "
        val currentLocation = lastLocation ?: return " "

        val latitude = databasePlace.latitude ?: return " "
        val longitude = databasePlace.longitude ?: return " "

        if (latitude == 0.0 || longitude == 0.0) return " "

        val fakeLocation = Location("fake")
        fakeLocation.latitude = latitude
        fakeLocation.longitude = longitude

        // distanceTo returns metres as a Float. Distance then formats it in the default unit
        // system for the context.
        val distanceMetres = currentLocation.distanceTo(fakeLocation)
        return Distance(distanceMetres.toDouble()).toStringUsingDefaultUnitSystem(context)

    }

    private fun showCategory(category: DatabaseCategory) {
        context?.let {
            // The id and name go under the same argument keys this fragment reads, so the new
            // screen lists that category's places.
            val intent = Intent(it, WordPressCategoryActivity::class.java)
            intent.putExtra(ARG_CATEGORY_ID, category.id)
            intent.putExtra(ARG_TITLE, category.name)
            startActivity(intent)
        }
    }

    private fun showPlace(place: DatabaseBundle) {
        context?.let { ctx ->
            val intent = if (place.id.startsWith("place")) {
                Intent(ctx, PlaceActivity::class.java)
            } else {
                Intent(ctx, RichContentActivity::class.java)
            }
            intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.id)
            startActivity(intent)
        }
    }

    private fun showDateFilterFrom() {
        // The earliest pickable start is today. If the new start falls after the current end, the
        // end moves to 30 days past the start; for example, an end of 10 May with a new start of
        // 15 May becomes 14 Jun.
        val minDate = Date()
        val initialDate = this.dateFilterFrom ?: Date()
        this.showDateFilter(minDate, initialDate) { date ->
            this.dateFilterFrom = date
            val to = this.dateFilterTo
            if (to != null && date.after(to)) {
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar.add(Calendar.DAY_OF_MONTH, 30)
                this.dateFilterTo = calendar.time
            }
            updateItems(getArgumentBoolean(ARG_SHOW_FAVOURITES, false))
        }
    }

    private fun showDateFilterTo() {
        // The end picker cannot go before the start, or before today if no start is set. It opens
        // on the current end, else the start, else today.
        val minDate = this.dateFilterFrom ?: Date()
        val initialDate = this.dateFilterTo ?: (this.dateFilterFrom ?: Date())
        this.showDateFilter(minDate, initialDate) { date ->
            this.dateFilterTo = date
            updateItems(getArgumentBoolean(ARG_SHOW_FAVOURITES, false))
        }
    }

    private fun resetDateFilter() {
        // Clearing both bounds makes updateItems fall back to the open window and restore the
        // prompt labels.
        this.dateFilterFrom = null
        this.dateFilterTo = null
        updateItems(getArgumentBoolean(ARG_SHOW_FAVOURITES, false))
    }

    /**
     * The dialog is built with zero date fields, then updateDate moves it to initialDate. Every
     * caller here passes a non-null date. minDate is given in epoch milliseconds.
     */
    private fun showDateFilter(minDate: Date, initialDate: Date?, onSet: (Date) -> Unit) {
        context?.let {
            val datePickerDialog = DatePickerDialog(
                    it,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        val newDate = Calendar.getInstance()
                        // set(year, month, day) leaves the other Calendar fields as they were, so
                        // the chosen date carries the current time of day.
                        newDate.set(year, monthOfYear, dayOfMonth)
                        onSet(newDate.time)
                    },
                    0,
                    0,
                    0
            )
            val calendar = Calendar.getInstance()
            calendar.time = initialDate!!
            datePickerDialog.datePicker.updateDate(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH])
            datePickerDialog.datePicker.minDate = minDate.time
            datePickerDialog.show()
        }
    }

}
