/*
 * Shows one row for each extra content item of the bundle whose id arrives in the fragment
 * arguments. Each row takes its icon, text and dimming from the item. A tap logs an analytics
 * event and hands the item to AdditionalContentLauncher. Unavailable items show the shared
 * AR-not-available strings at reduced opacity, but they still respond to taps.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class AdditionalContentFragment: BaseFragment() {

    /**
     * Kept so that itemTapped can tag analytics events. It stays null when the argument is
     * missing, and then no event is logged.
     */
    private var bundleId: String? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_additional_content
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without an attached context, nothing is set up.
        val context = context ?: return
        arguments?.getString(EXTRA_BUNDLE_ID)?.let { id ->
            bundleId = id
            val additionalContent = AdditionalContent(context, id)
            // Returns before the title text and the close handler are set, so an empty bundle
            // leaves the layout as inflated.
            if (additionalContent.items.isEmpty()) {
                return
            }

            (contentView?.findViewById<View>(R.id.txtTitle) as TextView).apply {
                text = additionalContent.title
            }
            val contentContainerLayout = contentView.findViewById<View>(R.id.lytContentContainer) as ViewGroup
            for (item in additionalContent.items) {
                // Inflated with attachToRoot false so that the container's layout params apply.
                // The view is added explicitly at the end of the loop.
                val itemView = layoutInflater.inflate(R.layout.item_additional_content, contentContainerLayout, false)
                (itemView.findViewById<View>(R.id.imgItemIcon) as ImageView).setImageResource(
                    context.resources.getIdentifier(item.iconName(), "drawable", context.packageName)
                )

                (itemView.findViewById<View>(R.id.txtTitle) as TextView).apply {
                    // An unavailable item shows the shared AR-not-available title instead of its
                    // own title.
                    text = if (item.isAvailable()) item.title else additionalContent.arNotAvailableTitle
                }
                (itemView.findViewById<View>(R.id.txtSubtitle) as TextView).apply {
                    text = if (item.isAvailable()) item.subtitle else additionalContent.arNotAvailableSubtitle
                }
                // The listener is set whatever the item's availability.
                itemView.setOnClickListener {
                    itemTapped(item)
                }

                if (!item.isAvailable()) {
                    // The 0.4 alpha is the only visual marker of an unavailable row besides its
                    // replaced text.
                    itemView.alpha = 0.4f
                }

                contentContainerLayout.addView(itemView)
            }

            contentView.findViewById<View>(R.id.btnClose).apply {
                setOnClickListener {
                    activity?.finish()
                }
            }
        }
    }

    private fun itemTapped(item: AdditionalContentItem) {
        // The event is logged only when a bundle id was received.
        bundleId?.let {
            AnalyticsManager.event(
                AnalyticsEvent(
                    "AdditionalContentViewed",
                    it,
                    mapOf(
                        "type" to item.type.toString(),
                        "resource" to item.resource
                    )
                )
            )
        }

        context?.let {
            // A new launcher is created for each tap.
            AdditionalContentLauncher(it).launch(item)
        }
    }

    companion object {
        const val EXTRA_BUNDLE_ID = "BUNDLE_ID"
    }

}
