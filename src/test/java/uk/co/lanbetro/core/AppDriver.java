package uk.co.lanbetro.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import contentserver.ContentServer;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;

/**
 * Drives the app the way a person and the Android host would: the stand-in content server, the
 * main looper, dialogs and the activities the app starts.
 */
public final class AppDriver {
    private static ContentServer server;

    private AppDriver() {}

    /**
     * The stand-in content server on the configured port. A test class in another Robolectric
     * sandbox loads this class again, so the server that an earlier sandbox started is stopped
     * through the one thing sandboxes share, the system properties.
     */
    public static synchronized ContentServer server() throws IOException {
        if (server == null) {
            Object running = System.getProperties().remove(RUNNING_SERVER);
            if (running instanceof Runnable) ((Runnable) running).run();
            server = ContentServer.start(ContentServer.configuredPort(), ContentServer.defaultContentDir());
            System.getProperties().put(RUNNING_SERVER, (Runnable) server::stop);
        }
        return server;
    }

    private static final String RUNNING_SERVER = "content.server.running";

    /** A copy of the served content in this folder; its files, copied now, are newer than any install. */
    public static File contentCopy(File folder) throws IOException {
        Path source = ContentServer.defaultContentDir().toPath(), copy = folder.toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.skip(1)::iterator)
                Files.copy(file, copy.resolve(source.relativize(file).toString()));
        }
        return folder;
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Runs the main looper (where Volley and the app's callbacks land) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the positive button of the dialog that is showing. */
    public static void confirmDialog() {
        Dialog dialog = showingDialog();
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's WebView runs no script, so the host answers the page script's calls the way
     * the app's form script does for a page whose forms are filled in: valid, with no values.
     * Returns whether there was a call to answer.
     */
    public static boolean answerPageScript(WebView page) {
        ValueCallback<String> callback = shadowOf(page).getLastEvaluatedJavascriptCallback();
        String script = shadowOf(page).getLastEvaluatedJavascript();
        if (callback == null || script == null || script.equals(answered.get(page))) return false;
        answered.put(page, script);
        callback.onReceiveValue(script.startsWith("arePageFormsValid") ? "true" : "{}");
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static final Map<WebView, String> answered = new WeakHashMap<>();

    /** Opens the activity that the given one started last, as Android would. */
    public static Activity followStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return launch(intent);
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Downloads the content from the stand-in server through the app's own initial update
     * (UpdaterActivity), and confirms its closing dialog. Returns the updater activity.
     */
    public static Activity installContent() throws IOException {
        server();
        Intent intent = new Intent(app(), UpdaterActivity.class).putExtra(UpdaterFragment.ARG_INITIAL_UPDATE, true);
        Activity updater = Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
        waitUntil("the update to finish", () -> showingDialog() != null);
        confirmDialog();
        return updater;
    }
}
