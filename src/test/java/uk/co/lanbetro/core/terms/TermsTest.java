/*
 * Checks the terms gate on a fresh install. MainActivity starts TermsActivity, whose WebView is
 * loaded with the terms page from the content. Pressing Continue without accepting only shows a
 * prompt. Accepting, continuing and answering the page's scripts records acceptance and finishes
 * the screen. A second MainActivity then no longer starts the terms.
 */
package uk.co.lanbetro.core.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.terms.TermsActivity;
import uk.co.lanbetro.core.modules.terms.TermsFragment;

/**
 * Each test starts from installed content, which includes the terms page.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.installContent(); // the terms page (modules.terms.page) comes with the content
    }

    @Test
    public void mainShowsTheTermsUntilTheyAreAccepted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh install, MainActivity must have queued TermsActivity among the screens it
        // started.
        assertTrue(screensStarted(main).contains(TermsActivity.class.getName()));
        // TermsActivity is launched from a new intent to it rather than from the queued one.
        Activity terms = AppDriver.launch(new Intent(main, TermsActivity.class));
        WebView page = terms.findViewById(R.id.webView);
        // getLastLoadDataWithBaseURL holds the HTML that was last passed to loadDataWithBaseURL,
        // so the check reads the page content directly.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of use"));

        // Continue without ticking the box only asks for it
        terms.findViewById(R.id.btn_continue).performClick();
        TextView message = AppDriver.showingDialog().findViewById(android.R.id.message);
        assertEquals("Please accept the terms to continue.", message.getText().toString());
        AppDriver.showingDialog().dismiss();
        // Dismissing the prompt leaves the terms unaccepted.
        assertFalse(TermsFragment.Companion.isTermsAccepted(terms));

        terms.findViewById(R.id.btn_toggle_accept).performClick();
        terms.findViewById(R.id.btn_continue).performClick();
        // The loop keeps answering the page's scripts until answerPageScript returns false.
        while (AppDriver.answerPageScript(page)) { } // the page script: forms valid, then their values
        assertTrue(TermsFragment.Companion.isTermsAccepted(terms));
        // The screen finishes itself once acceptance is recorded.
        assertTrue(terms.isFinishing());

        // A second MainActivity reads the stored acceptance and no longer starts TermsActivity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(screensStarted(again).contains(TermsActivity.class.getName()));
    }

    /**
     * Drains the activity's queue of started intents and returns their class names in order,
     * skipping intents with no component; because the queue is consumed, a second call on the same
     * activity returns only intents started after the first call.
     */
    private static List<String> screensStarted(Activity from) {
        List<String> screens = new ArrayList<>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) screens.add(i.getComponent().getClassName());
        return screens;
    }
}
