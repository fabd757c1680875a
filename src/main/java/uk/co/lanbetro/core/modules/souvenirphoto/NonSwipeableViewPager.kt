/*
 * Lets horizontal swiping of a ViewPager be switched off. While swipingEnabled is false, both
 * touch hooks return false. The pager then neither takes touches from its children nor scrolls.
 */
package uk.co.lanbetro.core.modules.souvenirphoto

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be switched off through [swipingEnabled].
 */
class NonSwipeableViewPager : ViewPager {

    /**
     * Defaults to true, so the pager acts as a plain ViewPager until a caller clears the flag.
     * Each touch event reads the flag again, so changing it takes effect at once.
     */
    var swipingEnabled: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean =
        if (this.swipingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false

    override fun onTouchEvent(event: MotionEvent?): Boolean =
        if (this.swipingEnabled) {
            super.onTouchEvent(event)
        } else false
}
