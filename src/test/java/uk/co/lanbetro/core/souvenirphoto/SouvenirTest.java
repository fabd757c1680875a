/*
 * Runs the souvenir photo screen once for each shipped frame name, passed in through the
 * parameterised runner's constructor. The first test feeds the camera view a hand-built JPEG and
 * takes the photo. It then decodes the saved picture.jpg to check its layout and colours, and
 * finally saves and shares it. The second test blocks the output path and waits for the progress
 * dialog to close.
 */
package uk.co.lanbetro.core.souvenirphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity;

/**
 * From the screen a place's souvenir item opens, with each frame the app ships for content
 * to name (a blue border). The camera hands over a portrait JPEG, red above blue, whose EXIF
 * orientation says "turn 90 degrees clockwise": the souvenir must come out landscape, blue left
 * and red right, across the top of the square under the frame. Native graphics for real JPEG
 * coding; no content server, which a native-graphics sandbox can't share with the others.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SouvenirTest {

    /**
     * Each array is one run, and each run is named after its frame.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> frames() {
        return Arrays.asList(new Object[][] {{"souvenir_frame_preview"}, {"souvenir_frame_output"}});
    }

    /**
     * Frame name for this run, passed as the only IMAGE_NAMES entry.
     */
    private final String frame;

    public SouvenirTest(String frame) {
        this.frame = frame;
    }

    @Test
    public void aFramedSelfieIsTurnedAsItsExifSaysThenSavedAndShared() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = AppDriver.launch(new Intent(AppDriver.app(), SouvenirActivity.class)
                .putStringArrayListExtra("IMAGE_NAMES", new ArrayList<>(List.of(frame)))
                .putStringArrayListExtra("DESCRIPTIONS", new ArrayList<>(List.of("Say cheese!"))));
        // The help overlay's background is tapped first, as a user would, before the camera
        // buttons are used.
        screen.findViewById(R.id.help_overlay_background).performClick();
        ((CameraView) screen.findViewById(R.id.souvenirCamera)).setPicture(portraitJpegTurnedByExif());
        screen.findViewById(R.id.takePhoto).performClick();
        // Waits for the savePhoto view to appear, which marks the review state.
        AppDriver.waitUntil("the photo to be reviewed", () -> screen.findViewById(R.id.savePhoto) != null);

        File saved = new File(screen.getExternalFilesDir("Pictures"), "picture.jpg");
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // In the 640-wide result, y = 160 holds blue on the left half and red on the right; y =
        // 480 is black under the photo, and x = 10 at that height is the frame.
        assertEquals(640, photo.getWidth());
        assertTrue(isMostly(photo.getPixel(160, 160), Color.BLUE));
        assertTrue(isMostly(photo.getPixel(480, 160), Color.RED));
        assertTrue(isMostly(photo.getPixel(320, 480), Color.BLACK));
        assertTrue(isMostly(photo.getPixel(10, 480), 0xFF1565C0)); // the frame

        screen.findViewById(R.id.savePhoto).performClick();
        // The save confirmation is read from the dialog's standard message view.
        assertEquals("Photo saved", ((TextView) AppDriver.showingDialog().findViewById(android.R.id.message)).getText().toString());
        screen.findViewById(R.id.sharePhoto).performClick();
        // Sharing starts a chooser that wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Share your souvenir photo", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // The stream is a content URI under the provider's external_files path, not a file path.
        assertEquals("content://uk.co.lanbetro.core.provider/external_files/Pictures/picture.jpg",
                share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void aPhotoThatCannotBeWrittenTakesAwayTheTakingPhotoMessage() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = AppDriver.launch(new Intent(AppDriver.app(), SouvenirActivity.class)
                .putStringArrayListExtra("IMAGE_NAMES", new ArrayList<>(List.of(frame))));
        // A directory named picture.jpg is made where the photo would go, so the photo cannot be
        // written there as a file.
        assertTrue(new File(screen.getExternalFilesDir("Pictures"), "picture.jpg").mkdirs());
        screen.findViewById(R.id.help_overlay_background).performClick();
        screen.findViewById(R.id.takePhoto).performClick();
        Dialog taking = AppDriver.showingDialog();
        assertTrue(taking instanceof ProgressDialog);
        // The progress dialog must close even though the write fails.
        AppDriver.waitUntil("the taking-photo message to go", () -> !taking.isShowing());
    }

    /** A 40x80 JPEG, red top half, blue bottom half, with an EXIF block giving orientation 6. */
    private static byte[] portraitJpegTurnedByExif() {
        // The bitmap is filled blue, then its top 40 of 80 rows are painted red.
        Bitmap picture = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) picture.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] jpeg = out.toByteArray();
        int[] app1 = {0xFF, 0xE1, 0x00, 0x22, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 0x2A, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        // The segment is placed straight after the first two bytes, the JPEG start-of-image
        // marker, ahead of the encoder's own segments.
        withExif.write(jpeg, 0, 2);
        for (int b : app1) withExif.write(b);
        withExif.write(jpeg, 2, jpeg.length - 2);
        return withExif.toByteArray();
    }

    private static boolean isMostly(int pixel, int color) {
        // Each channel must differ by less than 60: a pixel of (200, 30, 40) counts as red, since
        // 255 minus 200 is 55.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }
}
