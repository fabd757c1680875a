/*
 * Pairs a label view with an action image view.
 */
package uk.co.lanbetro.core.modules.mapping

import android.widget.ImageView
import android.widget.TextView

class MapToolbarConfiguratorCell(
    val label: TextView,
    val actionImageView: ImageView,
) {

}
