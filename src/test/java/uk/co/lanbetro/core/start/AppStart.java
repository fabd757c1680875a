/*
 * Walks the app from FirstUpdateActivity through each screen it starts, printing each screen's
 * visible text and drawer menu and saving a 480 by 800 screenshot of it. start loops for at most
 * 40 steps: a started screen is followed, a system intent is consumed, a finishing screen falls
 * back to MainActivity, and a waiting screen gets an answer. answer tries, in order, an unanswered
 * permission request, a page script, a dialog and then the listed buttons. The shot counter and
 * the last answered permission request are fields shared across all these calls.
 */
package uk.co.lanbetro.core.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;

/**
 * The program's start (README: mvn -B test -Dtest=AppStart). Does the host's part under Robolectric:
 * starts the stand-in content server, launches the launcher activity, follows the screens the app
 * opens, and prints and screenshots each; where a screen waits for the user it answers as a person
 * would (the onboarding's main button, "Allow" for a permission, OK on a dialog, the first item of a
 * list dialog such as the language choice).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Screenshots go into target/start, which start creates first.
     */
    private final File out = new File("target/start");
    /**
     * Numbers the screenshots in order; it is incremented before use, so the first file is
     * numbered 01.
     */
    private int shot;
    /**
     * Kept so the same permission request, which stays the last one requested, is not granted
     * again on later steps.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        System.out.println("content server: " + AppDriver.server().baseUrl());
        Activity screen = Robolectric.buildActivity(FirstUpdateActivity.class).setup().get();
        Activity home = null;
        // 40 steps bound the walk in case the screens never settle back on MainActivity.
        for (int step = 0; step < 40; step++) {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            // An intent with no component is implicit, so it names no app screen to follow.
            if (next != null && next.getComponent() == null) {
                // the system's own screens (the permission prompt, settings) are the host's
                shadowOf(screen).getNextStartedActivity();
                System.out.println("  system: " + next.getAction());
            } else if (next != null) {
                screen = AppDriver.followStarted(screen);
                // The last MainActivity seen is remembered as home, the screen to fall back to.
                if (screen instanceof MainActivity) home = screen;
                show(screen);
            } else if (screen.isFinishing() && home != null) {
                screen = home;
                show(screen);
            } else if (screen == home) {
                break;
            } else {
                answer(screen);
            }
        }
        // A dialog still showing over the home screen is printed as well.
        Dialog dialog = AppDriver.showingDialog();
        if (dialog != null) print(dialog.getWindow().getDecorView(), "  dialog: ");
    }

    /** The user's part when a screen waits: allow a permission, confirm a dialog, or press the main button. */
    private void answer(Activity screen) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The identity comparison means only a new request object is answered.
        if (request != null && request != answered) {
            answered = request;
            System.out.println("  allow: " + Arrays.toString(request.requestedPermissions));
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Permissions are granted first, then the activity's result callback is called with
            // every result granted, as after the system prompt.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        WebView page = screen.findViewById(R.id.webView);
        // When the page script has been answered, this step ends here.
        if (page != null && AppDriver.answerPageScript(page)) return;
        // button(screen, 0) looks for any of BUTTONS; the wait ends once there is something the
        // walk can act on.
        AppDriver.waitUntil("the screen to act", () -> AppDriver.showingDialog() != null
                || shadowOf(screen).peekNextStartedActivity() != null || screen.isFinishing() || button(screen, 0) != null);
        Dialog dialog = AppDriver.showingDialog();
        if (dialog != null) {
            print(dialog.getWindow().getDecorView(), "  dialog: ");
            // A non-AlertDialog, or an AlertDialog without a list view, is confirmed; only a list
            // dialog gets an item picked.
            if (!(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getListView() == null) {
                AppDriver.confirmDialog();
                return;
            }
            CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
            System.out.println("  items: " + Arrays.toString(items) + "\n  pick: " + items[0]);
            screenshot(dialog.getWindow().getDecorView(), "dialog");
            // The first item is always picked, for example the first language offered.
            shadowOf((AlertDialog) dialog).clickOnItem(0);
            return;
        }
        // Buttons are tried in BUTTONS order, so in one step accept is toggled before continue is
        // pressed.
        for (int id : BUTTONS) {
            View view = button(screen, id);
            // A button not shown is skipped, and once a tap has started another screen the
            // remaining buttons are skipped too.
            if (view == null || shadowOf(screen).peekNextStartedActivity() != null) continue;
            System.out.println("  tap: " + (view instanceof TextView ? ((TextView) view).getText() : screen.getResources().getResourceEntryName(id)));
            view.performClick();
            AppDriver.waitUntil("the tap", () -> true);
        }
        // The screen is shown again after the taps to capture its new state.
        show(screen);
    }

    /** The buttons a person presses to go on: onboarding, welcome page, terms (accept, then continue). */
    private static final int[] BUTTONS = {R.id.btnPrimary, R.id.btnGo, R.id.btn_toggle_accept, R.id.btn_continue};

    private static View button(Activity screen, int id) {
        // An id of 0 means any of BUTTONS, otherwise only that id; the first view found that is
        // shown is returned.
        for (int candidate : id == 0 ? BUTTONS : new int[]{id}) {
            View view = screen.findViewById(candidate);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    private void show(Activity screen) throws Exception {
        AppDriver.waitUntil("the screen to draw", () -> true);
        System.out.println("== " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        if (toolbar != null) System.out.println("  title: " + toolbar.getTitle());
        print(root, "  ");
        NavigationView drawer = screen.findViewById(R.id.left_drawer);
        if (drawer != null) {
            Menu menu = drawer.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("  menu: " + menu.getItem(i).getTitle());
                Menu sub = menu.getItem(i).getSubMenu();
                // Submenu items are printed indented under their group.
                for (int j = 0; sub != null && j < sub.size(); j++) System.out.println("    " + sub.getItem(j).getTitle());
            }
        }
        screenshot(root, screen.getClass().getSimpleName());
    }

    private void screenshot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter comes first in the name, so the third shot, taken on MainActivity, is saved
        // as 03-MainActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  screenshot: " + file);
    }

    private static void print(View view, String prefix) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(prefix + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), prefix);
    }
}
