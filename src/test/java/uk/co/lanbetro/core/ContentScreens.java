package uk.co.lanbetro.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;



import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;


/** What the content-screen tests share: the screens an activity opened, a tap on a page link. */
public final class ContentScreens {
    private ContentScreens() {}

    /** The activity of the given type that this one started (skipping others it started). */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        throw new AssertionError(from.getClass().getSimpleName() + " did not start " + type.getSimpleName());
    }

    /** Whether a visible TextView under this view shows exactly this text. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps a link of the page the WebView shows (relative links resolve against the page's base URL). */
    public static boolean tapLink(WebView page, String href) {
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        Uri url = Uri.parse(href.contains(":") ? href : base + href);
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        AppDriver.waitUntil("the tap", () -> true);
        return handled;
    }

    /** Like AppDriver.waitUntil, but the clock moves on too, for work posted with a delay (image loading). */
    public static void waitOnClock(String what, BooleanSupplier condition) {
        AppDriver.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }
}
