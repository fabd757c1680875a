package uk.co.lanbetro.core.soundimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.modules.soundimage.Hotspot;
import uk.co.lanbetro.core.modules.soundimage.SoundImage;
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity;

/** Job 25: tapping a hotspot of a sound image plays its sound; the smallest hotspot under a tap wins. */
@RunWith(RobolectricTestRunner.class)
public class SoundImageTest {

    @Test
    public void tappingAHotspotPlaysItsSound() throws Exception {
        AppDriver.installContent();
        Activity screen = AppDriver.launch(SoundImageActivity.Companion.createIntent(AppDriver.app(), "harbour"));
        assertEquals("Harbour sounds", screen.getTitle().toString());
        assertTrue(ContentScreens.shows(screen.getWindow().getDecorView(), "The quay"));
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        ImageView image = screen.findViewById(R.id.soundImageView);
        TextView label = screen.findViewById(R.id.selectedSoundLabel);
        RectF picture = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(picture); // where the picture is drawn in its view
        int[] at = new int[2];
        image.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        float belowPicture = at[1] + picture.bottom + 10;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, belowPicture, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, image.getWidth() / 2f, belowPicture, 0));
        AppDriver.waitUntil("the tap", () -> true);
        assertEquals(View.INVISIBLE, label.getVisibility()); // no sound off the picture

        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        AppDriver.waitUntil("the sound", () -> true);

        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Gulls on the quay", label.getText().toString());
        assertTrue(audioService().status().getRequest().getPath().endsWith("/audio/http_____127.0.0.1___8765_files_audio_bell.wav"));
    }

    @Test
    public void smallestHotspotUnderATapWins() {
        Hotspot square = new Hotspot(0, 0, 100, 100, null, Hotspot.RECT_TYPE, "0", 1f);
        Hotspot oval = new Hotspot(40, 40, 20, 20, null, Hotspot.OVAL_TYPE, "1", 1f);
        Hotspot rightSector = new Hotspot(50, 50, 80, 20, 30.0, Hotspot.SECTOR_TYPE, "2", 1f);
        SoundImage soundImage = new SoundImage(null, "harbour.png", Arrays.asList(square, oval, rightSector), "page-5", null);
        assertEquals(oval, soundImage.hotspot(50, 50));
        assertEquals(rightSector, soundImage.hotspot(75, 50));
        assertEquals(square, soundImage.hotspot(50, 75));
        assertNull(soundImage.hotspot(100, 50));
    }

    private static AudioService audioService() {
        AudioService[] bound = new AudioService[1];
        AppDriver.app().bindService(new Intent(AppDriver.app(), AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((AudioService.AudioServiceBinder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        AppDriver.waitUntil("the audio service", () -> bound[0] != null);
        return bound[0];
    }
}
