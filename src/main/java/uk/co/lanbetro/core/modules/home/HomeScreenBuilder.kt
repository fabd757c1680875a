/*
 * Supplies home screen content in two ways. buildFromBundle asks LanbeTroBundleManager for link
 * screen bundles and returns the first. When none exist, it returns a new bundle named linkscreen0
 * with a null third argument. buildSample returns three fixed groups of three identical items, and
 * the first group is untitled.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.LinkScreenBundle

class HomeScreenBuilder {

    fun buildFromBundle(context: Context): LinkScreenBundle {
        // The order of this list decides which bundle is used; any beyond the first are ignored.
        val linkScreenBundles = LanbeTroBundleManager.getBundles(context, LinkScreenBundle.CONTAINER, LinkScreenBundle.TYPE, LinkScreenBundle::class.java)

        return if (linkScreenBundles.size > 0) {
            linkScreenBundles[0] as LinkScreenBundle
        } else
            LinkScreenBundle(context, "linkscreen0", null)
    }

    /**
     * Every call builds new arrays, and the three groups hold identical item data.
     */
    fun buildSample(): Array<HomeScreenGroup> {

        // Each item takes an image file name, a caption and a link string.
        val group1 = arrayOf(
            HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
            )

        val group2 = arrayOf(
            HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
        )

        val group3 = arrayOf(
            HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
            HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
        )

        val list = arrayOf(
            HomeScreenGroup(null, group1),
            HomeScreenGroup("Second group", group2),
            HomeScreenGroup("Third group", group3))

        return list
    }

}
