/*
 * Base RecyclerView adapter whose rows are the trail list followed by premium content bundles.
 * Subclasses bind the rows, and updateTrails swaps in both lists.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.model.PremiumContentBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

abstract class BaseTrailsAdapter<T : RecyclerView.ViewHolder?>(var trails: List<TrailBundle>) :
    RecyclerView.Adapter<T>() {

    val theme: Theme = Theme.getInstance()
    var bundles: List<PremiumContentBundle> = emptyList()
    override fun getItemCount(): Int {
        // Trails and bundles share one row range, so 3 trails and 2 bundles give 5 rows.
        return trails.size + bundles.size
    }

    /**
     * The bundles argument defaults to empty, so a call passing only trails drops any bundles
     * shown before.
     */
    fun updateTrails(trails: List<TrailBundle>, bundles: List<PremiumContentBundle> = emptyList()) {
        this.trails = trails
        this.bundles = bundles

        notifyDataSetChanged()
    }
}
