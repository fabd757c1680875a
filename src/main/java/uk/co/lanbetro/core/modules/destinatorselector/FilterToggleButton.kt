/*
 * A button that shows an on/off filter state and restyles itself from theme keys whenever
 * toggleState is assigned. Both states draw the same rounded rectangle, filled with a background
 * colour and overlaid with a stroke outline, and differ only in their text, fill and stroke
 * colours.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

import uk.co.lanbetro.core.theme.Theme

internal class FilterToggleButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : AppCompatButton(context, attributeSet) {

    private val theme = Theme.getInstance()

    /**
     * The initial value does not run the setter, so no theme styling is applied until the first
     * assignment.
     */
    var toggleState: Boolean = true
        set(value) {
            field = value
            applyTheme()
        }

    private fun applyTheme() {
        isAllCaps = false

        theme.setFont("general.ui_toggle_filter_font", this)

        if (toggleState) {
            setTextColor(theme.getColor("general.ui_toggle_filter_selected_font_color"))
        } else {
            setTextColor(theme.getColor("general.ui_toggle_filter_unselected_font_color"))
        }

        // Corner radius and stroke width are theme integers in dp, converted to pixels. The eight
        // equal radii round all four corners alike.
        val radius = theme.dpToPixels(context, theme.getInt("general.ui_toggle_filter_corner_radius")).toFloat()
        val shape = RoundRectShape(
            floatArrayOf(
                radius, radius, radius, radius, radius, radius, radius, radius
            ), null, null
        )
        val drawable = ShapeDrawable(shape)
        val paint = Paint()
        if (toggleState) {
            paint.color = theme.getColor("general.ui_toggle_filter_selected_stroke_color")
            drawable.paint.color = theme.getColor("general.ui_toggle_filter_selected_background_color")
        } else {
            paint.color = theme.getColor("general.ui_toggle_filter_unselected_stroke_color")
            drawable.paint.color = theme.getColor("general.ui_toggle_filter_unselected_background_color")
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = theme.dpToPixels(context, theme.getInt("general.ui_toggle_filter_stroke_width")).toFloat()

        // The outline is a second shape layered above the fill, so the stroke is drawn over the
        // background rather than replacing it.
        val strokeDrawable = ShapeDrawable(shape)
        strokeDrawable.paint.set(paint)
        background = LayerDrawable(arrayOf(drawable, strokeDrawable))
    }
}
