/*
 * Lays out its children in a square whose side is half the width the parent offers.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.RelativeLayout

class SquareRelativeLayout2 @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Both specs take half the given width and keep the width's mode, so the height spec is
		// ignored; a width of 600 px gives a 300 by 300 layout.
		val width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.getMode(widthMeasureSpec))
		val height = width
		super.onMeasure(width, height)
	}

}
