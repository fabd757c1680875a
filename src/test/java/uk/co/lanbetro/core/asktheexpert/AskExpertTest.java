/*
 * Checks the ask-an-expert screen, reached through the main drawer. An empty question blocks the
 * e-mail with a dialog. The question text comes back from the text editor screen as an activity
 * result, and the photo is taken through a camera intent whose output URI is kept. Finally, the
 * e-mail intent sent through the chooser must carry the address, subject, question text and that
 * same URI as its attachment.
 */
package uk.co.lanbetro.core.asktheexpert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;

/** Write a question in the text editor, add a photo, and hand both to an e-mail app. */
@RunWith(RobolectricTestRunner.class)
public class AskExpertTest {

    @Test
    public void theEditedQuestionAndThePhotoGoToTheExpertByEmail() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Ask an expert");
        // The drawer entry shows a page whose button starts the ask screen.
        main.findViewById(R.id.button).performClick();
        Activity ask = AppDriver.followStarted(main);

        ask.findViewById(R.id.emailButton).performClick();
        // With no question written yet, the e-mail button shows a dialog instead of starting
        // anything.
        assertEquals("Please write your question first.", dialogMessage());

        ask.findViewById(R.id.question).performClick();
        // The started intent is only peeked, so followStarted can still consume it. It is kept so
        // the editor's result can be delivered back against it.
        Intent edit = shadowOf(ask).peekNextStartedActivityForResult().intent;
        Activity editor = AppDriver.followStarted(ask);
        ((EditText) editor.findViewById(R.id.edt_text_editor)).setText("Which bird nests by the mill?");
        editor.findViewById(R.id.btn_text_editor_done).performClick();
        // The editor's result code and intent are handed back to the ask screen here, because
        // finishing the editor does not deliver them.
        shadowOf(ask).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Which bird nests by the mill?", ((TextView) ask.findViewById(R.id.question)).getText().toString());

        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        ask.findViewById(R.id.photoButton).performClick();
        // A dialog appears before the camera intent is started.
        AppDriver.confirmDialog();
        Intent camera = shadowOf(ask).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo's URI is taken from the camera intent's output extra, so it can be compared
        // with the attachment at the end.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data is enough, because the camera writes the photo to the output URI
        // set in the intent.
        shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Change photo", ((TextView) ask.findViewById(R.id.photoButton)).getText().toString());

        ask.findViewById(R.id.emailButton).performClick();
        // The started intent wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent email = shadowOf(ask).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("expert@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question for the expert", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My question:\n\nWhich bird nests by the mill?", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Waits for a dialog to show, reads its message text, and dismisses it, so a later wait cannot
     * find this same dialog again.
     */
    private static String dialogMessage() {
        AppDriver.waitUntil("the dialog", () -> AppDriver.showingDialog() != null);
        String message = ((TextView) AppDriver.showingDialog().findViewById(android.R.id.message)).getText().toString();
        AppDriver.showingDialog().dismiss();
        return message;
    }
}
