/*
 * Draws a row of square page indicators over a horizontal line. The indicator at currentPage is
 * filled with the stroke colour and the rest with fillColor. Sizes come from dp values converted
 * by the theme at construction. The view measures itself to fit exactly numberOfPages indicators
 * and ignores the parent's measure specs. Setting currentPage triggers a redraw, while the colour
 * setters update the paints used by the next draw.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class PageControlView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    var currentPage: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Both width() and onDraw read this count.
     */
    var numberOfPages = 4

    var indicatorSize: Float
    var spacingSize: Float

    var rectLineWidth: Float
    var dividerLineWidth: Float
    var cornerRadius: Float

    var strokeColor = ColorUtils.parseColor("#78A4AD")
        set(value) {
            field = value
            linePaint.color = value
            rectStrokePaint.color = value
            rectSelectedFillPaint.color = value
        }

    var fillColor = Color.WHITE
        set(value) {
            field = value
            rectFillPaint.color = value
        }

    private val linePaint = Paint()
    private val rectStrokePaint = Paint()
    private val rectFillPaint = Paint()
    private val rectSelectedFillPaint = Paint()

    private val theme = Theme.getInstance()

    init {
        indicatorSize = theme.dpToPixels(context, 14).toFloat()
        spacingSize = theme.dpToPixels(context, 12).toFloat()
        rectLineWidth = theme.dpToPixels(context, 2).toFloat()
        dividerLineWidth = theme.dpToPixels(context, 2).toFloat()
        cornerRadius = theme.dpToPixels(context, 2).toFloat()

        linePaint.style = Paint.Style.STROKE
        linePaint.color = strokeColor
        linePaint.strokeWidth = dividerLineWidth

        rectStrokePaint.style = Paint.Style.STROKE
        rectStrokePaint.color = strokeColor
        rectStrokePaint.strokeWidth = rectLineWidth

        rectFillPaint.style = Paint.Style.FILL
        rectFillPaint.color = fillColor

        rectSelectedFillPaint.style = Paint.Style.FILL
        rectSelectedFillPaint.color = strokeColor
    }

    override fun onDraw(canvas: Canvas) {
        // The line runs at the indicators' vertical centre, offset by half its stroke width,
        // across the full computed width.
        canvas.drawLine(0f, indicatorSize / 2 + dividerLineWidth / 2, width(), indicatorSize / 2 + dividerLineWidth / 2, linePaint)

        for(i in 0 until numberOfPages) {
            // Each indicator starts one indicator plus one gap further right, shifted by half the
            // stroke so the outline isn't clipped on the left. For example, with 14px size, 12px
            // spacing and 2px stroke, index 2 starts at 2 * 26 + 1 = 53px.
            val x = i * (indicatorSize + spacingSize) + rectLineWidth / 2
            val fillPaint = if (i == currentPage) rectSelectedFillPaint else rectFillPaint
            // Fill is drawn before the outline so the stroke stays visible on top of the selected
            // fill.
            canvas.drawRoundRect(x, rectLineWidth / 2, x + indicatorSize, rectLineWidth / 2 + indicatorSize, cornerRadius, cornerRadius, fillPaint)
            canvas.drawRoundRect(x, rectLineWidth / 2, x + indicatorSize, rectLineWidth / 2 + indicatorSize, cornerRadius, cornerRadius, rectStrokePaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is one indicator plus one stroke width so both halves of the outline fit.
        setMeasuredDimension(width().toInt(), (indicatorSize + rectLineWidth).toInt())
    }

    /**
     * Indicators plus the gaps between them plus one stroke width. If dpToPixels gave 14, 12 and
     * 2, four pages span 56 + 36 + 2 = 94px.
     */
    private fun width() = numberOfPages * indicatorSize + (numberOfPages - 1) * spacingSize + rectLineWidth
}
