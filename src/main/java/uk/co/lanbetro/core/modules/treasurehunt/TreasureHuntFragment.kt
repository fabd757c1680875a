/*
 * Shows a two-column grid of treasure-hunt items and lets the user unlock beacon-linked items by
 * tapping them while the matching beacon was recently seen close by. A BeaconFinder reports
 * sightings into foundBeacons with a timestamp. updateAdapter turns those timestamps and the
 * bundle's unlock state into the adapter's unlocked and nearby id lists, on each sighting and
 * every 5 seconds while resumed. setupContentLayout must run before onResume, since both use the
 * lateinit hunt and adapter. On resume, if every beacon item is unlocked and the hunt's reward is
 * not yet available, the reward is made available and offered in a dialog.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TreasureHuntFragment : BaseFragment() {

    companion object {
        val HUNT_ID_EXTRA = "HUNT_ID_EXTRA"
    }

    private lateinit var treasureHunt: TreasureHuntBundle
    private lateinit var adapter: ItemImageAdapter
    private lateinit var recyclerView: RecyclerView
    private var treasureHuntBeaconFinder: BeaconFinder? = null
    /**
     * Maps a beacon internalID to when it was last reported as immediate; entries are overwritten,
     * never removed, and go stale through beaconExpiry.
     */
    private val foundBeacons = mutableMapOf<String, Date>()
    /**
     * Posts to the Looper of the thread that constructs the fragment; it carries only the periodic
     * update loop, which onPause clears.
     */
    private val updateHandler = Handler()
    /**
     * The theme value is multiplied by 1000 so it can be compared with millisecond Date
     * differences in isBeaconInRange, e.g. 30 becomes 30000.
     */
    private val beaconExpiry = Theme.getInstance().getInt("modules.treasure_hunt.beacon_expiry") * 1000
    private lateinit var huntLayout: ViewGroup
    private lateinit var infoLayout: ViewGroup

    override fun getContentLayout() = R.layout.activity_treasure_hunt

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = this.context ?: return
        setHasOptionsMenu(true)


        // This id is also used for recyclerView below, so hiding huntLayout hides the grid itself.
        huntLayout = contentView?.findViewById<View>(R.id.llt_treasure_items) as ViewGroup
        infoLayout = contentView!!.findViewById<View>(R.id.llt_treasure_intro) as ViewGroup


        val overlayView = contentView.findViewById<View>(R.id.v_overlay)
        overlayView.setBackgroundColor(Theme.getInstance().getColor("modules.treasure_hunt.overlay_color"))
        overlayView.alpha = Theme.getInstance().getFloat("modules.treasure_hunt.overlay_alpha")

        // Show intro
        if (AppPreferences(context).isTreasureHuntIntroShown) {
            infoLayout.visibility = View.GONE
        } else {
            // The flag is set as soon as the intro is first displayed, so it appears automatically
            // only once, even if never dismissed.
            AppPreferences(context).isTreasureHuntIntroShown = true
            huntLayout.visibility = View.GONE
            AnalyticsManager.event(AnalyticsEvent("HuntIntroViewed", null, null))
        }

        contentView.findViewById<TextView>(R.id.txt_info_title).apply {
            Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_title_font", this)
            setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_title_color"))
            text = Theme.getInstance().getString("modules.treasure_hunt.intro_title")
        }

        contentView.findViewById<TextView>(R.id.txt_info_body).apply {
            Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_body_font", this)
            setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_body_color"))
            text = Theme.getInstance().getString("modules.treasure_hunt.intro_body")
        }

        contentView.findViewById<Button>(R.id.btn_dismiss).apply {
            Theme.getInstance().themeButton(this, null)
            text = Theme.getInstance().getString("modules.treasure_hunt.intro_dismiss")
        }

        contentView.findViewById<ImageView>(R.id.img_background).setImageResource(Theme.getInstance().getDrawableResource(context, "modules.treasure_hunt.intro_background"))

        contentView.findViewById<Button>(R.id.btn_dismiss).setOnClickListener {
            infoLayout.visibility = View.GONE
            huntLayout.visibility = View.VISIBLE
        }
        // Get treasure hunt
        val id = getArgumentString(HUNT_ID_EXTRA, null)

        // Without an id argument the first stored hunt bundle is used; first() throws if there are
        // none.
        treasureHunt = if (id == null) {
            LanbeTroBundleManager.getBundles(context, TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java).first() as TreasureHuntBundle
        } else {
            LanbeTroBundleManager.getBundle(context, id, TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java) as TreasureHuntBundle
        }



        recyclerView = contentView.findViewById<View>(R.id.llt_treasure_items) as RecyclerView

        val lm = GridLayoutManager(context, 2)
        // Gives the last cell both columns when the item count is odd, e.g. 5 items: positions 0
        // to 3 take one column each, position 4 fills the last row. This must agree with
        // getItemViewType, which gives that same cell its own layout.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {
                return if (position == treasureHunt.items.size - 1) {
                    if (treasureHunt.items.size % 2 == 1) 2 else 1
                } else 1
            }
        }
        recyclerView.layoutManager = lm
        adapter = ItemImageAdapter(context, treasureHunt, treasureHunt.items)
        // The adapter reports a position, which is mapped back to the hunt item here.
        adapter.onClickListener = {
            itemSelected(treasureHunt.items[it])
        }
        recyclerView.adapter = adapter
    }


    override fun onResume() {
        super.onResume()

        val context = this.context ?: return

        // Must run before shouldUnlockReward, which reads adapter.unlockedItemIds.
        updateAdapter()
        startPeriodicUpdate()

        if (shouldUnlockReward()) {
            allItemsUnlocked()
        }

        // A new finder is built on every resume because onPause stops and drops the old one.
        treasureHuntBeaconFinder = BeaconFinder(context, getTreasureHuntBeaconsToFind())
        treasureHuntBeaconFinder!!.start { beacon, immediate ->
            onTreasureHuntBeaconFound(beacon, immediate)
        }
    }

    override fun onPause() {
        // Removing all callbacks ends the self-reposting loop from startPeriodicUpdate, so each
        // resume starts exactly one loop.
        updateHandler.removeCallbacksAndMessages(null)

        treasureHuntBeaconFinder?.stop()
        treasureHuntBeaconFinder = null
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_treasure_hunt, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_info -> {
                // Reopens the intro over the grid; the dismiss button restores the grid.
                infoLayout.visibility = View.VISIBLE
                huntLayout.visibility = View.GONE
                true
            }
            R.id.action_reset -> {
                confirmResetTreasureHunt()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun confirmResetTreasureHunt() {
        AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.treasure_hunt.reset_title"))
                .setMessage(Theme.getInstance().getString("modules.treasure_hunt.reset_body"))
                .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.reset_reset")) { _, _ -> resetTreasureHunt() }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .show()
    }

    private fun resetTreasureHunt() {
        // foundBeacons is not cleared, so a beacon seen within the expiry still marks its item
        // nearby after a reset.
        treasureHunt.reset()
        updateAdapter()
    }

    private fun startPeriodicUpdate() {
        // Each run reposts itself 5000 ms later, so the refresh and the scan toggle repeat until
        // onPause clears the handler.
        updateHandler.postDelayed({
            updateAdapter()
            startPeriodicUpdate()

            // Alternate the beacon scan between running and stopped on each cycle
            treasureHuntBeaconFinder?.let {
                if (it.isStarted) {
                    it.stop()
                } else {
                    it.start { beacon, immediate ->
                        onTreasureHuntBeaconFound(beacon, immediate)
                    }
                }
            }
        }, 5000)
    }

    /**
     * For each item with a beacon, takes the first configured beacon with a matching internalID;
     * items with no match are skipped and two items sharing a beacon add it twice.
     */
    private fun getTreasureHuntBeaconsToFind(): List<Beacon> {
        val beaconList = mutableListOf<Beacon>()
        val configBeacons = BeaconManager.configuration.beacons

        treasureHunt.items.forEach { item ->
            if (item.beacon != null) {
                for (beacon in configBeacons) {
                    if (beacon.internalID == item.beacon) {
                        beaconList.add(beacon)
                        break
                    }
                }
            }
        }

        return beaconList
    }

    /**
     * Only immediate sightings are recorded, but the adapter is refreshed on every callback,
     * including null or non-immediate ones.
     */
    internal fun onTreasureHuntBeaconFound(beacon: Beacon?, immediate: Boolean) {
        if (beacon != null && immediate) {
            Log.d("BeaconManager", "Treasure hunt beacon found " + beacon.internalID)
            foundBeacons[beacon.internalID] = Date()
        }
        updateAdapter()
    }


    /**
     * True only when the hunt has a reward, that reward is not yet available, and the unlocked
     * count equals the count of beacon items, e.g. 3 unlocked of 3 beacon items.
     */
    private fun shouldUnlockReward(): Boolean {
        val rewardId = treasureHunt.rewardId ?: return false
        val rewardBundleId = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(context, rewardBundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) as RewardBundle
        return (!rewardBundle.isRewardAvailable(rewardId)) && adapter.unlockedItemIds.size == treasureHunt.items.filter { it.beacon != null }.size
    }

    private fun allItemsUnlocked() {
        val rewardId = treasureHunt.rewardId ?: return

        val rewardBundleId = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(context, rewardBundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) as RewardBundle
        // Making the reward available first means shouldUnlockReward returns false on later
        // resumes, so the completion dialog is offered once. If the reward is not in the bundle's
        // list, the method returns with no dialog.
        rewardBundle.makeRewardAvailable(rewardId)
        val reward = rewardBundle.rewards.filter { it.rewardId == rewardId }.firstOrNull() ?: return

        AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.treasure_hunt.complete_title"))
                .setMessage(Theme.getInstance().getString("modules.treasure_hunt.complete_body"))
                .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_now")) { _, _ -> showReward(rewardBundleId, reward) }
                .setNegativeButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_later"), null)
                .show()
    }

    private fun showReward(rewardBundleId: String, reward: Reward) {
        // The reward screen locates the reward by bundle id and reward id passed as extras.
        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, rewardBundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    private fun updateAdapter() {
        // Replaces both lists and redraws the whole grid; nearby covers only beacon items seen
        // within beaconExpiry.
        adapter.unlockedItemIds = treasureHunt.items.filter { treasureHunt.isItemUnlocked(it) }.map { it.itemId }
        adapter.nearbyItemIds = treasureHunt.items.filter { it.beacon != null }.filter { isBeaconInRange(it.beacon!!) }.map { it.itemId }
        adapter.notifyDataSetChanged()
    }

    private fun isBeaconInRange(beaconId: String): Boolean {
        // Example: seen at time t with a 30000 ms expiry, the beacon counts as in range up to
        // t+29999 and not at t+30000.
        return (foundBeacons.containsKey(beaconId) && (Date().time - foundBeacons[beaconId]!!.time) < beaconExpiry)
    }

    private class ItemImageAdapter(context: Context, private val treasureHunt: TreasureHuntBundle, private val items: List<TreasureHuntItem>) : RecyclerView.Adapter<ItemImageViewHolder>() {

        var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var onClickListener: ((Int) -> Unit)? = null
        var unlockedItemIds = listOf<String>()
        var nearbyItemIds = listOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemImageViewHolder {
            val layout = if (viewType == 0)
                inflater.inflate(R.layout.std_treasure_item, parent, false) as ViewGroup
            else
                inflater.inflate(R.layout.treasure_item, parent, false) as ViewGroup

            return ItemImageViewHolder(layout)
        }

        override fun onBindViewHolder(holder: ItemImageViewHolder, position: Int) {
            val item = items[position]
            // The image file is decoded on the calling thread each time a cell is bound.
            val bitmap = BitmapFactory.decodeFile(treasureHunt.getImagePath(item.imageName).absolutePath)
            holder.imageView.setImageBitmap(bitmap)
            // Dimmed only when the item needs a beacon, is not unlocked and its beacon is not
            // nearby; a nearby item shows at full opacity but keeps its padlock until tapped.
            holder.imageView.alpha = if (item.beacon != null && !unlockedItemIds.contains(item.itemId) && !nearbyItemIds.contains(item.itemId)) Theme.getInstance().getDouble("modules.treasure_hunt.locked_alpha").toFloat() else 1f
            // INVISIBLE rather than GONE keeps the padlock's space in the cell layout.
            holder.padlock.visibility = if (item.beacon != null && !unlockedItemIds.contains(item.itemId)) View.VISIBLE else View.INVISIBLE
            holder.onClickListener = onClickListener
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 marks the double-width last cell of an odd-sized list and selects the
            // treasure_item layout; all other cells use type 0.
            return if (items.size % 2 == 1 && position == items.size - 1) 1 else 0
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    class ItemImageViewHolder(item: ViewGroup) : RecyclerView.ViewHolder(item) {

        val imageView: ImageView = itemView.findViewById(R.id.img_item)
        val padlock: ImageView = itemView.findViewById(R.id.img_padlock)
        /**
         * Reassigned on every bind from the adapter's listener.
         */
        var onClickListener: ((Int) -> Unit)? = null

        init {

            item.setOnClickListener {
                // Positions equal to NO_POSITION occur while the holder is being laid out or
                // removed; those clicks are ignored.
                if (this.adapterPosition != RecyclerView.NO_POSITION) onClickListener?.invoke(this.adapterPosition)
            }
        }
    }

    /**
     * Cases are tried in order: items without a beacon and already unlocked items open directly. A
     * beacon item seen within the expiry is unlocked in the bundle and then opened; otherwise the
     * user only gets an alert.
     */
    private fun itemSelected(treasureHuntItem: TreasureHuntItem) = when {
        treasureHuntItem.beacon == null -> showItem(treasureHuntItem)
        treasureHunt.isItemUnlocked(treasureHuntItem) -> showItem(treasureHuntItem)
        isBeaconInRange(treasureHuntItem.beacon!!) -> {
            treasureHunt.unlockItem(treasureHuntItem)
            showItem(treasureHuntItem)
        }
        else -> quickAlert(Theme.getInstance().getString("modules.treasure_hunt.item_not_unlocked_text"))
    }

    private fun showItem(treasureHuntItem: TreasureHuntItem) {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.handleUrl(false, treasureHuntItem.url, null, null)
    }
}
