/*
 * Checks the animation screen reached from place-1's chooser. With camera permission granted, it
 * shows the GIF over an open camera view and closes when its button is tapped. Without that
 * permission, it asks once and shows a toast when refused. It does not ask again after the screen
 * is paused and resumed.
 */
package uk.co.lanbetro.core.animated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity;

/** The Market Cross's extra content (app.json) offers an animation shown over the camera. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedImageTest {

    @Test
    public void theAnimationPlaysOverTheLiveCamera() throws Exception {
        AppDriver.installContent();
        // The camera is granted before the screen opens, so the camera view can open without a
        // permission request.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity chooser = UserActions.extraContentOf("place-1");
        UserActions.tapItem(chooser, "Animation");
        Activity animated = AppDriver.followStarted(chooser);
        assertTrue(animated instanceof AnimatedImageActivity);
        assertEquals("additional/animation.gif", animated.getIntent().getStringExtra("IMAGE_NAME"));
        // The camera view must report that it is open, not just that it exists.
        assertTrue(((CameraView) animated.findViewById(R.id.cameraView)).isCameraOpened());
        // A non-null drawable shows that the GIF named in IMAGE_NAME was loaded into the image
        // view.
        assertNotNull(((ImageView) animated.findViewById(R.id.imgGif)).getDrawable());

        animated.findViewById(R.id.btnClose).performClick();
        assertTrue(animated.isFinishing());
    }

    @Test
    public void aRefusedCameraIsToldOnceAndNotAskedForAgain() throws Exception {
        AppDriver.installContent();
        // Only location is granted, so the screen has to request the camera itself.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); // as onboarding asked
        Activity chooser = UserActions.extraContentOf("place-1");
        UserActions.tapItem(chooser, "Animation");
        // The screen is built by hand from the started intent, and the controller is kept so that
        // pause and resume can be driven later.
        ActivityController<AnimatedImageActivity> screen = Robolectric.buildActivity(AnimatedImageActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial is delivered with the request's own code, so the screen treats it as the
        // answer to its own request.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission was not granted.", ShadowToast.getTextOfLatestToast());
        screen.pause().resume();
        // A pause and resume that made a new request would replace the last recorded one; keeping
        // the same object shows the screen did not ask again.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }
}
