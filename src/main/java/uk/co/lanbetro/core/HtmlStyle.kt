package uk.co.lanbetro.core

import android.graphics.Color

/**
 * Builds a CSS block from selectors and their properties, in the order they are added.
 */
class HtmlStyle {

    private val selectors = ArrayList<Style>()

    fun addSelector(style: Style) {
        selectors.add(style)
    }

    /**
     * With styleTags the CSS comes wrapped in a <style> element.
     */
    fun generate(styleTags: Boolean): String {
        val css = selectors.joinToString("\n") { it.css() }
        return if (styleTags) "<style type='text/css'>\n$css\n</style>" else css
    }

    /**
     * Rules for one selector. Setters return the style so calls can be chained; a null font
     * family adds nothing.
     */
    class Style(private val selector: String) {

        private val properties = LinkedHashMap<String, String>()

        fun setFontSize(px: Int): Style {
            properties["font-size"] = "${px}px"
            return this
        }

        fun setTextColor(color: Int): Style {
            properties["color"] = cssColor(color)
            return this
        }

        fun setBackgroundColor(color: Int): Style {
            properties["background-color"] = cssColor(color)
            return this
        }

        fun setFontFamily(fontFamily: String?): Style {
            fontFamily?.let { properties["font-family"] = it }
            return this
        }

        internal fun css(): String {
            return "$selector { " + properties.entries.joinToString(" ") { "${it.key}: ${it.value};" } + " }"
        }

        private fun cssColor(color: Int): String {
            return "rgba(%d, %d, %d, %.3f)".format(
                java.util.Locale.US,
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f
            )
        }
    }
}
