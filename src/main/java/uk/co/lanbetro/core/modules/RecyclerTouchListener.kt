/*
 * Watches touches on a RecyclerView, reports taps on a row to the callback and, when the theme
 * enables it or the constructor forces it, tints the touched row with the selected colour and
 * restores its normal background. Both paths always return false, so the list still receives every
 * event for scrolling.
 */
package uk.co.lanbetro.core.modules

import android.content.Context
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import uk.co.lanbetro.core.theme.Theme

class RecyclerTouchListener(context: Context, val listener: RecyclerItemClickListener, private val alwaysShowSelectEffect: Boolean = false) :
        RecyclerView.SimpleOnItemTouchListener() {

    private val gestureDetector: GestureDetector
    val handler = Handler()

    interface RecyclerItemClickListener {
        fun onClick(view: View, position: Int)
    }

    init {
        // Returning true from onSingleTapUp makes onTouchEvent report true on a tap's up event,
        // which is how a click is detected below.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        })
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val childView = rv.findChildViewUnder(e.x, e.y)

        // With the effect off, only taps are handled and no colour changes.
        if (!alwaysShowSelectEffect && !Theme.getInstance().getBoolean("general.ui_tablerow_enable_select_effect")) {
            if (childView != null && gestureDetector.onTouchEvent(e)) {
                listener.onClick(childView, rv.getChildAdapterPosition(childView))
            }

            return false
        }

        val action = e.actionMasked
        // Default outcome is to restore the normal background; the branches below keep it, switch
        // to the selected colour, or set null to leave the row untouched.
        var newColour: String? = "general.ui_tablerow_background_color"

        if (childView != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(childView, rv.getChildAdapterPosition(childView))
        } else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_OUTSIDE) {
            // Up and outside events keep the background colour
            if (action == MotionEvent.ACTION_MOVE) {
                // Only reset the colour when the touch nears the row's top or bottom edge
                if (childView == null || !(e.y < childView.y + childView.height * 0.02 || e.y > childView.y + childView.height * 0.98)) {
                    newColour = null
                }

            } else if (childView != null) {
                // On a down touch the row turns selected now and goes back to normal after 500 ms;
                // the weak reference keeps the delayed task from holding a recycled view.
                val weakView = WeakReference(childView)
                handler.postDelayed({
                    val view = weakView.get()

                    view?.let {
                        Theme.getInstance().applyColorToView("general.ui_tablerow_background_color", view)
                    }
                }, 500)

                newColour = "general.ui_tablerow_selected_color"
            } else {
                newColour = null
            }
        }

        newColour?.let {
            Theme.getInstance().applyColorToView(it, childView)
        }

        return false
    }
}
