/*
 * Reads tab definitions from the theme JSON, decides which are visible, and builds the fragment
 * for each tab's module. Parsing happens once, in init, so tabs reflect the theme at construction
 * time, while visibility is worked out again on every visibleTabs call because it depends on how
 * many trail bundles exist. fragmentForTab dispatches on the module string to a builder that
 * copies chosen config values into the fragment's argument Bundle, and returns null for unknown
 * modules or incomplete config. shouldAlwaysRecreate is a separate flag that callers pass on when
 * showing the fragment.
 */
package uk.co.lanbetro.core.modules.tabbar

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.soundimage.SoundImageAudioPlayerFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.webpage.WebPageFragment
import uk.co.lanbetro.core.theme.Theme

class TabBarModel (context: Context) {
    private val context: Context = context.applicationContext
    /**
     * Empty until update runs in init.
     */
    private var tabs: List<TabBarTab> = listOf()

    init {
        update()
    }

    private fun update() {
        val appJson = Theme.getInstance()

        // Kotson's reified fromJson parses the theme JSON string into AppJsonTabs; a missing
        // "tabs" key leaves null, which becomes an empty list below.
        val appJsonTabs = Gson().fromJson<AppJsonTabs>(appJson.themeJson())
        tabs = appJsonTabs.tabs ?: listOf()
    }

    fun visibleTabs(): List<TabBarTab> {
        // Filtering keeps the order the tabs have in the theme JSON.
        return tabs.filter { isTabVisible(it) }
    }

    // Returns the fragment that should be shown for a particular tab
    fun fragmentForTab(tab: TabBarTab): Fragment? {
        // Matching is exact and case-sensitive, so a module of "Map" falls to null.
        return when (tab.module) {
            "trails" -> trailsFragment()

            "sound_image_audio_player" -> soundImageAudioPlayerFragment(tab.config)

            "trail_info" -> singleTrailInfoFragment()

            "map" -> mapFragment(tab.config)

            "selfie" -> selfieFragment(tab.config)

            "tagslist" -> tagsListFragment()

            "iap_trails" -> inAppPurchaseTrailsFragment()

            "page" -> pageFragment(tab.config)

            "friends" -> friendsFragment()

            "web" -> webViewFragment(tab.config)

            "settings" -> settingsFragment()

            else -> null
        }
    }

    /**
     * Only the "selfie" module returns true.
     */
    fun shouldAlwaysRecreate(tab: TabBarTab): Boolean {
        // For some tabs the fragment should always be recreated
        return tab.module == "selfie"
    }

    // =============================================================================================
    // region Fragment Builders
    // =============================================================================================

    private fun trailsFragment(): Fragment {
        return TrailCardsFragment()
    }

    /**
     * Arguments are always attached, even when empty; only "name" is copied.
     */
    private fun soundImageAudioPlayerFragment(config: Map<String, String>?): Fragment {
        val soundImageFragment = SoundImageAudioPlayerFragment()

        val args = Bundle()

        if (config?.get("name") != null) {
            args.putString("SOUND_IMAGE_NAME", config["name"])
        }

        soundImageFragment.arguments = args

        return soundImageFragment
    }

    private fun singleTrailInfoFragment(): Fragment {
        // Trail bundles are fetched again on each call.
        val trails = LanbeTroBundleManager.getBundles(
            context,
            "Trails", null, TrailBundle::class.java
        ).toList()

        // Both branches read trails[0], so at least one trail bundle must exist; a tab with showif
        // "single_trail" is only visible when exactly one does.
        if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
            val trailInfoFragment = TrailInfoFragment()
            val args = Bundle()
            args.putString(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trails[0].bundleId)
            trailInfoFragment.arguments = args

            return trailInfoFragment
        } else {
            val fragment = OnlineMapFragment()

            // Show all pins for this bundle
            val args = Bundle()
            args.putString("ROUTE_BUNDLE_ID_EXTRA", trails[0].bundleId)
            fragment.arguments = args

            return fragment
        }
    }

    private fun mapFragment(config: Map<String, String>?): Fragment {
        val fragment = OnlineMapFragment()

        val args = Bundle()
        // Only the exact string "true" sets the flag; "TRUE" or "yes" do not.
        if (config != null && config["trails"] == "true") {
            args.putBoolean("ONLY_SHOW_ROUTE_START_PINS_EXTRA", true)
        }

        if (config?.get("title") != null) {
            // The !! relies on the null check just above on the same key.
            args.putString("TITLE_EXTRA", Localiser.translate(config["title"]!!))
        }

        if (config?.get("placeTags") != null) {
            val arrayList = ArrayList<String>()
            // Splits on commas without trimming, so "a, b" gives "a" and " b".
            arrayList.addAll(config["placeTags"]!!.split(","))
            args.putStringArrayList("LIMIT_TO_TAG_EXTRA", arrayList)
        }

        if (config?.get("type") != null) {
            args.putString("MAP_TYPE_EXTRA", config["type"])
        }

        fragment.arguments = args

        return fragment
    }

    private fun selfieFragment(config: Map<String, String>?): Fragment {
        val fragment = SouvenirTakePhotoFragment()

        // Arguments are attached only when "page" is present; otherwise the fragment's arguments
        // are left untouched.
        if (config?.get("page") != null) {
            val args = Bundle()
            args.putString("FRAME", config["page"])
            fragment.arguments = args
        }

        return fragment
    }

    private fun tagsListFragment(): Fragment {
        return TagsListFragment()
    }

    private fun inAppPurchaseTrailsFragment(): Fragment {
        val fragment = TrailCardsFragment()

        val args = Bundle()
        // Same fragment class as the "trails" tab; this flag is the only difference.
        args.putBoolean("ARG_PURCHASABLE_TRAILS", true)

        fragment.arguments = args

        return fragment
    }

    private fun pageFragment(config: Map<String, String>?): Fragment? {
        // Without an "id" the tab gets no fragment.
        if (config?.get("id") != null) {
            val fragment = RichContentFragment()

            val args = Bundle()

            args.putString(
                "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID",
                config["id"]
            )

            // Each flag is true only when the value is exactly "true"; a missing key counts as
            // "false".
            args.putBoolean(
                "uk.co.lanbetro.core.activities.PageActivity.EXTRA_UPDATE_BUTTON",
                (config["update"] ?: "false") == "true"
            )

            args.putBoolean(
                "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SETTINGS_BUTTON",
                (config["settings"] ?: "false") == "true"
            )

            args.putBoolean(
                "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SHOW_TRAILS_BUTTON",
                (config["trails_map_button"] ?: "false") == "true"
            )

            fragment.arguments = args

            return fragment
        }

        return null
    }

    private fun webViewFragment(config: Map<String, String>?): Fragment? {
        // Both url and title are required; if either is missing, no fragment is built.
        if (config == null || config["url"] == null || config["title"] == null) {
            return null
        }

        val args = Bundle()
        args.putString("ARG_URL", config["url"])
        args.putString("ARG_TITLE", config["title"])

        val webPageFragment = WebPageFragment()
        webPageFragment.arguments = args

        return webPageFragment
    }

    private fun settingsFragment(): Fragment {
        return SettingsFragment()
    }

    private fun friendsFragment(): Fragment {
        return NatureFriendsFragment()
    }

    // endregion

    // =============================================================================================
    // region Helper Functions
    // =============================================================================================

    private fun isTabVisible(tab: TabBarTab): Boolean {
        // Every showif entry must pass, so conditions combine with AND, and a null or empty list
        // shows the tab. For example, with ["multiple_trails"], 3 trails show the tab and 1 hides
        // it; 0 trails also show it, since only a count of exactly 1 hides it.
        if (tab.showif != null) {
            for (i in tab.showif) {
                if (i == "multiple_trails") {
                    // Only show trails tab if we have multiple trails
                    val trails = LanbeTroBundleManager.getBundles(
                        context,
                        "Trails", null, TrailBundle::class.java
                    ).toList()

                    if (trails.size == 1) {
                        return false
                    }
                } else if (i == "single_trail") {
                    // Only show single trail info tab if we have a single trail
                    val trails = LanbeTroBundleManager.getBundles(
                        context,
                        "Trails", null, TrailBundle::class.java
                    ).toList()

                    // Zero trails, or two or more, hide the tab.
                    if (trails.size != 1) {
                        return false
                    }
                } else {
                    // Any unrecognised condition string hides the tab.
                    return false
                }
            }
        }

        return true
    }

    // endregion
}
