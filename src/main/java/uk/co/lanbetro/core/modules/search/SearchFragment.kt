/*
 * Shows a search screen where each edit of the search bar trims the text, queries BundleDatabase
 * and refills the list shown in a RecyclerView. When there is nothing to list, it shows a prompt
 * image instead. Tapping a row opens a trail, page or place activity for that result.
 * setupContentLayout must run first, since it assigns the views that updateItems, onResume and the
 * touch listener use.
 */
package uk.co.lanbetro.core.modules.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseSearchResult
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme

class SearchFragment : BaseFragment() {
    private lateinit var searchBar: EditText
    private lateinit var searchPrompt: ImageView
    private lateinit var recyclerView: RecyclerView

    private lateinit var viewAdapter: SearchAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Filled in place by updateItems and passed to SearchAdapter; the adapter learns of each
     * change through notifyDataSetChanged.
     */
    private val items = mutableListOf<DatabaseSearchResult>()

    private val theme = Theme.getInstance()

    override fun getContentLayout(): Int {
        return R.layout.activity_search
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val rootView = contentView ?: return
        val context = context ?: return

        val title = Localiser.stringForIdentifier("SearchTitle")
        setTitle(title)

        searchBar = rootView.findViewById(R.id.txt_search_bar)
        searchBar.setTextColor(theme.getColor("colors.text"))

        searchBar.setHintTextColor(theme.getColor("colors.text"))
        searchBar.hint = Localiser.stringForIdentifier("SearchHint")
        searchBar.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so each keystroke clears the list and, for non-blank text,
                // runs a new database query.
                updateItems(s?.toString())
            }
        })
        theme.setFont("general.ui_textfield_text_font", searchBar)

        searchPrompt = rootView.findViewById(R.id.img_search_prompt)

        // create and set the recycler view
        recyclerView = rootView.findViewById(R.id.rcv_items)
        viewAdapter = SearchAdapter(items)
        viewManager = LinearLayoutManager(context)

        recyclerView.apply {
            // Tells RecyclerView that changes to its items won't change its own size.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        recyclerView.addOnItemTouchListener(
            RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // Looks the row up in the adapter's items by the tapped position.
                    showSearchResult(viewAdapter.items[position])
                }
            })
        )

        // Sets the starting state: an empty filter shows the prompt image and hides the list. It
        // must come after searchPrompt and recyclerView are assigned, since updateItems uses both.
        updateItems("")
    }

    override fun onResume() {
        super.onResume()
        // Focuses the search bar each time the fragment resumes; searchBar must already have been
        // assigned by setupContentLayout.
        searchBar.requestFocus()
    }


    /**
     * A null filter leaves the list and views as they are. Otherwise the text is trimmed, so "  "
     * counts as empty and shows the search prompt. Non-blank text that yields no items shows the
     * no-results image, whether the query found nothing or there was no database instance or query
     * result.
     */
    private fun updateItems(filter: String?) {
        if (filter == null) {
            return
        }
        val filterString = filter.trim()
        items.clear()
        if (filterString.isNotEmpty()) {
            BundleDatabase.getInstance()?.querySearch(filterString)?.apply {
                items.addAll(this)
            }
            if (items.isEmpty()) {
                searchPrompt.setImageResource(R.drawable.search_no_results)
            }
        } else {
            searchPrompt.setImageResource(R.drawable.search_prompt)
        }

        // Visibility depends only on the list: the image shows only while no items are listed.
        if (items.isEmpty()) {
            searchPrompt.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            searchPrompt.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        viewAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing when the fragment has no context or activity, or when the activity is
     * finishing. The first true flag, checked in the order trail, page, place, picks the activity;
     * a result with none of them set starts nothing.
     */
    fun showSearchResult(result: DatabaseSearchResult) {

        val context = context ?: return
        val activity = activity ?: return
        if (activity.isFinishing) {
            return
        }
        var intent: Intent? = null

        when {
            result.isTrail -> {
                intent = Intent(context, TrailInfoActivity::class.java)
                intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, result.bundleId)
            }
            result.isPage -> {
                intent = Intent(context, RichContentActivity::class.java)
                // The page and place branches put bundleId under the same extra key.
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", result.bundleId)
            }
            result.isPlace -> {
                intent = Intent(context, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", result.bundleId)
            }
            else -> {
            }
        }

        intent?.also {
            startActivity(it)
        }
    }

}
