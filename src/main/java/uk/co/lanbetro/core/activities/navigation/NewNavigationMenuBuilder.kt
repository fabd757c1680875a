/*
 * Turns the theme's "menu" JSON into a flat list of navigation entries for an activity's menu.
 * buildFromTheme reads the JSON, maps it with Gson onto NavigationMenu and its groups and items,
 * then hands it to build. build walks each group in order and emits a header followed by that
 * group's entries. Each entry either opens a fragment class with an argument Bundle or runs a
 * Runnable, depending on the module string. defaultItem is meant to be called on the list that
 * build returns, to pick the entry that starts selected.
 */
package uk.co.lanbetro.core.activities.navigation

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import org.json.JSONObject
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.home.HomeScreenFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.quiz.QuizContext
import uk.co.lanbetro.core.modules.quiz.QuizController
import uk.co.lanbetro.core.modules.quiz.QuizListFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.search.SearchFragment
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.survey.SurveysListFragment
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment
import uk.co.lanbetro.core.theme.Theme

class NewNavigationMenuBuilder {

    private val mTheme: Theme;

    /**
     * The theme is fetched once here; build later reads the trails card setting from it each time
     * it runs.
     */
    constructor() {
        mTheme = Theme.getInstance();
    }

    /**
     * Returns an empty list when the theme has no "menu" value or the value is not a JSONObject,
     * so the caller gets no items rather than an error.
     */
    fun buildFromTheme(activity: FragmentActivity): List<NavigationItem> {

        // Attempt to load the menu from the application theme
        val json = mTheme.getData("menu", false) as? JSONObject ?: return emptyList();
        // The JSONObject is serialised back to a string so Gson can map it; inside config, JSON
        // strings arrive as String, true/false as Boolean and numbers as Double, which is why
        // later checks test for those types.
        val menu = Gson().fromJson(json.toString(), NavigationMenu::class.java);

        // Return the created items
        return build(menu, activity);

    }

    /**
     * Output order mirrors the JSON: group A's header, A's entries, then group B's header and so
     * on. A header is added even when none of its group's entries produce an item.
     */
    fun build(menu: NavigationMenu, activity: FragmentActivity): List<NavigationItem> {

        // Output items
        val items: MutableList<NavigationItem> = mutableListOf();

        // Iterate groups
        for (group in menu.groups) {

            // Create the header
            items.add(
                NavigationItem(Localiser.translate(group.title))
            );

            // Iterate items
            for (item in group.items) {

                // Extract information
                val title = Localiser.translate(item.title);
                // An entry without a config object gets an empty map, so every later lookup simply
                // yields null and the optional settings are skipped.
                val config = if (item.config != null) item.config else emptyMap();
                val args = Bundle();
                // getIdentifier returns 0 when no drawable has that name; only the updater branch
                // replaces 0 with a fallback, so other modules pass 0 on.
                var icon = activity.resources.getIdentifier(item.icon, "drawable", activity.packageName);
                // Only a JSON boolean true marks the default; "default": "true" is a String, fails
                // the cast and gives false.
                val isDefault = (config["default"] as? Boolean) == true;

                // Null unless a fragment should be shown
                var clazz: Class<*>? = null;

                // Null unless there is a simple click handler
                var clickHandler: Runnable? = null

                // Spawn it as necessary
                when (item.module) {

                    "home" -> clazz = HomeScreenFragment::class.java

                    "page" -> {
                        clazz = RichContentFragment::class.java;
                        if (config["id"] is String) {
                            // The page id is passed only when it is a string; otherwise the
                            // fragment gets no page id extra.
                            args.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", config["id"] as String);
                        }
                    }

                    "map" -> {
                        clazz = OnlineMapFragment::class.java;
                        if (config["badge"] is String) {
                            // The badge value becomes the map's default filter.
                            args.putString("DEFAULT_FILTER_EXTRA", config["badge"] as String);
                        }
                        // These map flags are read only when given as JSON strings, and the value
                        // is true only for the exact text "true"; a JSON boolean here fails the
                        // String check and sets nothing.
                        if (config["only_show_trail_start_pins"] is String) {
                            args.putBoolean("ONLY_SHOW_ROUTE_START_PINS_EXTRA", config["only_show_trail_start_pins"] == "true");
                        }
                        if (config["trail_start_pins"] is String) {
                            args.putBoolean("ONLY_SHOW_ROUTE_START_PINS_EXTRA", config["trail_start_pins"] == "true");
                        }
                        if (config["show_all_tracks"] is String) {
                            args.putBoolean("ONLY_SHOW_ROUTE_START_PINS_EXTRA", config["show_all_tracks"] == "true");
                        }
                        if (config["title"] is String) {
                            // This title is translated before being passed, unlike the places
                            // title below, which is passed as written.
                            args.putString("TITLE_EXTRA", Localiser.translate(config["title"] as String));
                        }
                    }

                    "search" -> clazz = SearchFragment::class.java

                    "tagslist" -> clazz = TagsListFragment::class.java

                    "trails" -> {
                        // The theme setting is read when the menu is built, so changing it has no
                        // effect on an already built list.
                        clazz = if (mTheme.getBoolean("modules.trails.use_cards"))
                            TrailCardsFragment::class.java
                        else
                            TrailsListFragment::class.java;
                        if (config["tag"] is String) {
                            args.putString("ARG_TRAIL_TAG", config["tag"] as String);
                        }
                    }

                    "badges" -> clazz = BadgeGroupsFragment::class.java

                    "places" -> {
                        clazz = PlacesListFragment::class.java;
                        // If "badges" is not a JSON array, the as? cast yields null and no badge
                        // list is passed.
                        if (config.containsKey("badges")) {
                            val badges = config["badges"] as? List<String>;
                            if (badges != null) {
                                args.putStringArrayList("EXTRA_BADGES", ArrayList(badges));
                            }
                        }
                        if (config["title"] is String) {
                            // Passed untranslated, as it appears in the config.
                            args.putString("EXTRA_TITLE", config["title"] as String)
                        }
                    }

                    "rewards" -> clazz = RewardsFragment::class.java

                    "noticeboard" -> clazz = NoticeboardFragment::class.java

                    "ask_expert" -> clazz = ExpertIntroFragment::class.java

                    "surveys" -> clazz = SurveysListFragment::class.java

                    "quizzes" -> clazz = QuizListFragment::class.java

                    "quiz" -> {
                        // A quiz entry never opens a fragment directly; without a string quiz_id
                        // it gets no handler either and is left out of the list.
                        clazz = null;
                        if (config["quiz_id"] is String) {
                            val quizId = config["quiz_id"] as String;
                            // The controller and context are created on each tap, so whether the
                            // list or the intro is shown reflects quiz progress at tap time, not
                            // at build time.
                            clickHandler = Runnable {
                                val controller = QuizController(quizId, activity);
                                val context = QuizContext(activity);
                                // State must be loaded before isQuizStarted is asked.
                                context.load(quizId);
                                if (context.isQuizStarted()) {
                                    controller.showList();
                                } else {
                                    controller.showIntro();
                                }
                                // The analytics event is sent after the quiz screen has been
                                // requested, on every tap.
                                AnalyticsManager.event(
                                    AnalyticsEvent("QuizViewed", quizId)
                                )
                            }
                        }
                    }

                    // WordPress category
                    "category" -> {
                        clazz = WordPressCategoryFragment::class.java;
                        // parentId takes precedence: when both parentId and categoryId are
                        // present, only TAXONOMY is set.
                        if (config.containsKey("parentId")) {
                            args.putString("TAXONOMY", (config["parentId"] as String));
                            // If categories are off, disable them
                            if ((config["categoriesOff"] as? Boolean) == true) {
                                args.putBoolean("CATEGORIES_OFF", true)
                            }
                            // If this has a date filter editor, enable it
                            if ((config["dateFilterOn"] as? Boolean) == true) {
                                args.putBoolean("DATE_FILTER_ON", true)
                            }
                        } else if (config.containsKey("categoryId")) {
                            if (config["categoryId"] is String) {
                                args.putString("CATEGORY_ID", config["categoryId"] as String);
                            }
                        }
                        // Set in every category case, using the translated title.
                        args.putString("TITLE", title)
                    }

                    // WordPress category
                    "favourites" -> {
                        clazz = WordPressCategoryFragment::class.java;
                        // Favourites reuse the category fragment, told by this flag to list
                        // favourites instead.
                        args.putBoolean("SHOW_FAVOURITES", true);
                        if ((config["emptyText"]) is String) {
                            args.putString("EMPTY_TEXT", config["emptyText"] as String)
                        }
                        args.putString("TITLE", title)
                    }

                    "settings" -> clazz = SettingsFragment::class.java

                    "destinations" -> clazz = DestinationSelectorFragment::class.java

                    "updater" -> {
                        clazz = null
                        // The updater opens a separate activity instead of a fragment, so it is
                        // built as a click action.
                        clickHandler = Runnable {
                            // Launch the update checker
                            activity.startActivity(
                                Intent(activity, UpdaterActivity::class.java)
                            )
                        }
                        if (icon == 0) {
                            // Example: an updater entry whose icon name matches no drawable gets 0
                            // from getIdentifier and is given this bundled icon instead.
                            icon = R.drawable.ic_content_update;
                        }
                    }

                    "souvenir_photo" -> {
                        clazz = SouvenirTakePhotoFragment::class.java;
                        if (config["page"] is String) {
                            // The config key "page" is passed on as the FRAME argument.
                            args.putString("FRAME", (config["page"] as String));
                        }
                    }

                }

                // If class is set
                if (clazz != null) {
                    // An entry whose module matches no branch has neither a class nor a handler,
                    // so it is dropped here while its group header stays.
                    items.add(
                        NavigationItem(
                            title,
                            icon,
                            clazz,
                            args,
                            isDefault,
                        )
                    );
                } else if (clickHandler != null) {
                    // This constructor takes isDefault before the handler, a different argument
                    // order from the fragment form above.
                    items.add(
                        NavigationItem(
                            title,
                            icon,
                            isDefault,
                            clickHandler,
                            args,
                        )
                    );
                }

            }

        }

        return items;

    }

    /**
     * A linear scan that returns the first flagged entry, so if two entries are marked default the
     * earlier one wins. It returns null for an empty list or when none is flagged.
     */
    fun defaultItem(items: List<NavigationItem>): NavigationItem? {
        for (item in items) {
            if (item.mIsDefault) {
                return item;
            }
        }
        return null;
    }

}
