/*
 * Tints menu icons in one colour, walking sub-menus recursively.
 */
package uk.co.lanbetro.core.utils

import android.graphics.PorterDuff
import android.view.Menu

class MenuTintUtils {
    companion object {

        /**
         * Tints the icon of every item, including the items of sub-menus.
         */
        @JvmStatic
        fun tintAllIcons(menu: Menu, color: Int) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.icon?.let {
                    // mutate() gives this item its own drawable state, so the colour filter does
                    // not spread to other uses of the same icon.
                    val icon = it.mutate()
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    item.icon = icon
                }
                // A sub-menu is tinted by the same call, at any depth.
                item.subMenu?.let { tintAllIcons(it, color) }
            }
        }
    }
}
