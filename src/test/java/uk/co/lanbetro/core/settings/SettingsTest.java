package uk.co.lanbetro.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.modules.mapping.Distance;
import uk.co.lanbetro.core.modules.settings.SettingsActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;

/** The choices on the settings screen (text size, colours, units) change how pages and distances are shown. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void largeTextABlueBackgroundAndKilometresChosenInSettingsAreUsed() throws Exception {
        AppDriver.installContent();
        assertTrue(pageHtml().contains("font-size:16px")); // medium, before Settings is opened
        // 1500 reads as 0.9 miles by default and 1.5 km after the change; 1500 divided by the
        // 1609.344 metres in a mile is about 0.93.
        assertEquals("0.9 miles", new Distance(1500).toStringUsingDefaultUnitSystem(AppDriver.app()));

        Activity page = page();
        ContentScreens.tapLink(page.findViewById(R.id.webViewMain), "wt://settings");
        Activity screen = AppDriver.launch(ContentScreens.started(page, SettingsActivity.class));
        Fragment settings = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The preferences live in a child fragment of the settings fragment, not in the activity's
        // own fragment manager.
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) settings.getChildFragmentManager().findFragmentById(R.id.settings_container);
        choose(preferences, "pref_font_size", "Large");
        choose(preferences, "pref_distance_units", "Kilometres");
        preferences.findPreference("pref_background_colour").performClick();
        AppDriver.waitUntil("the colours", () -> true);
        // The colour picker is a DialogFragment tagged "colour" in the preference fragment's child
        // manager.
        DialogFragment colours = (DialogFragment) preferences.getChildFragmentManager().findFragmentByTag("colour");
        ((ViewGroup) colours.getView()).getChildAt(5).performClick(); // the blue, 0xFF2E99C1

        String html = pageHtml();
        assertTrue(html.contains("font-size:20px"));
        // 0xFF2E99C1 splits into 0x2E = 46, 0x99 = 153 and 0xC1 = 193 with full alpha, which gives
        // rgba(46,153,193,1.000).
        assertTrue(html.contains("background-color:rgba(46,153,193,1.000)"));
        assertEquals("1.5 km", new Distance(1500).toStringUsingDefaultUnitSystem(AppDriver.app()));
    }

    /** Picks the entry shown with this text in the list preference's dialog. */
    private static void choose(PreferenceFragmentCompat screen, String key, String entry) {
        ListPreference list = screen.findPreference(key);
        // Turns each entry into a string and finds the one shown; if the text is absent, indexOf
        // gives -1 and the next line throws.
        int index = java.util.Arrays.asList(list.getEntries()).stream().map(CharSequence::toString).toList().indexOf(entry);
        String value = list.getEntryValues()[index].toString();
        // Storing the value only when the change listener accepts it follows what the preference's
        // own dialog does, so a listener that refuses a value is respected.
        if (list.callChangeListener(value)) list.setValue(value);
        // The summary showing the chosen entry confirms the value was stored.
        assertEquals(entry, list.getSummary().toString());
    }

    private static Activity page() {
        return AppDriver.launch(new Intent(AppDriver.app(), RichContentActivity.class)
                .putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", "page-4"));
    }

    private static String pageHtml() {
        WebView web = page().findViewById(R.id.webViewMain);
        // Spaces are stripped so the checks match style text such as "font-size: 20px" whatever
        // its spacing.
        return shadowOf(web).getLastLoadDataWithBaseURL().data.replace(" ", "");
    }
}
