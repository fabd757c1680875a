/*
 * Shows trails in a RecyclerView and opens one when tapped. setupContentLayout builds the views
 * and an empty adapter and sets the title. onResume then refills the adapter through reloadTrails
 * each time the screen comes back. reloadTrails and showTrail both use fields that only
 * setupContentLayout sets, so it must run before they do. A tap maps its position to
 * adapter.trails and passes the trail through PasswordProtectedTrail before TrailInfoActivity
 * starts.
 */
package uk.co.lanbetro.core.modules.trails

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.OptionalDownloads
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailsSimpleListAdapter
import uk.co.lanbetro.core.theme.Theme

/**
 * The plain trail list (TrailCardsFragment is the card form). It takes the same ARG_TRAIL_TAG,
 * ARG_TITLE and ARG_PURCHASABLE_TRAILS arguments and lists the trails in bundle order. A tap
 * opens the trail's information screen, after its password if it has one.
 */
class TrailsListFragment : BaseFragment() {

    private val theme = Theme.getInstance()
    /**
     * These lateinit fields are set only in setupContentLayout; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: TrailsSimpleListAdapter
    private lateinit var emptyText: TextView
    private lateinit var passwordProtectedTrail: PasswordProtectedTrail

    override fun getContentLayout(): Int = R.layout.fragment_trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Nothing is built unless both a context and a content view exist.
        val ctx = context ?: return
        contentView ?: return

        passwordProtectedTrail = PasswordProtectedTrail(ctx)
        // The adapter starts empty; rows arrive when onResume calls reloadTrails.
        adapter = TrailsSimpleListAdapter(emptyList())
        emptyText = contentView.findViewById(R.id.txt_trails_list_empty)
        emptyText.text = Localiser.stringForIdentifier("TrailsListEmpty")
        theme.applyToTextView(emptyText, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        theme.applyColorToView("modules.trails.background_color", contentView)

        contentView.findViewById<RecyclerView>(R.id.rcv_trails_list).also {
            it.layoutManager = LinearLayoutManager(ctx)
            it.adapter = adapter
            it.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // getOrNull ignores positions outside the current list, so a tap at position 5
                    // when 3 trails are shown does nothing.
                    adapter.trails.getOrNull(position)?.let { showTrail(it) }
                }
            }))
        }

        // The title is ARG_TITLE if given; otherwise the localised string for "TrailTag" plus the
        // tag (tag "walks" gives "TrailTagwalks"); otherwise the theme's modules.trails.title.
        val tag = getArgumentString(TrailCardsFragment.ARG_TRAIL_TAG, null)
        setTitle(getArgumentString(TrailCardsFragment.ARG_TITLE, null)
            ?: tag?.let { Localiser.stringForIdentifier("TrailTag$it") }
            ?: theme.getString("modules.trails.title"))
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets changes to purchases or download marks made while the
        // screen was away appear when it returns.
        reloadTrails()
    }

    /**
     * The same rules as the card list: the tag filter, no "_hidden" trails, and outside the
     * purchasable list only trails that are purchased or free, with "_od" trails only once
     * purchased or marked for download.
     */
    private fun reloadTrails() {
        val ctx = context ?: return
        // When this is true, the purchase and download checks below are skipped, and only the tag
        // and "_hidden" rules apply.
        val purchasable = getArgumentBoolean(TrailCardsFragment.ARG_PURCHASABLE_TRAILS, false)
        val tag = getArgumentString(TrailCardsFragment.ARG_TRAIL_TAG, null)
        val optionalDownloads = OptionalDownloads(ctx)

        // Example: with tag "walks" and purchasable false, a free trail tagged ["walks", "_od"]
        // that is neither purchased nor marked for download is dropped; once marked for download,
        // it is kept.
        val trails = LanbeTroBundleManager.getBundles(ctx, "Trails", null, TrailBundle::class.java).filter { trail ->
            val tags = trail.badgeGroups
            (tag == null || tags.contains(tag)) && !tags.contains("_hidden") &&
                (purchasable || (PremiumContentManager.isTrailPurchasedOrFree(ctx, trail) &&
                    (!tags.contains("_od") || PremiumContentManager.isTrailPurchased(ctx, trail) ||
                        optionalDownloads.isTrailMarkedForDownload(trail.bundleId))))
        }.sortedBy { it.order }

        // The empty message shows only when no trail passes the filter.
        adapter.updateTrails(trails)
        emptyText.visibility = if (trails.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showTrail(trail: TrailBundle) {
        val ctx = context ?: return
        // Only the bundle id travels to TrailInfoActivity, which reads it under
        // EXTRA_TRAIL_BUNDLE_ID.
        passwordProtectedTrail.authorise(trail) {
            startActivity(Intent(ctx, TrailInfoActivity::class.java)
                .putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trail.bundleId))
        }
    }
}
