/*
 * Shows one reward from a reward bundle and lets the user redeem it. setupData must run first: it
 * reads the bundle and reward ids from the fragment arguments, and every later step uses the
 * reward and rewardBundle it sets. setupContentLayout fills the header, badge, title, summary and
 * code. It also sets the redeem button's label from whether the reward is available and still
 * redeemable. onResume refreshes the linked trail's progress. A redeem click goes to
 * redeemRewardStep1, which checks availability and usage. It then calls redeemRewardStep2, which
 * records the redemption and swaps the redeem area for the code area.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.RewardUsage
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme

class RewardDescriptionFragment : BaseFragment() {

    /**
     * Both are set only by setupData, and only when the fragment has arguments.
     */
    private lateinit var reward: Reward
    private lateinit var rewardBundle: RewardBundle
    private lateinit var redeemContainer: ViewGroup
    private lateinit var codeContainer: ViewGroup
    /**
     * Kept as a field so onResume can rewrite the progress text after the layout is built.
     */
    private lateinit var completeStatus: TextView

    override fun getContentLayout(): Int = R.layout.activity_reward_description

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Must come before any view setup, because nearly every line below reads reward or
        // rewardBundle.
        setupData()

        val vhHeader = contentView?.findViewById<View>(R.id.llt_header) as ViewGroup
        vhHeader.setBackgroundColor(Theme.getInstance().getColor("modules.rewards.banner_color"))

        redeemContainer = contentView?.findViewById<View>(R.id.llt_redeem_container) as ViewGroup
        codeContainer = contentView.findViewById<View>(R.id.llt_code_container) as ViewGroup
        // Stays hidden until redeemRewardStep2 shows the code.
        codeContainer.visibility = View.GONE

        val imgBadge = contentView?.findViewById<View>(R.id.img_reward_badge) as ImageView
        imgBadge.setImageBitmap(BitmapFactory.decodeFile(reward.imagePath()?.absolutePath))

        val txtTitle = contentView.findViewById<View>(R.id.txt_reward_title) as TextView
        txtTitle.text = reward.name

        completeStatus = contentView.findViewById<View>(R.id.txt_complete) as TextView
        // Only a null trail id hides the progress line, which matches the null check in onResume.
        // An empty id still shows it, while the see-trail button below is hidden for both null and
        // empty.
        if (reward.linkedTrailBundleId == null) {
            completeStatus.visibility = View.GONE
        }

        val txtSummary = contentView.findViewById<View>(R.id.txt_summary) as TextView
        txtSummary.text = reward.description

        val txtCode = contentView.findViewById<View>(R.id.txt_code) as TextView
        txtCode.text = reward.displayCode

        val btnSeeTrail = contentView.findViewById<View>(R.id.btn_seetrail) as Button
        if (reward.linkedTrailBundleId != null && reward.linkedTrailBundleId != "") {
            btnSeeTrail.setOnClickListener { showTrail() }
            styleButton(btnSeeTrail, "modules.rewards.redeem", R.drawable.button_start_trail, R.drawable.button_disclosure)
        } else {
            btnSeeTrail.visibility = View.GONE
        }

        val btnRedeem = contentView.findViewById<View>(R.id.btn_redeem) as Button
        val accessory: Int
        // Available and redeemable gives "RewardRedeemNow". Available but used gives
        // "RewardRedeemAlreadyRedeemed" with accessory 0, the only state without the disclosure
        // drawable. Unavailable gives "RewardNotAvailable", or "RedeemRewardLocked" for
        // custom-awarded rewards.
        if (rewardBundle.isRewardAvailable(reward.rewardId)) {
            if (rewardBundle.isRewardRedeemable(reward.rewardId)) {
                btnRedeem.text = Localiser.stringForIdentifier("RewardRedeemNow")
                accessory = R.drawable.button_disclosure
            } else {
                btnRedeem.text = Localiser.stringForIdentifier("RewardRedeemAlreadyRedeemed")
                accessory = 0
            }
        } else {
            // Reward not currently available
            if (!reward.customAwarder) {
                btnRedeem.text = Localiser.stringForIdentifier("RewardNotAvailable")
                accessory = R.drawable.button_disclosure
            } else {
                btnRedeem.text = Localiser.stringForIdentifier("RedeemRewardLocked")
                accessory = R.drawable.button_disclosure
            }
        }
        styleButton(btnRedeem, "modules.rewards.redeem", R.drawable.button_vouchers_unlocked, accessory)
        // The listener is attached in every state, and redeemRewardStep1 decides what a click
        // actually does.
        btnRedeem.setOnClickListener { redeemRewardStep1() }
    }

    override fun onResume() {
        super.onResume()

        // Recomputed on each resume, so coming back from the trail screen shows current counts.
        if (reward.linkedTrailBundleId != null) {
            // Attached to a trail - work out user's progress
            val context = context!!
            val tcm = TrailCompletionManager(context)
            // Shows completed over total places, for example "3 / 8".
            completeStatus.text = "${tcm.trailNumberCompletedPlaces(reward.linkedTrailBundleId)} / ${tcm.trailNumberTotalPlaces(reward.linkedTrailBundleId)}"
        }
    }

    private fun showTrail() {
        val intent = Intent(context, TrailInfoActivity::class.java)
        intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, reward.linkedTrailBundleId)
        startActivity(intent)
    }

    private fun redeemRewardStep1() {

        // If the fragment is detached and has no context, the click is ignored.
        val context = context ?: return

        // Check this is actually available first
        if (!rewardBundle.isRewardAvailable(reward.rewardId)) {
            // Show trail information
            if (reward.customAwarder && reward.linkedTrailBundleId == null) {
                // no trail to show for a custom reward without a linked trail
                return
            }
            // The trail bundle is loaded from the "Trails" container only to put its title in the
            // dialog, and "Show Trail" opens it through showTrail.
            val trailBundle = LanbeTroBundleManager.getBundle(context, reward.linkedTrailBundleId, "Trails", null, TrailBundle::class.java) as TrailBundle
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Redeem Reward")
                .setMessage("You need to complete the trail '${trailBundle.title}' before this reward is available.")
                .setPositiveButton("Show Trail") { _, _ -> showTrail() }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .show()
            return
        }

        // A ONCE reward asks for confirmation only while it is still redeemable, and after that a
        // click does nothing. Any other usage goes straight to redeemRewardStep2, so every click
        // calls redeemReward again and shows the code.
        when (reward.usage) {
            RewardUsage.ONCE -> {
                if (rewardBundle.isRewardRedeemable(reward.rewardId)) {
                    // Double-check first
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Redeem Reward")
                        .setMessage("You can only redeem this once. Only do so when with a member of staff.")
                        .setPositiveButton("Redeem Now") { _, _ -> redeemRewardStep2() }
                        .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                        .show()
                }//Reward can only be redeemed once, so dont do anything if its already been redeemed
            }
            else -> // Reward can be redeemed multiple times so still show code
                redeemRewardStep2()

        }
    }

    /**
     * Records the redemption on the bundle, then hides the redeem controls and reveals the code
     * container.
     */
    private fun redeemRewardStep2() {
        // Redeem the reward
        rewardBundle.redeemReward(reward.rewardId)
        redeemContainer.visibility = View.GONE
        codeContainer.visibility = View.VISIBLE
    }

    private fun setupData() {
        val extras = arguments ?: return
        // Callers supply both ids under the companion's keys.
        val rewardBundleId = extras.getString(EXTRA_REWARD_BUNDLE_ID)
        val rewardId = extras.getString(EXTRA_REWARD_ID)
        rewardBundle = LanbeTroBundleManager.getBundle(context, rewardBundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java)!! as RewardBundle
        // The reward id must match a reward in the bundle, or first throws NoSuchElementException.
        reward = rewardBundle.rewards.first { it.rewardId == rewardId }
    }

    /**
     * Argument keys that callers use to pass in the bundle and the reward to show.
     */
    companion object {
        val EXTRA_REWARD_BUNDLE_ID = "REWARD_BUNDLE_ID"
        val EXTRA_REWARD_ID = "REWARD_ID"
    }
}
