/*
 * Tests the language selector dialog on a bare Activity, and the strings Localiser gives before
 * and after content is installed. presentSelector shows the dialog and returns the latest
 * AlertDialog, which the tests then drive through Robolectric's shadow. One test picks French and
 * checks the string fallback and the translation download. The other checks that Cancel appears
 * only after a first choice.
 */
package uk.co.lanbetro.core.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.language.LanguageSelector;

/**
 * Choosing the app language with LanguageSelector (the launcher opens it on a fresh install) and the
 * strings Localiser then gives: the bundled base_en.strings, under a translation the update downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * A plain Activity, built fresh before each test, that only hosts the selector dialog.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog presentSelector() {
        // Presents the UI with a null second argument; the dialog is taken as the most recent
        // AlertDialog Robolectric recorded.
        new LanguageSelector(activity).presentUi(activity, null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void choosingFrenchUsesItsDownloadedTranslationOverTheBaseStrings() throws Exception {
        FreshInstall.useLegacyCms(); // the CMS whose update brings the app's strings
        AlertDialog selector = presentSelector();
        // Item 1 of the list must be French; that index is tapped next.
        assertEquals("Français", shadowOf(selector).getItems()[1].toString());
        shadowOf(selector).clickOnItem(1);
        // The current language is "fr" as soon as the item is tapped, before any download.
        assertEquals("fr", Localiser.INSTANCE.getCurrentLanguage());
        // no French strings are bundled, so base_en.strings answers
        assertEquals("Tap to close", Localiser.INSTANCE.stringForIdentifier("TapToClose"));

        // installContent runs the update, which must POST to the French localisation endpoint.
        // After it, the downloaded string replaces the base one, and BaseOK still resolves to
        // "OK".
        AppDriver.installContent();
        assertFalse(AppDriver.server().received("POST", "/api/v1/localisation/fre").isEmpty());
        assertEquals("Toucher pour fermer", Localiser.INSTANCE.stringForIdentifier("TapToClose"));
        assertEquals("OK", Localiser.INSTANCE.stringForIdentifier("BaseOK"));
    }

    @Test
    public void cancelIsOfferedOnlyOnceALanguageIsChosen() {
        AlertDialog first = presentSelector();
        // Before any language is chosen, the negative button is hidden, so the first choice cannot
        // be cancelled.
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        shadowOf(first).clickOnItem(0);
        // A second selector, shown after item 0 was chosen, now shows a visible Cancel.
        Button cancel = presentSelector().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Cancel", cancel.getText().toString());
    }
}
