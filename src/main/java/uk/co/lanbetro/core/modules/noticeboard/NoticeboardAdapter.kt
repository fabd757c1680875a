/*
 * Binds NoticeboardItem entries to inflated noticeboard_card views in a RecyclerView. updateItems
 * replaces the whole backing list and refreshes every row. onCreateViewHolder applies themed fonts
 * and colours once per holder. onBindViewHolder fills the image, title, summary and date line,
 * hiding the image or summary when absent. Dates print as an ordinal day plus month, with the year
 * only on the last date.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class NoticeboardAdapter
    : RecyclerView.Adapter<NoticeboardAdapter.ViewHolder>() {

    val items = mutableListOf<NoticeboardItem>()

    // Locale.UK keeps month abbreviations in English whatever the device language.
    private val fullDateFormatter = SimpleDateFormat("MMM yyyy", Locale.UK)
    private val shortDateFormatter = SimpleDateFormat("MMM", Locale.UK)

    fun updateItems(items: List<NoticeboardItem>) {
        this.items.clear()
        this.items.addAll(items)
        // No diffing is done, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LayoutInflater.from(parent.context).inflate(R.layout.noticeboard_card, parent, false).let {
        ViewHolder(it).apply {
            Theme.getInstance().let { t ->
                t.applyToTextView(title, "modules.noticeboard.item_title_font", "modules.noticeboard.item_title_color")
                t.applyToTextView(dates, "modules.noticeboard.item_dates_font", "modules.noticeboard.item_dates_color")
                t.applyToTextView(summary, "modules.noticeboard.item_summary_font", "modules.noticeboard.item_summary_color")
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(vh: ViewHolder, i: Int) {
        val item = items[i]

        if (item.image != null) {
            // If starting the image load throws, the banner is hidden rather than left showing a
            // stale picture.
            try {
                Picasso.with(vh.image.context).load(item.image).into(vh.image)
                vh.image.visibility = View.VISIBLE
            } catch (e: Exception) {
                vh.image.visibility = View.GONE
            }
        } else {
            vh.image.visibility = View.GONE
        }

        vh.title.text = item.title

        // Visibility is set in both branches because recycled holders keep the state of the
        // previous item.
        if (item.summary != null) {
            vh.summary.text = item.summary
            vh.summary.visibility = View.VISIBLE
        } else {
            vh.summary.visibility = View.GONE
        }

        vh.dates.text = formatItemDates(item)
    }

    private fun formatItemDates(item: NoticeboardItem): String {
        // A range from the 3rd of March to the 21st of April prints as "3rd Mar to 21st Apr"
        // followed by the end year; the start omits its year.
        if (item.end != null) {
            return "${formatDate(item.start, shortDateFormatter)} to ${formatDate(item.end, fullDateFormatter)}"
        }
        return formatDate(item.start, fullDateFormatter)
    }

    private fun formatDate(date: Date, dateFormatter: SimpleDateFormat): String {
        // The day of month is read in the device's default time zone.
        val cal = Calendar.getInstance()
        cal.time = date
        return "${ordinalOf(cal.get(Calendar.DATE))} ${dateFormatter.format(date)}"
    }

    // Examples: 1→1st, 11→11th (k is 11), 21→21st, 12→12th, 22→22nd, 13→13th, 23→23rd.
    private fun ordinalOf(i: Int): String {
        val j = i % 10
        val k = i % 100
        return if (j == 1 && k != 11) {
            "${i}st"
        } else if (j == 2 && k != 12) {
            "${i}nd"
        } else if (j == 3 && k != 13) {
            "${i}rd"
        } else "${i}th"
    }

    // Looks up the card's views once per holder; each cast fails if the layout lacks one of these
    // IDs.
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        val image = view.findViewById(R.id.img_banner) as ImageView
        val title = view.findViewById(R.id.txt_item_title) as TextView
        val dates = view.findViewById(R.id.txt_item_dates) as TextView
        val summary = view.findViewById(R.id.txt_item_summary) as TextView
    }
}
