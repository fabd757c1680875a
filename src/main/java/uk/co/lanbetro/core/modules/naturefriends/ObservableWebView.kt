/*
 * A WebView that passes every scroll-offset change to an optional listener after the default
 * handling has run. Its constructors mirror WebView's, so it can be built in code or inflated from
 * a layout.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView : WebView {
    var onScrollChangeCallback: OnWebScrollChangeListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the
        // previous ones.
        if (onScrollChangeCallback != null) onScrollChangeCallback!!.onScrollChanged(l, t, oldl, oldt)
    }

    interface OnWebScrollChangeListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
