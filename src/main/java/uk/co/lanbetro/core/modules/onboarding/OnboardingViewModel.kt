/*
 * Builds the ordered onboarding pages from the theme and steps through them one at a time.
 * Construction reads the list of page prefixes and turns each into a page from prefixed theme
 * keys. It drops permission pages whose permission isn't needed, then advances to the first page.
 * Callers read currentPage and call nextPage to move on. isFinished tells whether the current page
 * is the last. currentPage becomes null once past the end.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.bluetooth.BluetoothAdapter
import java.net.URL
import uk.co.lanbetro.core.theme.Theme

class OnboardingViewModel(
    private val needsLocationPermission: Boolean,
    private val needsStoragePermission: Boolean,
    private val needsNotificationsPermission: Boolean,
) {

    private val theme = Theme.getInstance()

    private lateinit var pages: List<OnboardingPage>

    var totalPagesCount = 0
    /**
     * Starts at -1 so the nextPage call made from init lands on index 0.
     */
    var currentPageIndex = -1

    var currentPage: OnboardingPage? = null
    var isProgressViewVisible = false

    init {
        setupPages()
    }

    private fun setupPages() {
        val themePages = theme.getList("modules.onboarding.screens", String::class.java)
            .mapNotNull { page(it) }
            .filter {
                // A page is kept unless it is a Location, Storage or Notifications page whose flag
                // is false; Info pages always stay.
                !(
                        (it.type == OnboardingPageType.Location && !needsLocationPermission) ||
                                (it.type == OnboardingPageType.Storage && !needsStoragePermission) ||
                                (it.type == OnboardingPageType.Notifications && !needsNotificationsPermission)
                        )
            }
        pages = themePages
        totalPagesCount = pages.size
        nextPage()
    }

    private fun page(prefix: String): OnboardingPage? {
        // Title, body and button are required; a prefix missing any of them yields null and
        // mapNotNull skips it.
        val title = themeString(prefix, "title") ?: return null
        val body = themeString(prefix, "body") ?: return null
        val button = themeString(prefix, "button") ?: return null
        val altBody = themeString(prefix, "body_alt")
        val iconName = themeString(prefix, "icon")
        val infoButton = themeString(prefix, "info_button")
        val infoNotes = themeString(prefix, "info_notes")
        val infoURLString = themeString(prefix, "info_url")
        // The URL constructor throws MalformedURLException on a badly formed value, which fails
        // the whole setup.
        val infoURL = infoURLString?.let { URL(it) }
        val showLogo = theme.getBoolean("modules.onboarding.${prefix}_show_logo")
        val optionText = themeString(prefix, "option_text")
        val optionDefault = theme.getBoolean("modules.onboarding.${prefix}_option_default")
        // Only these three prefixes map to permission types; any other, such as "bluetooth",
        // becomes Info.
        val type = when (prefix) {
            "location" -> OnboardingPageType.Location
            "storage" -> OnboardingPageType.Storage
            "notifications" -> OnboardingPageType.Notifications
            else -> OnboardingPageType.Info
        }
        return OnboardingPage(
            type = type,
            prefix = prefix,
            title = title,
            body = body,
            altBody = altBody,
            button = button,
            showLogo = showLogo,
            infoButton = infoButton,
            iconName = iconName,
            infoURL = infoURL,
            infoNotes = infoNotes,
            optionText = optionText,
            optionDefault = optionDefault
        )
    }

    private fun themeString(prefix: String, suffix: String): String? {
        // For prefix "location" and suffix "title" the key is modules.onboarding.location_title.
        val key = "modules.onboarding.${prefix}_$suffix"
        return if(theme.has(key)) {
            theme.getString(key)
        } else {
            null
        }
    }

    /**
     * With 3 pages this is true at index 2, since 3 >= 3; with no pages it is always true.
     */
    fun isFinished() = (currentPageIndex + 1) >= pages.size

    fun nextPage() {
        currentPageIndex++
        if (currentPageIndex >= pages.size) {
            currentPage = null
            return
        }
        val page = pages[currentPageIndex]
        // useAltBody is only ever set, never cleared, so once chosen the alternate body stays for
        // that page object.
        if (page.prefix == "bluetooth" && isBluetoothOff()) {
            page.useAltBody = true
        }
        // The progress view is hidden on the first page only.
        isProgressViewVisible = currentPageIndex > 0
        currentPage = page
    }

    // A missing adapter counts as Bluetooth being off
    private fun isBluetoothOff(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return adapter == null || adapter.state == BluetoothAdapter.STATE_OFF
    }
}
