/*
 * Host callbacks; the shown controller only hands this on to RichContentWebViewClient.
 */
package uk.co.lanbetro.core.modules.richcontent

interface RichContentControllerListener {
    fun loadPageBundleId(bundleId: String)
    fun resourceUnavailable(type: String)
    fun updateForWebContent(logAnalytics: Boolean)
    fun isResourceAvailable(url: String): Boolean
}
