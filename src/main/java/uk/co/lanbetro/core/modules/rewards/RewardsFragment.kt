/*
 * Shows the rewards from one themed reward bundle as a list split into a trail-rewards section and
 * an offers section, and opens a detail screen when a row is tapped. setupContentLayout wires the
 * RecyclerView and reads the hide flag. Every onResume then clears the sections and rebuilds them
 * from the bundle, so completion progress and availability stay current. ListSection binds one
 * section's header and rows, using TrailCompletionManager for progress and the bundle for
 * availability. The two view holders apply theme fonts and colours once, when they are created.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class RewardsFragment : BaseFragment() {

    /**
     * Set on every setupSections call and read by rewardSelected; click listeners exist only on
     * rows bound after that, so it is initialised whenever a tap can occur.
     */
    private lateinit var rewardBundleId: String

    /**
     * When true the trail section is never added, but trail rewards still count toward the
     * empty-view decision in setupSections.
     */
    private var hideTrailRewards = false

    /**
     * One adapter lives for the whole fragment; setupSections empties and refills it instead of
     * replacing it on the RecyclerView.
     */
    private val sectionAdapter = SectionedRecyclerViewAdapter()

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    override fun getContentLayout(): Int {
        return R.layout.activity_rewards
    }

    override fun setupContentLayout(
        contentView: View?,
        savedInstanceState: Bundle?
    ) {
        // With no attached activity nothing in this block runs, so recyclerView and emptyView stay
        // uninitialised.
        activity?.apply {
            title = Theme.getInstance().getString("modules.rewards.title")

            // The double-bang throws if the base class passes a null content view.
            recyclerView = contentView!!.findViewById(R.id.rcv_list)
            emptyView = contentView.findViewById(R.id.llt_no_rewards)

            recyclerView.layoutManager = LinearLayoutManager(context)
            val adapter = sectionAdapter
            recyclerView.adapter = adapter

            hideTrailRewards = Theme.getInstance()
                .getBoolean("modules.rewards.hide_trail_rewards")
        } ?: return
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume picks up trails completed or rewards claimed on other screens;
        // the adapter is not told about removeAllSections/addSection, hence the explicit notify
        // after it.
        setupSections()
        sectionAdapter.notifyDataSetChanged()
    }

    private fun setupSections() {
        // Returns while detached, which the requireContext calls below rely on to not throw.
        context ?: return
        sectionAdapter.removeAllSections()

        rewardBundleId = Theme.getInstance().getString("modules.rewards.bundle")

        val completionManager = TrailCompletionManager(requireContext())

        // The result is force-unwrapped and cast, so a missing bundle or one of another type
        // throws here.
        val bundle = LanbeTroBundleManager.getBundle(
            requireContext(),
            Theme.getInstance().getString("modules.rewards.bundle"),
            RewardBundle.CONTAINER,
            RewardBundle.TYPE,
            RewardBundle::class.java
        )!! as RewardBundle

        // A reward with a linked trail goes to the trail list and one without goes to offers;
        // invalid rewards are dropped from both, and each list is sorted by name.
        val trailRewards = bundle.rewards.filter { it.linkedTrailBundleId != null && it.isValid() }.sortedBy { it.name }
        val offerRewards = bundle.rewards.filter { it.linkedTrailBundleId == null && it.isValid() }.sortedBy { it.name }

        // Both checks test the same condition: with zero valid rewards the empty view shows and
        // the list hides, otherwise the reverse.
        emptyView.visibility =
            if (trailRewards.isEmpty() && offerRewards.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility =
            if (trailRewards.size + offerRewards.size <= 0) View.GONE else View.VISIBLE

        // For example, 1 gives "1 trail completed", while 0 or 3 give "0 trails completed" and "3
        // trails completed".
        val nrComplete = completionManager.numberOfCompletedTrails()

        if (!hideTrailRewards) {
            // Each lambda indexes the list its section was built from, so the position a row
            // reports maps back to the same reward.
            sectionAdapter.addSection(
                ListSection(
                    completionManager,
                    "Trail Rewards", trailRewards, bundle,
                    itemSelected = { rewardSelected(trailRewards[it]) },
                    detail = if (nrComplete == 1) "1 trail completed" else "$nrComplete trails completed"
                )
            )
        }

        // The offers section is always added, even when offerRewards is empty.
        sectionAdapter.addSection(
            ListSection(
                completionManager,
                "Offers", offerRewards, bundle,
                itemSelected = { rewardSelected(offerRewards[it]) }
            )
        )
    }

    /**
     * Only the bundle id and reward id are passed; the description screen receives no Reward
     * object.
     */
    private fun rewardSelected(reward: Reward) {
        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, rewardBundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    /**
     * One adapter section: a header with a heading and optional detail line, and one row per
     * reward in list.
     */
    class ListSection(
        private val trailCompletionManager: TrailCompletionManager,
        val heading: String,
        val list: List<Reward>,
        private val rewardBundle: RewardBundle,
        private val itemSelected: (Int) -> Unit,
        val detail: String? = null
    ) :
        StatelessSection(R.layout.rewards_list_header, R.layout.rewards_list_item) {


        override fun getContentItemsTotal(): Int = list.size

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            holder as ItemViewHolder

            val reward = list[position]

            // A reward with no image path has its badge hidden rather than left showing a recycled
            // bitmap.
            reward.imagePath()?.run {
                holder.rewardBadge.setImageBitmap(BitmapFactory.decodeFile(absolutePath))
                holder.rewardBadge.visibility = View.VISIBLE
            } ?: run {
                holder.rewardBadge.visibility = View.GONE
            }

            holder.rewardName.text = reward.name
            // A trail reward shows the see-reward indicator only once the bundle reports it
            // available; offers always show see-offer instead, so an unavailable trail reward
            // shows neither.
            holder.seeRewardIndicator.visibility =
                if (reward.linkedTrailBundleId != null && rewardBundle.isRewardAvailable(reward.rewardId)) View.VISIBLE else View.GONE
            holder.seeOfferIndicator.visibility =
                if (reward.linkedTrailBundleId != null) View.GONE else View.VISIBLE

            // Progress shows only for trail rewards not yet available; amount 0.456 becomes 45.6,
            // truncated by toInt to "45% complete".
            if (reward.linkedTrailBundleId != null && holder.seeRewardIndicator.visibility != View.VISIBLE) {
                val amount =
                    trailCompletionManager.trailCompletionAmount(reward.linkedTrailBundleId)

                holder.percentComplete.text = "${(amount * 100).toInt()}% complete"
                holder.percentComplete.visibility = View.VISIBLE
            } else {
                holder.percentComplete.visibility = View.GONE
            }

            // The listener is replaced on every bind, so a recycled view reports its current
            // position, not its old one.
            holder.rootView.setOnClickListener {
                itemSelected(position)
            }
        }

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
            return ItemViewHolder(view!!)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            holder as HeaderViewHolder

            holder.heading.text = heading
            // detail is null for the offers section, so its count line is hidden there.
            detail?.apply {
                holder.numberCompleted.text = this
                holder.numberCompleted.visibility = View.VISIBLE
            } ?: run {
                holder.numberCompleted.visibility = View.GONE
            }
        }

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
            return HeaderViewHolder(view!!)
        }
    }

    /**
     * Theme font size and colour are applied once per inflated header, not on each bind.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.txt_heading)
        val numberCompleted: TextView = view.findViewById(R.id.txt_number_completed)

        init {
            with(heading) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, Theme.getInstance()
                        .getFontSize("modules.rewards.header_font").toFloat()
                )
                setTextColor(
                    Theme.getInstance().getColor("modules.rewards.header_color")
                )
            }
            with(numberCompleted) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, Theme.getInstance()
                        .getFontSize("modules.rewards.trails_completed_font").toFloat()
                )
                setTextColor(
                    Theme.getInstance().getColor("modules.rewards.trails_completed_color")
                )
            }
        }
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The whole row view takes the click, so a tap anywhere on the row selects the reward.
         */
        val rootView: View = view
        val rewardBadge: ImageView = view.findViewById(R.id.img_reward_badge)
        val rewardName: TextView = view.findViewById(R.id.txt_name)
        val percentComplete: TextView = view.findViewById(R.id.txt_percent_complete)
        val seeRewardIndicator: TextView = view.findViewById(R.id.img_see_reward)
        val seeOfferIndicator: TextView = view.findViewById(R.id.img_see_offer)

        init {
            with(percentComplete) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, Theme.getInstance()
                        .getFontSize("modules.rewards.percent_complete_font").toFloat()
                )
                setTextColor(
                    Theme.getInstance().getColor("modules.rewards.percent_complete_color")
                )
            }
            with(seeRewardIndicator) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, Theme.getInstance()
                        .getFontSize("modules.rewards.see_offer_reward_font").toFloat()
                )
                setTextColor(
                    Theme.getInstance().getColor("modules.rewards.see_offer_reward_color")
                )
            }
            // The see-offer indicator uses the same theme keys as the see-reward indicator, so
            // both always look alike.
            with(seeOfferIndicator) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, Theme.getInstance()
                        .getFontSize("modules.rewards.see_offer_reward_font").toFloat()
                )
                setTextColor(
                    Theme.getInstance().getColor("modules.rewards.see_offer_reward_color")
                )
            }
        }
    }

}
