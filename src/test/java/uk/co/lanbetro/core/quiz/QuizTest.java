/*
 * Takes a two-question town quiz, written to disk, through both drawer routes. From Quizzes the
 * quiz opens in its own screen; one wrong answer gives a retry message and an overview, and the
 * list status moves from 0 of 2 answered to 50% correct. From the Quiz item the quiz runs inside
 * Main; all-correct answers bring praise, and a new Main then opens the overview with top marks,
 * so results last beyond one activity instance.
 */
package uk.co.lanbetro.core.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.quiz.QuizQuestionListFragment;

/**
 * No content protocol writes Quizzes bundles (the new API writes pages, places, trails and
 * badge groups; the legacy one rewards, tours and hunts), so the test puts one on disk in the form
 * QuizBundle reads: Quizzes/quiz1/metadata.json.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * Built only after the quiz is on disk, so every screen created from it sees the quiz. Each
     * test starts from this Main.
     */
    private MainActivity main;

    @Before
    public void quizOnDisk() throws Exception {
        AppDriver.installContent();
        UserActions.writeTownQuiz();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void takingAQuizFromTheQuizzesListScoresTheAnswers() {
        UserActions.drawer(main, "Quizzes");
        RecyclerView list = main.findViewById(R.id.rcv_quizzes);
        assertEquals("0 of 2 answered", statusOfFirstQuiz(list));

        UserActions.tapRow(list, 0);
        Activity quiz = AppDriver.followStarted(main);
        assertEquals("How well do you know the town?", text(quiz, R.id.txtHeading));
        quiz.findViewById(R.id.btnGetStarted).performClick();
        AppDriver.waitUntil("the first question", () -> quiz.findViewById(R.id.txtQuestion) != null);
        assertEquals("Where do herons fish?", text(quiz, R.id.txtQuestion));
        answer(quiz, R.id.btnQuestion1);
        assertEquals("What grinds corn?", text(quiz, R.id.txtQuestion));
        // btnQuestion1 is right for the first question and btnQuestion3 is wrong for the second
        // (the other test shows btnQuestion2 is right), so one of two answers is correct.
        answer(quiz, R.id.btnQuestion3);

        assertEquals("Have another go.", dialogMessage());
        ((AlertDialog) AppDriver.showingDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.waitUntil("the overview", () -> quiz.findViewById(R.id.rcvQuestionList) != null);
        assertEquals("Tap a question to try again.", text(quiz, R.id.txtTopText));

        UserActions.drawer(main, "Quizzes");
        // One correct out of two answered gives 1/2 = 50%.
        assertEquals("50% correct", statusOfFirstQuiz(main.findViewById(R.id.rcv_quizzes)));
    }

    @Test
    public void allCorrectIsPraisedAndTheQuizItemThenOpensTheOverview() {
        UserActions.drawer(main, "Quiz");
        assertEquals("How well do you know the town?", text(main, R.id.txtHeading));
        main.findViewById(R.id.btnGetStarted).performClick();
        AppDriver.waitUntil("the first question", () -> main.findViewById(R.id.txtQuestion) != null);
        answer(main, R.id.btnQuestion1);
        answer(main, R.id.btnQuestion2);
        assertEquals("You answered every question correctly!", dialogMessage());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(again, "Quiz");
        // Once every question has been answered correctly, the Quiz item opens the overview
        // fragment instead of the start page.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuizQuestionListFragment);
        assertEquals("Top marks!", text(again, R.id.txtTopText));
    }

    private static void answer(Activity screen, int button) {
        screen.findViewById(button).performClick();
        AppDriver.waitUntil("the answer", () -> true);
    }

    private static String statusOfFirstQuiz(RecyclerView list) {
        return ((TextView) UserActions.row(list, 0).findViewById(R.id.item_detail)).getText().toString();
    }

    private static String dialogMessage() {
        // android.R.id.message is the message view of the platform's AlertDialog layout, unlike
        // the app's own R.id.message used for the place dialogs.
        return ((TextView) AppDriver.showingDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
