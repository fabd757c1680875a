/*
 * Checks the audio guide on trail-1's info page. The page's player controls are links that the
 * WebView client handles; tap() sends those links to the client as a script would. After tapping,
 * the test reads the AudioService bound through service() and checks the full-screen player's
 * play/pause icon against the service's playing state. One test pauses and resumes the guide from
 * both the full-screen player and the page. The other lets the one-second guide finish and checks
 * that it is left paused at its start.
 */
package uk.co.lanbetro.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity;

/** The audio guide on a trail's page plays through AudioService; the page control and the full-screen player pause and resume it. */
@RunWith(RobolectricTestRunner.class)
public class AudioGuideTest {
    /**
     * This is the guide's content id, the same string the page's HTML uses for the player's file
     * attribute.
     */
    private static final String GUIDE = "audio/http_____127.0.0.1___8765_files_audio_guide.mp3";

    @Test
    public void pagePlayerStartsTheGuideAndThePlayersPauseAndResumeIt() throws Exception {
        MainActivity main = Screens.main();
        Activity info = Screens.trailInfo(main, "trail-1");
        WebView page = info.findViewById(R.id.wv_trail_summary);
        // The info page's HTML must embed the player with this file and this trail as its bundle.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("file='" + GUIDE + "' bundle='trail-1'"));

        // The toggle link carries the bundle id followed by the content id; for a track that is
        // not playing, it starts playback.
        tap(page, "wt-audioplayer://toggleplayback/trail-1/" + GUIDE);
        // The binding returns the AudioService instance registered for bindService when the
        // application is created.
        AudioService service = service();
        AudioServiceStatus status = service.status();
        assertEquals("trail-1", status.getRequest().getBundleId());
        assertEquals(GUIDE, status.getRequest().getContentId());
        assertTrue(status.getPlaying());
        // ExoPlayer prepares the file on its own thread; the service takes pauses once it is ready
        AppDriver.waitUntil("the player to be ready", () -> service.status().getDuration() > 0);

        tap(page, "wt-audioplayer://fullscreen");
        Activity player = Screens.started(info, AudioFullscreenPlayerActivity.class);
        assertEquals("Riverside Walk", ((TextView) player.findViewById(R.id.txt_track_title)).getText().toString());
        ImageButton playPause = player.findViewById(R.id.btn_play_pause);
        // The icon is identified by the drawable resource it was created from; the pause icon is
        // shown while the guide is playing.
        assertEquals(R.drawable.fullscreen_audioplayer_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        // The condition is already true, so the wait ends at once. It is placed so the click's
        // effect is handled before the service is read.
        AppDriver.waitUntil("the pause", () -> true);
        assertFalse(service.status().getPlaying());
        assertEquals(R.drawable.fullscreen_audioplayer_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        AppDriver.waitUntil("the play", () -> true);
        assertTrue(service.status().getPlaying());
        assertEquals(R.drawable.fullscreen_audioplayer_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // the page's control for the track that is playing pauses it rather than starting it again
        tap(page, "wt-audioplayer://toggleplayback/trail-1/" + GUIDE);
        assertFalse(service.status().getPlaying());
        assertEquals(GUIDE, service.status().getRequest().getContentId());
    }

    @Test
    public void guidePlayedToItsEndInTheFullScreenPlayerWaitsPausedAtItsStart() throws Exception {
        MainActivity main = Screens.main();
        Activity info = Screens.trailInfo(main, "trail-1");
        WebView page = info.findViewById(R.id.wv_trail_summary);
        // Playback is started from the page, and the full-screen player is opened on the same
        // track.
        tap(page, "wt-audioplayer://toggleplayback/trail-1/" + GUIDE);
        tap(page, "wt-audioplayer://fullscreen");
        Activity player = Screens.started(info, AudioFullscreenPlayerActivity.class);
        AudioService service = service();
        assertTrue(service.status().getPlaying());

        // the guide (a second long) plays on as Robolectric's clock is moved on; at its end the player queues it again, paused
        AppDriver.waitUntil("the guide to end and wait, paused", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !service.status().getPlaying();
        });
        assertEquals(GUIDE, service.status().getRequest().getContentId());
        // Elapsed time 0 shows the guide was queued again from its start, not left at its end.
        assertEquals(0, service.status().getElapsed());
        ImageButton playPause = player.findViewById(R.id.btn_play_pause);
        assertEquals(R.drawable.fullscreen_audioplayer_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    /** What the page's script does when its control is tapped: it loads the control's link. */
    private static void tap(WebView page, String link) {
        // The request is passed to the page's own WebView client as a main-frame GET that has a
        // gesture and is not a redirect, with no headers.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The wait lets the app handle the link before the caller checks the service.
        AppDriver.waitUntil("the tap", () -> true);
    }

    /**
     * Binds to AudioService and returns the service that its binder exposes. The one-element array
     * carries that service out of the connection callback, and the wait below blocks until the
     * callback has run.
     */
    private static AudioService service() {
        AudioService[] bound = new AudioService[1];
        AppDriver.app().bindService(new Intent(AppDriver.app(), AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = ((AudioService.AudioServiceBinder) binder).getService(); }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        AppDriver.waitUntil("the audio service", () -> bound[0] != null);
        return bound[0];
    }
}
