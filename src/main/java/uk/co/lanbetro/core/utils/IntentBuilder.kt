/*
 * Turns links into navigation: http(s) links open in a FinestWebView, and links with the "wt"
 * scheme start activities, show fragments inside MainActivity, or run trail and logging actions.
 * handleUrl is the entry point: it parses the string with java.net.URI, deals with the reset host
 * and the two dialog-driven trail actions itself, then asks buildIntentFromUrl for an intent when
 * the URL has a path or the host is driving, and otherwise falls back to showModule. showModule
 * picks a fragment from fragmentForModule, an activity from activityForModule, or a restart of
 * MainActivity carrying the URL in a ROUTE_URL extra. Many branches read flags from the Theme
 * singleton, and bundle ids get a host-named prefix through expandBundleId.
 */
package uk.co.lanbetro.core.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.thefinestartist.finestwebview.FinestWebView

import java.net.URI

import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.logging.LogConfigurator
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsActivity
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.quiz.QuizActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.DrivingDirections
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.search.SearchActivity
import uk.co.lanbetro.core.modules.search.SearchFragment
import uk.co.lanbetro.core.modules.settings.SettingsActivity
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.terms.TermsActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment
import uk.co.lanbetro.core.theme.Theme

@Suppress("DEPRECATION")
fun fixUpNotificationUrl(urlString: String): String {
    var output = urlString
    for ((key, value) in mapOf(
            "wt://place/place" to "wt://place/place-",
            "wt://page/page" to "wt://page/page-",
            "wt://trail/trail" to "wt://trail/trail-",
    )) {
        if (output.startsWith(key) && output.startsWith(value).not()) {
            output = value + output.drop(key.length)
            break
        }
    }
    return output
}

/**
 * Prefixes an id with "prefix-" unless it is empty or already starts with the prefix: ("quiz",
 * "5") gives "quiz-5" and ("quiz", "quiz-5") stays "quiz-5". The check is startsWith on the bare
 * prefix, so an id such as "quizzes" is also returned as given.
 */
private fun expandBundleId(prefix: String, id: String): String {
    return if (id.isNotEmpty() && id.startsWith(prefix).not()) {
        "$prefix-$id"
    } else {
        id
    }
}

/**
 * Maps a wt URL to an Intent by its host. It returns null for other schemes, unknown hosts,
 * missing bundles, and hosts that only perform an action. For trail, page and place it first loads
 * the bundle and returns null when the load gives null, so callers get no intent for content that
 * cannot be found. relatedBundleId is used only by the place, driving and fade branches.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun buildIntentFromUrl(context: Context, url: URI, relatedBundleId: String?): Intent? {
    when (url.scheme) {
        "wt" -> {
            val resource: String =
                    if (url.path.isNullOrEmpty() || url.path.length <= 1) "" else url.path.substring(
                            1
                    )
            println("Using $resource")
            // Every matched branch returns; a host that matches nothing falls through to the
            // "Unexpected host" print and the final null.
            when (url.host) {
                "trails" -> {
                    return intentForTrails(context, url)
                }
                "events" -> {
                    return Intent(context, NoticeboardActivity::class.java)
                }
                "places" -> {
                    return intentForPlaces(context, url)
                }
                "search" -> {
                    return Intent(context, SearchActivity::class.java)
                }
                "quiz" -> {
                    // e.g. resource "7" becomes "quiz-7", while "quiz-7" stays as it is.
                    val quizId = expandBundleId("quiz", resource)
                    val intent = Intent(context, QuizActivity::class.java)
                    intent.putExtra("ARG_QUIZ_BUNDLE_ID", quizId)
                    return intent
                }
                "trail" -> {
                    val trailId = expandBundleId("trail", resource)
                    // The loaded bundle is thrown away; the call only serves as an existence
                    // check, and a null result stops the intent from being built.
                    LanbeTroBundleManager.getBundle(
                            context, trailId, "Trails", null, TrailBundle::class.java
                    ) ?: return null
                    val intent: Intent
                    when {
                        // The theme flag picks the info screen or the map, and the two activities
                        // read the same trail id under different extra keys.
                        Theme.getInstance().getBoolean("modules.trails.show_info_screen") -> {
                            intent = Intent(context, TrailInfoActivity::class.java)
                            intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trailId)
                        }
                        else -> {
                            intent = Intent(context, OnlineMapActivity::class.java)
                            intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailId)
                        }
                    }
                    // With start_on_view set, the trail is marked as started while the intent is
                    // being built. This happens before anything is launched, even when the caller
                    // ends up not starting the activity.
                    if (Theme.getInstance().getBoolean("modules.trails.start_on_view")) {
                        val trailCompletionManager = TrailCompletionManager(context)
                        trailCompletionManager.startTrail(trailId)
                    }
                    return intent
                }
                "page" -> {
                    // Page and place both look up the "PageBundles" collection, passing "page" or
                    // "place" as the fourth argument, and both send the id under the PageActivity
                    // EXTRA_PAGE_ID key.
                    val pageId = expandBundleId("page", resource)
                    LanbeTroBundleManager.getBundle(
                            context,
                            pageId,
                            "PageBundles",
                            "page",
                            PageBundle::class.java
                    ) ?: return null
                    val intent = Intent(context, RichContentActivity::class.java)
                    intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId)
                    // Each reuse flag is true only when the whole query equals that word exactly.
                    // A query with any other text or extra parameters sets both flags to false.
                    intent.putExtra(
                            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT",
                            url.query == "reuseview"
                    )
                    intent.putExtra(
                            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_FORCE_REUSE_FRAGMENT",
                            url.query == "forcereuseview"
                    )
                    return intent
                }
                "place" -> {
                    // Despite its name, pageId holds the place id here, prefixed with "place-".
                    val pageId = expandBundleId("place", resource)
                    LanbeTroBundleManager.getBundle(
                            context,
                            pageId,
                            "PageBundles",
                            "place",
                            PageBundle::class.java
                    ) ?: return null
                    val intent = Intent(context, PlaceActivity::class.java)
                    intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId)
                    intent.putExtra(
                            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT",
                            url.query == "reuseview"
                    )
                    intent.putExtra(
                            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_FORCE_REUSE_FRAGMENT",
                            url.query == "forcereuseview"
                    )
                    // Only place intents carry the related id, and they store it as
                    // EXTRA_TRAIL_ID.
                    if (relatedBundleId != null) {
                        intent.putExtra("EXTRA_TRAIL_ID", relatedBundleId)
                    }
                    return intent
                }
                "action-trail-reset" -> {
                    // Action hosts run their effect at once and return null, so no activity opens.
                    // The raw resource is used as the trail id without expandBundleId.
                    val trailCompletionManager = TrailCompletionManager(context)
                    trailCompletionManager.resetTrail(resource)
                    return null
                }
                "action-unlock-trail" -> {
                    val trailCompletionManager = TrailCompletionManager(context)
                    trailCompletionManager.forceCompleteTrail(resource)
                    return null
                }
                "friends" -> {
                    return Intent(context, NatureFriendsActivity::class.java)
                }
                "terms" -> {
                    return Intent(context, TermsActivity::class.java)
                }
                "favourites" -> {
                    return intentForFavourites(context)
                }
                "survey" -> {
                    val surveyId = expandBundleId("survey", resource)
                    val intent = Intent(context, SurveyActivity::class.java)
                    intent.putExtra("SURVEY_ID", surveyId)
                    // The URL is parsed again as an android Uri to read a single query parameter.
                    // The collection value is passed on as one string without being split.
                    val relatedItemIds = Uri.parse(url.toString()).getQueryParameter("collection")
                    if (relatedItemIds != null) {
                        intent.putExtra("RELATED_ITEMS", relatedItemIds)
                    }
                    return intent
                }
                "feedback" -> {
                    return Intent(context, ExpertIntroActivity::class.java)
                }
                "badges" -> {
                    return Intent(context, BadgeGroupsActivity::class.java)
                }
                "souvenir" -> {
                    // With updater API version "2", a frame name that is not already a page- or
                    // place- id gets the "souvenir-" prefix; otherwise the resource is used
                    // unchanged. The same name is sent both as FRAME and as a one-element
                    // IMAGE_NAMES array.
                    val frameName = if (Theme.getInstance().getString("modules.updater.api_version") == "2" &&
                            !resource.startsWith("page-") && !resource.startsWith("place-")
                    ) {
                        expandBundleId("souvenir", resource)
                    } else {
                        resource
                    }
                    val intent = Intent(context, SouvenirActivity::class.java)
                    intent.putExtra("FRAME", frameName)
                    intent.putExtra("IMAGE_NAMES", arrayOf(frameName))
                    return intent
                }
                "reward" -> {
                    val intent = Intent(context, RewardDescriptionActivity::class.java)
                    // The reward bundle id comes from the theme, not the URL; the path supplies
                    // only the reward id.
                    intent.putExtra(
                            RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID,
                            Theme.getInstance().getString("modules.rewards.bundle")
                    )
                    intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, resource)
                    return intent
                }
                "wpcategory" -> {
                    // The taxonomy is the raw path resource, with no prefix added.
                    val intent = Intent(context, WordPressCategoryActivity::class.java)
                    intent.putExtra("TAXONOMY", resource)
                    return intent
                }
                "driving" -> {
                    // Directions are opened through openInGoogleMaps only when createFromUrl gives
                    // a result, and null is returned either way.
                    val directions = DrivingDirections.createFromUrl(context, url, relatedBundleId)
                    directions?.openInGoogleMaps(context)
                    return null
                }
                "action-share-log" -> {
                    return null
                }
                "action-logging-on" -> {
                    LogConfigurator.setFileEnabled(context, true)
                    return null
                }
                "action-logging-off" -> {
                    LogConfigurator.setFileEnabled(context, false)
                    return null
                }
                "fade" -> {
                    // A path such as "/a/x/b/y" splits into "", "a", "x", "b", "y": five parts, so
                    // parts[2] and parts[4] are the second and fourth segments. A path of any
                    // other shape returns null.
                    val parts = url.path.split("/")
                    if (parts.count() == 5) {
                        val imagePath1 = parts[2]
                        val imagePath2 = parts[4]
                        val intent = Intent(context, StaticImageFaderActivity::class.java)
                        intent.putExtra("BUNDLE_ID", relatedBundleId)
                        intent.putExtra("IMAGE1_PATH", imagePath1)
                        intent.putExtra("IMAGE2_PATH", imagePath2)
                        return intent
                    }
                    return null
                }
            }
            println("Unexpected host")
        }
        else -> {
            return null
        }
    }
    return null
}

/**
 * Picks the cards or list activity from a theme flag. Only a path of exactly "tag/<tag>" adds the
 * tag, the optional title, and the purchasable flag when premium is the string "true". Empty
 * segments are filtered out, so "/tag/walks/" still counts as two parts, while "/tag" or deeper
 * paths add no extras.
 */
fun intentForTrails(context: Context, url: URI): Intent {
    val intent = if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
        Intent(context, TrailCardsActivity::class.java)
    } else {
        Intent(context, TrailsListActivity::class.java)
    }
    // e.g. trails/tag/<tag>?premium=true&title=<title>
    val pathParts = url.path.split("/").filter { it.isNotEmpty() }
    if (pathParts.firstOrNull() == "tag" && pathParts.count() == 2) {
        val output = Uri.parse(url.toString())
        output.getQueryParameter("title")?.let {
            intent.putExtra("ARG_TITLE", it)
        }
        if (output.getQueryParameter("premium") == "true") {
            intent.putExtra("ARG_PURCHASABLE_TRAILS", true)
        }
        intent.putExtra("ARG_TRAIL_TAG", pathParts[1])
    }
    return intent
}

/**
 * Same path rule as intentForTrails. A matching tag is passed as a one-item string list under
 * EXTRA_BADGES.
 */
fun intentForPlaces(context: Context, url: URI): Intent {
    val intent = Intent(context, PlacesListActivity::class.java)
    // e.g. places/tag/<tag>
    val pathParts = url.path.split("/").filter { it.isNotEmpty() }
    if (pathParts.firstOrNull() == "tag" && pathParts.count() == 2) {
        intent.putStringArrayListExtra(
                "EXTRA_BADGES",
                arrayListOf(pathParts[1])
        )
    }
    return intent
}

/**
 * Favourites reuse the WordPress category screen, switched by SHOW_FAVOURITES and given a
 * localised title and empty-state text.
 */
fun intentForFavourites(context: Context): Intent {
    val intent = Intent(context, WordPressCategoryActivity::class.java)
    intent.putExtra("SHOW_FAVOURITES", true)
    intent.putExtra(
            "TITLE",
            Localiser.stringForIdentifier("FavouritesTitle")
    )
    intent.putExtra("EMPTY_TEXT", Localiser.stringForIdentifier("FavouritesEmpty"))
    return intent
}

fun urlHasPath(uri: URI): Boolean = !(uri.path.isNullOrEmpty() || uri.path == "/")

/**
 * Returns true when something was opened or handed to the listener, and false otherwise. False
 * also covers the reset host, both dialog actions, and text that URI.create rejects with
 * IllegalArgumentException. Any string starting with "http", https included, goes to the web view
 * without parsing. The webView argument is not read here.
 */
fun handleUrl(activity: Activity, preferSpecificActivity: Boolean, urlString: String, urlOpenIntentHandler: UrlHandlerListener?, fromBundleId: String?, webView: WebView? = null): Boolean {
    if (urlString.startsWith("http")) {
        FinestWebView.Builder(activity).show(urlString)
        return true
    }
    val url = try {
        URI.create(urlString)
    } catch (exc: IllegalArgumentException) {
        return false
    }
    when (url.scheme) {
        "wt" -> {
            when (url.host) {
                "reset" -> {
                    // Clearing the task restarts the app at MainActivity, yet the call still
                    // reports false.
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                    return false
                }
                else -> {
                    // These prefix checks run before buildIntentFromUrl, whose matching branches
                    // would act without asking. Reset asks for confirmation and runs on the
                    // negative button; the trail id is the path with its slashes trimmed.
                    if (urlString.startsWith("wt://action-trail-reset/")) {
                        AlertDialog.Builder(activity)
                                .setMessage("Are you sure you want to reset this adventure?")
                                .setTitle("Reset Adventure")
                                .setNegativeButton("Yes, reset", { dialog, which ->
                                    val trailCompletionManager = TrailCompletionManager(activity)
                                    trailCompletionManager.resetTrail(url.path.trim('/'))
                                })
                                .setNeutralButton("Cancel", null)
                                .show()
                        return false
                    }
                    if (urlString.startsWith("wt://action-unlock-trail/")) {
                        // A numeric password field, so typed digits are masked.
                        val input = EditText(activity).apply {
                            hint = "Code"
                            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        }
                        val dialog = AlertDialog.Builder(activity)
                                .setTitle("Teacher Guidance")
                                .setMessage("Enter guidance code")
                                .setNeutralButton("Cancel", null)
                                .setPositiveButton("Submit", { dialog, which ->
                                    if (input.text.toString() == "0405") {
                                        // Runs only when the entered text equals the fixed code.
                                        // The trail is started before it is force-completed, and a
                                        // wrong code just closes the dialog with no message.
                                        val trailCompletionManager = TrailCompletionManager(activity)
                                        trailCompletionManager.startTrail(url.path.trim('/'))
                                        trailCompletionManager.forceCompleteTrail(url.path.trim('/'))
                                    }
                                })
                                .create()
                        // The view is set on the created dialog with 20dp of left and right
                        // spacing, converted to pixels through the theme.
                        val dpToPixels = Theme.getInstance().dpToPixels(activity, 20)
                        dialog.setView(
                                input,
                                dpToPixels,
                                0,
                                dpToPixels,
                                0
                        )
                        dialog.show()
                        return false
                    }
                    // Driving is let through even without a path; any other host without a path
                    // goes straight to showModule.
                    if (urlHasPath(url) || url.host == "driving") {
                        val intent = buildIntentFromUrl(activity, url, fromBundleId)
                        if (intent != null) {
                            // A listener that returns true takes over the intent and nothing is
                            // started here. True is returned in both cases.
                            if (urlOpenIntentHandler == null || urlOpenIntentHandler.handleUrlOpenIntent(
                                            intent
                                    ).not()
                            ) {
                                activity.startActivity(intent)
                            }
                        } else if (listOf("place", "page", "trail", "quiz").contains(url.host).not()) {
                            // No intent could be built, so handle it as a module
                            return showModule(activity, url, preferSpecificActivity)
                        } else {
                            // For place, page, trail and quiz no module fallback is tried, so a
                            // null intent makes the call return false.
                            return false
                        }
                        return true
                    }
                    // If there is no path, handle it as a module
                    return showModule(activity, url, preferSpecificActivity)
                }
            }
        }
        else -> return false
    }
}

/**
 * Action hosts never navigate. The two logging hosts toggle file logging and show a toast, and
 * every other "action-" host is ignored; all of them return false. Inside MainActivity, when the
 * theme has no "tabs" and no specific activity is preferred, the module's fragment is shown in
 * place. Otherwise the result is the module's own activity (false if there is none) or a fresh
 * MainActivity, and in both cases ROUTE_URL carries the URL.
 */
fun showModule(activity: Activity, url: URI, preferSpecificActivity: Boolean): Boolean {
    if (url.host == "action-share-log") {
        return false
    } else if (url.host == "action-logging-on") {
        LogConfigurator.setFileEnabled(activity, true)
        Toast.makeText(activity, "Logging on", Toast.LENGTH_SHORT).show()
        return false
    } else if (url.host == "action-logging-off") {
        LogConfigurator.setFileEnabled(activity, false)
        Toast.makeText(activity, "Logging off", Toast.LENGTH_SHORT).show()
        return false
    } else if (url.host.startsWith("action-")) {
        return false
    } else if (activity is MainActivity && Theme.getInstance().has("tabs") == false && preferSpecificActivity == false) {
        val (fragment, tag, args) = fragmentForModule(url)
        if (fragment != null) {
            activity.showFragment(fragment, tag, args, null, false)
            return true
        } else {
            return false
        }
    } else {
        // When no specific activity is preferred, intent stays null and the fallback MainActivity
        // intent below is used.
        val intent = if (preferSpecificActivity) {
            val intent = activityForModule(activity, url)
            if (intent != null) {
                intent
            } else {
                return false
            }
        } else {
            null
        }
        activity.startActivity(
                (intent ?: Intent(activity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }).apply {
                    putExtra("ROUTE_URL", url.toString())
                })
        return true
    }
}

// Extension forms of the three functions above, for callers that write activity.handleUrl(...).
@JvmName("buildIntentFromUrlExt")
fun Context.buildIntentFromUrl(url: URI, relatedBundleId: String?): Intent? = buildIntentFromUrl(this, url, relatedBundleId)
/**
 * The JvmName annotations are needed because each extension compiles to a static method with the
 * receiver as its first parameter. That gives it the same JVM signature as the matching top-level
 * function in this file.
 */
@JvmName("handleUrlExt")
fun Activity.handleUrl(preferSpecificActivity: Boolean, urlString: String, urlOpenIntentHandler: UrlHandlerListener?, fromBundleId: String?, webView: WebView? = null): Boolean =
        handleUrl(this, preferSpecificActivity, urlString, urlOpenIntentHandler, fromBundleId, webView)
@JvmName("showModuleExt")
fun Activity.showModule(url: URI, preferSpecificActivity: Boolean): Boolean = showModule(this, url, preferSpecificActivity)

/**
 * Maps a host to its standalone activity, or null for unknown hosts, which makes showModule return
 * false. For "trail" and "trails", a path such as "/walk-1" opens the map on route "walk-1" with
 * no prefix expansion; with no usable path the trail cards open.
 */
fun activityForModule(context: Context, url: URI): Intent? {
    return when (url.host) {
        "trails", "trail" -> {
            if (url.path.isNullOrEmpty() || url.path.startsWith("/").not() || url.path.length <= 1) {
                Intent(context, TrailCardsActivity::class.java)
            } else {
                Intent(context, OnlineMapActivity::class.java).apply {
                    putExtra("ROUTE_BUNDLE_ID_EXTRA", url.path.substring(1))
                }
            }
        }
        "map" -> {
            Intent(context, OnlineMapActivity::class.java)
        }
        "favourites" -> {
            intentForFavourites(context)
        }
        "terms" -> {
            Intent(context, TermsActivity::class.java)
        }
        "friends" -> {
            Intent(context, NatureFriendsActivity::class.java)
        }
        "events" -> {
            Intent(context, NoticeboardActivity::class.java)
        }
        "search" -> {
            Intent(context, SearchActivity::class.java)
        }
        "places" -> {
            Intent(context, PlacesListActivity::class.java)
        }
        "feedback" -> {
            Intent(context, ExpertIntroActivity::class.java)
        }
        "souvenir" -> {
            // The frame is the path with slashes trimmed at both ends, or empty when there is no
            // path.
            Intent(context, SouvenirActivity::class.java).apply {
                putExtra("FRAME", url.path.trim('/'))
            }
        }
        "settings" -> {
            Intent(context, SettingsActivity::class.java)
        }
        else -> null
    }
}

/**
 * Returns the fragment, the tag that showModule passes to showFragment, and optional arguments.
 * Unknown hosts give three nulls, so showModule reports false. "place" and "places" both give the
 * places list, and the badges screen answers to the host "badge".
 */
fun fragmentForModule(url: URI): Triple<Fragment?, String?, Bundle?> {
    return when (url.host) {
        "trails" -> {
            val fragment = if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
                TrailCardsFragment()
            } else {
                TrailsListFragment()
            }
            Triple(fragment, "trails", null)
        }
        "places", "place" -> {
            Triple(PlacesListFragment(), "places", null)
        }
        "feedback" -> {
            Triple(ExpertIntroFragment(), "ask_expert", null)
        }
        "search" -> {
            Triple(SearchFragment(), "search", null)
        }
        "friends" -> {
            Triple(NatureFriendsFragment(), "friends", null)
        }
        "hunt" -> {
            val args = fragmentSingleArgFromUrl(url, TreasureHuntFragment.HUNT_ID_EXTRA)
            Triple(TreasureHuntFragment(), "treasure_hunt", args)
        }
        "badge" -> {
            Triple(BadgeGroupsFragment(), "badges", null)
        }
        "events" -> {
            Triple(NoticeboardFragment(), "events", null)
        }
        "tours" -> {
            Triple(ContentThemeSelectorFragment(), "content_theme", null)
        }
        "wpcategory" -> {
            val args = fragmentSingleArgFromUrl(url, "TAXONOMY")
            Triple(WordPressCategoryFragment(), "wpcategory", args)
        }
        "map" -> {
            Triple(OnlineMapFragment(), "map", null)
        }
        "trail" -> {
            // When the URL has no path, an empty bundle is created here, so SHOW_ONLY_ROUTE_EXTRA
            // is set in every case.
            val args = fragmentSingleArgFromUrl(url, "ROUTE_BUNDLE_ID_EXTRA") ?: Bundle()
            args.putBoolean("SHOW_ONLY_ROUTE_EXTRA", true)
            Triple(OnlineMapFragment(), "trail", args)
        }
        "settings" -> {
            Triple(SettingsFragment(), "settings", null)
        }
        "souvenir" -> {
            val args = fragmentSingleArgFromUrl(url, "FRAME")
            Triple(SouvenirTakePhotoFragment(), "souvenir", args)
        }
        "rewards" -> {
            Triple(RewardsFragment(), "rewards", null)
        }
        else -> Triple(null, null, null)
    }
}

fun fragmentSingleArgFromUrl(url: URI, name: String): Bundle? {
    var args: Bundle? = null
    if (url.path != null && url.path != "") {
        args = Bundle()
        args.putString(name, url.path.trimStart('/'))
    }
    return args
}
