/*
 * Shows a noticeboard as a list of events or news items, filtered against today's date and sorted
 * by start time. setupContentLayout builds the themed views, the NoticeboardManager, the adapter,
 * the tap handler and the type tabs, and onResume then asks the manager for the board. Both the
 * load callback and tab changes go through updateVisibleItems, which rebuilds visibleItems from
 * the board and showItemType and passes the result to the adapter. The tap handler reads the same
 * visibleItems by position and opens that item's link, or shows an alert offering an update if the
 * link cannot be handled.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class NoticeboardFragment : BaseFragment() {

    private val theme = Theme.getInstance()
    private val themePrefix = "modules.noticeboard"

    private lateinit var noticeboardManager: NoticeboardManager
    private var noticeboard: Noticeboard? = null
    /**
     * The filtered, sorted list last given to the adapter; tap positions index into it, so it is
     * always replaced together with the adapter's items.
     */
    private var visibleItems: List<NoticeboardItem> = listOf()

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: NoticeboardAdapter
    private lateinit var emptyView: View
    private lateinit var emptyLabel: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Starts as EVENT, which matches tab position 0.
     */
    private var showItemType: NoticeboardItemType = NoticeboardItemType.EVENT

    override fun getContentLayout(): Int {
        return R.layout.activity_noticeboard
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = this.context ?: return

        contentView?.let {view1 ->
            // Update the colours for the empty view
            emptyView = view1.findViewById(R.id.lyt_empty)
            emptyLabel = view1.findViewById(R.id.txt_empty)

            theme.applyColorToView("$themePrefix.background_color", emptyView)
            theme.applyToTextView(emptyLabel, "$themePrefix.empty_label_font", "$themePrefix.empty_label_color")

            val url = theme.getString("$themePrefix.url")

            // The manager is created only here, and onResume uses it, so this method has to run
            // before the first resume.
            noticeboardManager = NoticeboardManager(context, url)

            viewManager = LinearLayoutManager(context)
            viewAdapter = NoticeboardAdapter()
            recyclerView = view1.findViewById<RecyclerView>(R.id.rcv_noticeboard_items).apply {

                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = viewManager

                // specify an viewAdapter
                adapter = viewAdapter

            }

            val itemClickListener = object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // The bounds check ignores taps on a position past the end of the current
                    // list, for example after a refresh shortened it.
                    if (position < visibleItems.count()) {
                        showItemLink(visibleItems[position])
                    }
                }
            }

            // Open the link of items that get selected
            recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, itemClickListener))

            if (theme.getBoolean("modules.noticeboard.disable_tabs")) {
                view1.findViewById<TabLayout>(R.id.tabs_type_selector).visibility = View.GONE
            } else {
                view1.findViewById<TabLayout>(R.id.tabs_type_selector).addOnTabSelectedListener(object :
                        TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(p0: TabLayout.Tab?) {
                    }

                    override fun onTabUnselected(p0: TabLayout.Tab?) {
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        this@NoticeboardFragment.noticeboard?.let {
                            // Position 0 selects events and every other position selects news; if
                            // no board has loaded yet, the tap is ignored and showItemType stays
                            // as it was.
                            showItemType = if (tab?.position == 0) NoticeboardItemType.EVENT else NoticeboardItemType.NEWS
                            updateVisibleItems(it)
                        }
                    }
                })
            }

            theme.applyColorToView("$themePrefix.background_color", recyclerView)
            setTitle(Localiser.stringForIdentifier("EventsTitle"))
        }

    }

    override fun onResume() {
        super.onResume()

        // Load the noticeboard
        val firstLoad = (noticeboard == null)
        // loadNoticeboard's return value is stored at once, and its callback replaces it only when
        // it reports success with a board, so a failed load keeps the previous board on screen.
        noticeboard = noticeboardManager.loadNoticeboard { board, success, _ ->
            if (success && board != null) {
                this.noticeboard = board
                updateVisibleItems(board)
            }

        }

        // Only the first resume shows the returned board directly; later resumes wait for the
        // callback to refresh the list.
        if (firstLoad) {
            noticeboard?.let {
                updateVisibleItems(it)
            }
        }
    }

    private fun showItemLink(item: NoticeboardItem) {
        // Items without a URL do nothing when tapped, and a missing or finishing activity also
        // stops here.
        val link = item.url ?: return
        val activity = activity
        if (activity == null || activity.isFinishing) return

        // Open the link, or tell the user the content is missing
        if (!handleUrl(activity, false, link, null, null)) {
            showMissingContentAlert()
        }
    }

    private fun showMissingContentAlert() {
        val context = this.context ?: return
        val activity = activity
        if (activity != null && activity.isFinishing) return

        AlertDialog.Builder(context)
                .setTitle(theme.getString("$themePrefix.missing_content_title"))
                .setMessage(theme.getString("$themePrefix.missing_content_body"))
                .setNeutralButton(Localiser.stringForIdentifier("UpdateNow")) { _, _ ->
                    val mainActivity = this@NoticeboardFragment.activity as? MainActivity
                    // Because of the as? cast, the button does nothing unless the host activity is
                    // a MainActivity.
                    mainActivity?.startUpdate(false)
                }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .show()
    }

    private fun updateVisibleItems(noticeboard: Noticeboard) {
        // The list is rebuilt from the whole board each time, not from the previous visible list.
        this.visibleItems = sortedNoticeboardItems(noticeboard, showItemType)
        this.viewAdapter.updateItems(this.visibleItems)

        if (visibleItems.isEmpty()) {
            emptyView.visibility = View.VISIBLE

            // When the theme's empty_all flag is set, its empty_all text is shown; otherwise the
            // news or events message is chosen by the current tab.
            emptyLabel.text = if (theme.getBoolean("$themePrefix.empty_all"))
                theme.getString("$themePrefix.empty_all")
            else if (showItemType == NoticeboardItemType.NEWS)
                theme.getString("$themePrefix.empty_news")
                else
                    theme.getString("$themePrefix.empty_events")
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun sortedNoticeboardItems(noticeBoard: Noticeboard, type: NoticeboardItemType): List<NoticeboardItem> {
        val now = Date()
        val startOfDay = startOfDay(now)
        val endOfDay = endOfDay(now)
        // Example at 14:00: startOfDay is 00:00:00.000 and endOfDay is 23:59:59.999 today. A news
        // item starting at 18:00 today is kept, one starting tomorrow is dropped, and older news
        // stays. An event with no end is kept only if it starts today or later, so one from 09:00
        // today stays and yesterday's is dropped; an event with an end is kept while that end is
        // at or after midnight today.
        return noticeBoard.data
                .filter { it ->
                    val itemEnd = it.end
                    it.type == this.showItemType
                            && (if (it.type == NoticeboardItemType.NEWS)
                                (it.start < endOfDay)
                            else
                                (if (itemEnd == null) it.start >= startOfDay else itemEnd >= startOfDay))
                }
                .sortedWith( Comparator { item1, item2 ->
                    if (item1.type == NoticeboardItemType.NEWS) item2.start.compareTo(item1.start) else item1.start.compareTo(item2.start)
                } )
    }

    private fun startOfDay(date: Date): Date {
        // Calendar.getInstance uses the device's default time zone, so the day bounds follow local
        // midnight.
        val c = Calendar.getInstance()
        c.time = date
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.time
    }

    private fun endOfDay(date: Date): Date {
        val c = Calendar.getInstance()
        c.time = date
        // With the strict < in the news filter, a start at exactly this last millisecond of the
        // day is excluded.
        c.set(Calendar.HOUR_OF_DAY, 23)
        c.set(Calendar.MINUTE, 59)
        c.set(Calendar.SECOND, 59)
        c.set(Calendar.MILLISECOND, 999)
        return c.time
    }
}
