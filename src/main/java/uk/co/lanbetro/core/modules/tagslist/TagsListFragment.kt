/*
 * Builds the tag list screen. setupContentLayout picks a view model from theme settings and shows
 * it through a TagsListAdapter in a RecyclerView. Tapping a row opens the places list for that
 * tag. A theme with a custom tag page uses the TagManager-backed model; otherwise badge groups
 * from the BadgeGroups bundle are filtered by the theme's excluded list and required tag.
 * showPlaces reads viewModel, so setupContentLayout must have assigned it first. The options menu
 * can also offer a map.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.TagManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.theme.Theme

class TagsListFragment : BaseFragment() {

    private lateinit var viewAdapter: TagsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: TagsListViewModel
    private val theme = Theme.getInstance()

    override fun getContentLayout(): Int = R.layout.activity_tags_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Returns without building the list if there is no context or content view, which leaves
        // the lateinit fields unassigned.
        val context = context ?: return
        contentView ?: return

        viewModel = if (theme.has("modules.tag.page")) {
            CustomTagsListViewModel(context)
        } else {
            // The cast throws if the returned bundle is not a BadgesBundle.
            val badgeBundle = LanbeTroBundleManager.getSingletonBundle(context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle
            val excludedGroupIds = theme.getList("modules.tagslist.excluded", String::class.java)
            val tagId = theme.getString("modules.tagslist.tag")
            BasicTagsListViewModel(badgeBundle.badgeGroups, tagId, excludedGroupIds)
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = TagsListAdapter(viewModel)

        recyclerView = contentView.findViewById<View>(R.id.rcvTagsList) as RecyclerView
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter

        val listener: RecyclerTouchListener.RecyclerItemClickListener = object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                showPlaces(position)
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, listener))

        setTitle(theme.getString("modules.tagslist.title"))
        setHasOptionsMenu(true)
    }

    /**
     * Opens the places list titled with the tag's name and filtered by a one-element list holding
     * that tag's id.
     */
    private fun showPlaces(index: Int) {
        val context = context ?: return
        val intent = Intent(context, PlacesListActivity::class.java)
        intent.putExtra("EXTRA_TITLE", viewModel.tagName(index))
        intent.putStringArrayListExtra("EXTRA_BADGES", arrayListOf(viewModel.tagId(index)))
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_tagslist, menu)
        // The map action stays visible only when the theme flag is true.
        if (!theme.getBoolean("modules.tagslist.map_button")) {
            menu.findItem(R.id.action_show_map).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
                R.id.action_show_map -> {
                    showMap()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
    }

    private fun showMap() {
        val context = context ?: return
        // Uses every tag TagManager knows, whichever view model built the list, and passes the
        // resulting ids to the map as its bundle ids.
        val tagIds = TagManager.placeIdsWithTags(context, TagManager.allTags())
        val intent = Intent(context, OnlineMapActivity::class.java)
        intent.putStringArrayListExtra("PAGE_BUNDLE_IDS_EXTRA", ArrayList(tagIds))
        startActivity(intent)
    }

}
