/*
 * Tests the survey module against a bundle written to disk before each test. The first test opens
 * the survey from the drawer, submits once empty, and expects the missing-answers dialog. It then
 * answers, confirms, and reads the analytics POSTs that the content server recorded, before
 * checking that the list marks the survey completed. The second test turns on Firebase in the
 * theme and reads the answers back from the Firestore collection instead. The third test rewrites
 * the bundle as a long survey and checks that typed text survives a row being scrolled away and
 * back. The helpers address rows by fixed adapter position.
 */
package uk.co.lanbetro.core.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * No content protocol writes Surveys bundles, so the test puts one on disk in the form
 * SurveyBundle reads (Surveys/survey1/metadata.json). Rows: title, q1, yes, no, q2, its text, submit.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    private MainActivity main;
    private ContentServer server;

    @Before
    public void surveyOnDisk() throws Exception {
        AppDriver.installContent();
        server = AppDriver.server();
        // The collection name "visits" reappears as the analytics event id and as the Firestore
        // collection name, and the confirm, thank-you and missing messages are the strings that
        // dialogMessage() is compared against.
        UserActions.writeBundle("Surveys", "survey1", "{\"title\": \"Visitor survey\", \"instructions\": \"Tell us about your visit.\","
                + " \"collection\": \"visits\", \"submitConfirmTitle\": \"Send answers\", \"submitConfirmMessage\": \"Send them now?\","
                + " \"submitConfirmButton\": \"Send\", \"submitThankyou\": \"Thank you!\", \"missingTitle\": \"Not finished\","
                + " \"missingMessage\": \"Please answer every question.\", \"questions\": ["
                + "{\"id\": \"q1\", \"title\": \"Did you enjoy the trail?\", \"options\": [{\"id\": \"yes\", \"text\": \"Yes\"}, {\"id\": \"no\", \"text\": \"No\"}]},"
                + "{\"id\": \"q2\", \"title\": \"What did you like best?\", \"type\": \"text\"}]}");
        // MainActivity is built only after the content is installed and the bundle is on disk.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void answersSentFromTheSurveysListReachTheCollector() throws Exception {
        RecyclerView survey = openSurvey();
        // Nothing has been answered yet, so the first submit must bring up the missing-answers
        // dialog rather than the confirmation.
        submit(survey);
        assertEquals("Please answer every question.", dialogMessage());
        AppDriver.showingDialog().dismiss();

        answer(survey);
        submit(survey);
        assertEquals("Send them now?", dialogMessage());
        // Earlier requests are dropped just before confirming, so sent() holds only what is posted
        // after this point, and the first event parsed below is the survey's.
        server.clearReceived();
        AppDriver.confirmDialog();
        assertEquals("Thank you!", dialogMessage());

        // The answers are posted after the thank-you dialog appears, so the test polls the
        // concatenated bodies until q2's text shows up.
        AppDriver.waitUntil("the answers to be sent", () -> sent().contains("\"q2\":\"The herons\""));
        // The first event of the posted JSON carries the event name, the bundle's collection as
        // its id, and each answer keyed by question id, with an option answer given as the option
        // id.
        JSONObject event = new JSONObject(sent()).getJSONArray("events").getJSONObject(0);
        assertEquals("Survey", event.getString("event_name"));
        assertEquals("visits", event.getString("id"));
        assertEquals("yes", event.getString("q1"));

        // back in the Surveys list, the survey shows as completed
        ((AlertDialog) AppDriver.showingDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Opening Surveys again rebuilds the list, so row 0's state icon reflects the completion
        // that was just recorded.
        UserActions.drawer(main, "Surveys");
        ImageView state = UserActions.row(main.findViewById(R.id.rcvSurveysList), 0).findViewById(R.id.imgSurveyState);
        // getCreatedFromResId returns the resource the drawable was loaded from, so the check
        // names the completed icon itself and not just any image.
        assertEquals(R.drawable.survey_completed, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withFirebaseTheAnswersAreAddedToTheSurveysCollection() throws Exception {
        // The app config gets modules.surveys.use_firebase set to true and is reapplied to the
        // Theme singleton before the survey is opened, so the submit reads the new setting.
        JSONObject config = UserActions.appJson();
        config.getJSONObject("modules").getJSONObject("surveys").put("use_firebase", true);
        Theme.getInstance().configureFromString(config.toString());
        RecyclerView survey = openSurvey();
        answer(survey);
        submit(survey);
        AppDriver.confirmDialog();
        assertEquals("Thank you!", dialogMessage());
        // The last document added to "visits" is taken, so the check still holds if the collection
        // already has earlier entries.
        List<Object> added = FirebaseFirestore.getInstance().collection("visits").getDocuments();
        Map<?, ?> answers = (Map<?, ?>) added.get(added.size() - 1);
        assertEquals("yes", answers.get("q1"));
        assertEquals("The herons", answers.get("q2"));
    }

    @Test
    public void aLongAnswerScrolledAwayAndBackIsShownInFull() throws Exception {
        // Twelve copies of a one-option question sit between the long text field and the last one,
        // which makes the list long enough for a 10,000 px scroll to move the story row off
        // screen.
        String other = "{\"id\": \"q\", \"title\": \"Did you see a heron?\", \"options\": [{\"id\": \"yes\", \"text\": \"Yes\"}]},";
        UserActions.writeBundle("Surveys", "survey1", "{\"title\": \"Visitor survey\", \"instructions\": \"Tell us about your visit.\","
                + " \"questions\": [{\"id\": \"story\", \"title\": \"Tell us about your day\", \"type\": \"text\", \"maxLength\": 500},"
                + other.repeat(12) + "{\"id\": \"initials\", \"title\": \"Your initials\", \"type\": \"text\", \"maxLength\": 3}]}");
        RecyclerView survey = openSurvey();
        // The sentence is 55 characters, so the story is 220, well inside the field's maxLength of
        // 500; the comparison below therefore expects no truncation. Row 2 is the story's text
        // field, coming after the title row and the question row.
        String story = "We walked the whole trail and saw herons by the river. ".repeat(4);
        ((EditText) UserActions.row(survey, 2).findViewById(R.id.txtText)).getText().append(story);
        survey.scrollBy(0, 10_000);
        // Scrolling down and then back by the same amount makes the story row leave the screen and
        // be bound again, so the text must come from stored answers and not from the old view.
        survey.scrollBy(0, -10_000);
        assertEquals(story, ((EditText) UserActions.row(survey, 2).findViewById(R.id.txtText)).getText().toString());
    }

    /**
     * Opens the Surveys list from the drawer, taps the first survey, and follows the activity that
     * MainActivity started; the title check confirms that survey1 was loaded.
     */
    private RecyclerView openSurvey() {
        UserActions.drawer(main, "Surveys");
        UserActions.tapRow(main.findViewById(R.id.rcvSurveysList), 0);
        Activity screen = AppDriver.followStarted(main);
        assertEquals("Visitor survey", screen.getTitle().toString());
        return screen.findViewById(R.id.rcvSurvey);
    }

    /**
     * Row 2 is q1's "yes" option, and row 5 is q2's text field, following the row order listed in
     * the class comment.
     */
    private static void answer(RecyclerView survey) {
        UserActions.row(survey, 2).findViewById(R.id.txtOption).performClick();
        ((EditText) UserActions.row(survey, 5).findViewById(R.id.txtText)).getText().append("The herons");
        AppDriver.waitUntil("the answers", () -> true);
    }

    /**
     * Row 6 is the submit button; the method returns once any dialog is showing, whether it is the
     * missing-answers dialog or the confirmation.
     */
    private static void submit(RecyclerView survey) {
        UserActions.row(survey, 6).findViewById(R.id.btnSubmit).performClick();
        AppDriver.waitUntil("the dialog", () -> AppDriver.showingDialog() != null);
    }

    /**
     * Joins the bodies of every recorded POST to the analytics endpoint, in the order the server
     * returned them; the result is an empty string if nothing was posted.
     */
    private String sent() {
        StringBuilder all = new StringBuilder();
        for (ContentServer.Received r : server.received("POST", ContentServer.ANALYTICS)) all.append(r.body());
        return all.toString();
    }

    /**
     * Reads the platform message view of whichever dialog is showing, which serves for every alert
     * these tests raise.
     */
    private static String dialogMessage() {
        return ((TextView) AppDriver.showingDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
