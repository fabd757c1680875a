/*
 * Draws a flat light-grey bar from the left edge across the played fraction of the view's width,
 * and redraws it whenever that fraction changes.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AudioProgressView : View {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.LTGRAY
    }

    /**
     * Treated as a 0–1 fraction: width 200 and 0.25 fill the left 50 pixels. Setting it calls
     * invalidate so the view is drawn again.
     */
    var percentComplete: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Draw from left to point at percent complete
        canvas.drawRect(0f, 0f, width.toFloat() * percentComplete, height.toFloat(), fillPaint)
    }
}
