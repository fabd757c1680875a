/*
 * Checks the sound image screen's layout and touch handling, and tests SoundImage's hotspot choice
 * directly. The screen test writes a blank picture of a given size over the page bundle's first
 * stored image and sets one rectangular hotspot through the theme. It lays the window out at 480
 * by 800, then finds where the picture is drawn from the ImageView's matrix. tap turns picture
 * coordinates into window coordinates using that drawn rectangle and sends a down and an up. The
 * result is read from the label and from the bound AudioService.
 */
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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.soundimage.Hotspot;
import uk.co.lanbetro.core.modules.soundimage.SoundImage;
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity;

/**
 * A sound image's tall or wide picture shows whole and unstretched above its label and
 * player, and tapping a hotspot of it plays its sound; the smallest hotspot under a tap wins.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundImageTest {

    @Test
    public void aTallOrWidePictureShowsWholeAndOnlyItsHotspotPlays() throws Exception {
        AppDriver.installContent();
        // One hotspot covering the picture's top-left 150 by 200, playing sound '0'; both picture
        // sizes below keep it inside the picture.
        FreshInstall.setTheme("modules.soundimage.harbour.hotspots", new JSONArray("[{x: 0, y: 0, w: 150, h: 200, type: 'rect', sound: '0'}]"));
        // 180 by 360 is tall and 360 by 240 is wide, so both directions of fitting are checked.
        showsWholeAndOnlyItsHotspotPlays(180, 360);
        showsWholeAndOnlyItsHotspotPlays(360, 240);
    }

    /** Content's picture, w by h, fills its view unstretched with the label and player on screen. */
    private static void showsWholeAndOnlyItsHotspotPlays(int w, int h) throws Exception {
        File stored = LanbeTroBundleManager.getBundle(AppDriver.app(), "page-5", "PageBundles", "page", PageBundle.class).getImagePaths()[0];
        // Overwriting the stored file changes the picture the screen loads without changing any
        // other content.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", stored);
        Activity screen = AppDriver.launch(SoundImageActivity.Companion.createIntent(AppDriver.app(), "harbour"));
        assertEquals("Harbour sounds", screen.getTitle().toString());
        assertTrue(ContentScreens.shows(screen.getWindow().getDecorView(), "The quay"));
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out by hand so its views get sizes and positions in
        // the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        ImageView image = screen.findViewById(R.id.soundImageView);
        TextView label = screen.findViewById(R.id.selectedSoundLabel);
        RectF picture = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(picture); // where the picture is drawn in its view
        // Width over height must match the bitmap's within 0.02; for 180 by 360 that ratio is 0.5.
        assertEquals(w / (float) h, picture.width() / picture.height(), 0.02f); // unstretched
        assertEquals(image.getWidth(), picture.width(), 1f); // filling its view, as the touch mapping takes it
        assertEquals(image.getHeight(), picture.height(), 1f);
        for (View below : new View[] {label, screen.findViewById(R.id.lyt_progress)}) {
            int[] at = new int[2];
            below.getLocationInWindow(at);
            // Each view must have some height, and its bottom edge in the window must lie within
            // the 800-pixel height.
            assertTrue(below.getHeight() > 0 && at[1] + below.getHeight() <= 800); // on screen
        }

        // The point (w-10, h-10), which is 170,350 or 350,230, lies outside the 150 by 200 hotspot
        // for both sizes.
        tap(root, image, picture, w - 10, h - 10);
        assertEquals(View.INVISIBLE, label.getVisibility()); // no sound outside the hotspot
        // (75, 100) is the centre of the hotspot.
        tap(root, image, picture, 75, 100);

        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Gulls on the quay", label.getText().toString());
        // The bound audio service's request must end with the bell file, the sound this content
        // gives the hotspot.
        assertTrue(audioService().status().getRequest().getPath().endsWith("/audio/http_____127.0.0.1___8765_files_audio_bell.wav"));
    }

    /** Taps the point (x, y) of the picture where it is drawn. */
    private static void tap(View root, ImageView image, RectF picture, float x, float y) {
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // scale is drawn pixels per bitmap pixel: if a 180-wide bitmap is drawn 300 wide, scale is
        // 5/3 and x = 75 lands 125 pixels right of the picture's left edge.
        float scale = picture.width() / image.getDrawable().getIntrinsicWidth();
        // Adds the view's position in the window and the picture's offset within the view.
        float tapX = at[0] + picture.left + x * scale, tapY = at[1] + picture.top + y * scale;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, sent from the root so it
        // follows the normal touch path.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tapX, tapY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tapX, tapY, 0));
        AppDriver.waitUntil("the tap", () -> true);
    }

    @Test
    public void smallestHotspotUnderATapWins() {
        // The square covers the whole test area, and the oval spans 40 to 60 on both axes.
        Hotspot square = new Hotspot(0, 0, 100, 100, null, Hotspot.RECT_TYPE, "0", 1f);
        Hotspot oval = new Hotspot(40, 40, 20, 20, null, Hotspot.OVAL_TYPE, "1", 1f);
        Hotspot rightSector = new Hotspot(50, 50, 80, 20, 30.0, Hotspot.SECTOR_TYPE, "2", 1f);
        SoundImage soundImage = new SoundImage(null, "harbour.png", Arrays.asList(square, oval, rightSector), "page-5", null);
        // (50, 50) is inside both the square and the oval, and the smaller oval wins.
        assertEquals(oval, soundImage.hotspot(50, 50));
        assertEquals(rightSector, soundImage.hotspot(75, 50));
        // Outside the oval, (50, 75) gets the square.
        assertEquals(square, soundImage.hotspot(50, 75));
        // A point at x = 100 is expected to match none of the three.
        assertNull(soundImage.hotspot(100, 50));
    }

    private static AudioService audioService() {
        AudioService[] bound = new AudioService[1];
        // BIND_AUTO_CREATE starts the service if needed; the connection stores the binder's
        // service in a one-element array, because a lambda can only capture an effectively final
        // variable.
        AppDriver.app().bindService(new Intent(AppDriver.app(), AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((AudioService.AudioServiceBinder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // Waits until onServiceConnected has filled the array.
        AppDriver.waitUntil("the audio service", () -> bound[0] != null);
        return bound[0];
    }
}
