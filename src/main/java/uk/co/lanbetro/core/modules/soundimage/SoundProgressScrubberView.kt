package uk.co.lanbetro.core.modules.soundimage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import uk.co.lanbetro.core.theme.Theme

/**
 * A progress bar the user can drag. The elapsed part is drawn in the primary button colour over
 * a grey track, with a round thumb at the current position. Touching or dragging moves the thumb;
 * on release the new position, a fraction from 0 to 1, goes to the listener.
 */
class SoundProgressScrubberView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var listener: OnSoundProgressScrubber? = null
    private var progress = 0f

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Theme.getInstance().getColor("general.ui_button_primary_normal_color")
    }

    fun setListener(listener: OnSoundProgressScrubber) {
        this.listener = listener
    }

    /**
     * A fraction from 0 to 1; values outside are clamped.
     */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The thumb's radius is half the height, and the track runs between the thumb's extreme
        // centres, so the thumb never leaves the view.
        val radius = height / 2f
        val trackTop = height * 3 / 8f
        val trackBottom = height * 5 / 8f
        val x = radius + (width - 2 * radius) * progress
        canvas.drawRect(radius, trackTop, width - radius, trackBottom, trackPaint)
        canvas.drawRect(radius, trackTop, x, trackBottom, progressPaint)
        canvas.drawCircle(x, radius, radius, progressPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val radius = height / 2f
                setProgress((event.x - radius) / (width - 2 * radius))
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    listener?.scrubPositionUpdate(progress)
                }
            }
        }
        return true
    }
}
