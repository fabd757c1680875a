/*
 * Builds a themed home screen by appending views to a vertical container in a fixed order: the
 * banner is shown or hidden, then an optional Bluetooth message is added, then each group adds its
 * header and item buttons. Every size, colour, text and switch is read from Theme keys under
 * modules.home, and dp values are converted to pixels. setupContentLayout sets the inflater field,
 * and createViewsIn sets the bundle field; the add methods need the inflater set first. Tapping an
 * item opens its string in FinestWebView when it starts with http; any other string goes to
 * handleUrl.
 */
package uk.co.lanbetro.core.modules.home

import android.bluetooth.BluetoothAdapter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.thefinestartist.finestwebview.FinestWebView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class HomeScreenFragment : BaseFragment() {
    private lateinit var bundle: LinkScreenBundle
    /**
     * Set in setupContentLayout and used by every add method, so those methods must not run before
     * it is set.
     */
    lateinit var inflater: LayoutInflater

    override fun getContentLayout(): Int = R.layout.activity_home

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // With no activity attached, this returns without setting the inflater or building any
        // views.
        val activity = activity ?: return
        activity.setTitle(Theme.getInstance().getString("modules.home.title"))
        inflater = LayoutInflater.from(activity)

        // The !! throws if no content view is passed.
        val bannerImage = contentView!!.findViewById<ImageView>(R.id.img_home_banner)
        val container = contentView.findViewById<LinearLayout>(R.id.home_container)
        createViewsIn(bannerImage, container)
    }

    private fun createViewsIn(bannerImage: ImageView, container: LinearLayout) {
        val context = context ?: return
        bundle = HomeScreenBuilder().buildFromBundle(context)
        // GONE makes the banner take no space, so the content below moves up.
        if (Theme.getInstance().getBoolean("modules.home.show_banner")) {
            addBanner(bannerImage)
        } else {
            bannerImage.visibility = View.GONE
        }

        // The message is added only when the theme defines the key and Bluetooth is off. Because
        // views are appended, it appears above every group.
        if (Theme.getInstance().has("modules.home.bluetooth_off_message") && isBluetoothOff) {
            val message = Theme.getInstance().getString("modules.home.bluetooth_off_message")
            // Tapping the message turns Bluetooth on and hides the message
            addMessage(message, { v ->
                BluetoothAdapter.getDefaultAdapter()?.enable()
                v.visibility = View.GONE
            }, container)
        }

        // A group with a null title adds only its items, and a group with no items adds only its
        // header.
        for (group in bundle.groups) {
            if (group.title != null) {
                addGroupHeader(group, container)
            }
            for (item in group.items) {
                addGroupItem(item, container)
            }
        }
    }

    private fun addMessage(message: String, action: ((View) -> Unit)?, container: LinearLayout) {
        val v = inflater.inflate(R.layout.home_message, container, false)
        val messageView = v.findViewById<TextView>(R.id.txt_message)
        messageView.text = message
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
        params.rightMargin = params.leftMargin
        // Left, right and bottom margins all use the same pixel value. No top margin is set, so
        // stacked items are separated only by each item's bottom margin.
        params.bottomMargin = params.rightMargin
        v.layoutParams = params
        if (action != null) {
            v.setOnClickListener { action(v) }
        }
        container.addView(v)
    }

    /**
     * True when the device has no adapter or the adapter reports STATE_OFF. Turning-on and
     * turning-off states count as not off.
     */
    private val isBluetoothOff: Boolean
        get() {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            return adapter == null || adapter.state == BluetoothAdapter.STATE_OFF
        }

    private fun addBanner(bannerImage: ImageView) {
        bannerImage.setBackgroundColor(Theme.getInstance().getColor("modules.home.banner_background_color"))
        bannerImage.setImageResource(Theme.getInstance().getDrawableResource(context, "modules.home.banner_image"))
        // CENTER draws the image at its own size without scaling, so a banner_height smaller than
        // the image crops it, and a larger one leaves space filled by the background colour.
        bannerImage.scaleType = ImageView.ScaleType.CENTER
        bannerImage.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.banner_height"))
        )
    }

    private fun addGroupItem(item: HomeScreenItem, container: LinearLayout) {
        // Adds nothing when the fragment has no activity.
        val activity = activity ?: return
        val g = inflater.inflate(R.layout.home_groupitem, container, false)
        val button = g.findViewById<ImageButton>(R.id.home_button)
        button.contentDescription = item.description
        // decodeFile returns null for a missing or undecodable file, which leaves the button
        // without an image.
        button.setImageBitmap(BitmapFactory.decodeFile(item.imagePath))
        button.setOnClickListener {
            // The check is a plain prefix test, so "https" strings also open in the web view,
            // while a string such as "tel:123" goes to handleUrl.
            if (item.uriString.startsWith("http")) {
                FinestWebView.Builder(activity).show(item.uriString)
            } else {
                handleUrl(activity, false, item.uriString, null, null)
            }
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
        params.rightMargin = params.leftMargin
        params.bottomMargin = params.rightMargin
        g.layoutParams = params
        container.addView(g)
    }

    private fun addGroupHeader(group: HomeScreenGroup, container: LinearLayout) {
        val h = inflater.inflate(R.layout.home_groupheader, container, false)
        val header = h.findViewById<TextView>(R.id.header)
        header.text = group.title
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.home.heading_font").toFloat())
        // The height and left margin are set on the header text view inside the inflated view h.
        // The view h is added to the container with its own layout params.
        val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_height"))
        )
        params.leftMargin = Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_left_margin"))
        header.layoutParams = params
        container.addView(h)
    }
}
