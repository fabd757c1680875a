/*
 * One list row's display values, with data holding the waypoint or place that a tap reports.
 */
package uk.co.lanbetro.core.modules.mapping

import android.graphics.Bitmap

class MapListRowData(
    val type: MapListRowType,
    val title: String,
    val image: Bitmap?,
    val description: String?,
    val heroLabel: String?,
    val data: Any?
)
