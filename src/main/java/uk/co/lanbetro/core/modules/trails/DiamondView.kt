/*
 * Custom View that fills a diamond or pentagon in diamondColor, inset on every side by padding
 * given in dp. Each draw rebuilds the path from the current canvas size.
 */
package uk.co.lanbetro.core.modules.trails

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import uk.co.lanbetro.core.theme.Theme

class DiamondView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Given in dp and truncated to Int, then converted to pixels through Theme on every draw.
     */
    var padding: Float = 0f

    /**
     * Read at draw time, so a change appears on the next redraw.
     */
    var shape: DiamondViewShape = DiamondViewShape.DIAMOND

    /**
     * The setter replaces fillPaint so that the new colour is used.
     */
    var diamondColor: Int = Color.WHITE
        set(value) {
            field = value

            fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = diamondColor
            }
        }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val path = Path()
        
        val border = Theme.getInstance().dpToPixels(context, padding.toInt()).toFloat()

        // With a 100x80 canvas and a 10px border, width is 80 and height 60. The diamond's points
        // are (50,10), (90,40), (50,70) and (10,40).
        val width = canvas.width.toFloat() - (border * 2)
        val height = canvas.height.toFloat() - (border * 2)

        when (shape) {
            DiamondViewShape.DIAMOND -> {
                path.moveTo((width / 2.0f) + border, border )
                path.lineTo(width + border, (height / 2.0f) + border)
                path.lineTo((width / 2.0f) + border, height + border)
                path.lineTo(border, (height / 2.0f) + border)
                path.lineTo((width / 2.0f) + border, border)
            }

            DiamondViewShape.PENTAGON -> {
                path.moveTo((width / 2.0f) + border, border)
                // The apex is at the top centre, the sides meet at 40% of the height, and the base
                // runs from 20% to 80% of the width. The same example gives (50,10), (90,34),
                // (74,70), (26,70) and (10,34).
                path.lineTo(width + border, height * 0.4f + border)
                path.lineTo(width * 0.8f + border, height + border)
                path.lineTo(width * 0.2f + border, height + border)
                path.lineTo(border, height * 0.4f + border)
                path.lineTo((width / 2.0f) + border, border)
            }
        }

        canvas.drawPath(path, fillPaint)
    }

    private lateinit var fillPaint: Paint

    /**
     * Builds the initial white paint; diamondColor is already set here because its initializer
     * comes earlier.
     */
    init {

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = diamondColor
        }
    }
}
