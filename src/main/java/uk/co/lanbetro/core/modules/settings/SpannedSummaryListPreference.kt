package uk.co.lanbetro.core.modules.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

/**
 * A list preference whose summary is the chosen entry itself, so an entry keeps its spans (a
 * formatted summary would turn it into plain text). Localiser translates its entries and title.
 */
class SpannedSummaryListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {

    override fun getSummary(): CharSequence? = entry ?: super.getSummary()
}
