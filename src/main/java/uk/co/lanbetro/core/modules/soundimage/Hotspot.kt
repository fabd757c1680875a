/*
 * Holds one touch region of a sound image: bounds, shape type, sound and interval, plus the
 * recognised type strings.
 */
package uk.co.lanbetro.core.modules.soundimage

data class Hotspot(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val r: Double?,
    val type: String,
    val sound: String,
    val minInterval: Float
) {
    companion object {
        const val RECT_TYPE: String = "rect"
        const val SECTOR_TYPE: String = "sector"
        const val OVAL_TYPE: String = "oval"
    }
}
