/*
 * Checks the AR photo gallery end to end. After content is installed, place-1's stored metadata is
 * edited to add the gallery badge group and its AR fields, and the bundle cache is cleared so the
 * edit is read. The user is placed near the gallery's start point and opens the gallery from the
 * place's chooser. After the guidance is started, the test polls the AR scene until a photo anchor
 * appears, then checks the photo's image and that tapping it opens place-1.
 */
package uk.co.lanbetro.core.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import pro.streem.ar.sceneform.AnchorNode;
import pro.streem.ar.sceneform.rendering.ViewRenderable;
import pro.streem.ar.sceneform.ux.ArFragment;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.ar.ArPhotoGalleryActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;

/**
 * The served content has no AR photos, so after the install the Market Cross is given the
 * _argallery badge group and the ar_ fields a CMS sets, with a fixed start position.
 */
@RunWith(RobolectricTestRunner.class)
public class ArPhotoGalleryTest {

    @Test
    public void theOldPhotoIsPlacedInTheSceneAndOpensItsPlace() throws Exception {
        AppDriver.installContent();
        // This is the installed copy of the metadata, so the edit changes only what the app reads
        // in this test.
        File meta = FreshInstall.stored("PageBundles/place-1/en/metadata.json");
        JSONObject json = new JSONObject(Files.readString(meta.toPath()));
        json.getJSONArray("badgeGroups").put("_argallery");
        // The AR values are stored as strings, which is the form in which the metadata carries
        // them.
        json.getJSONObject("metadata").put("ar_width", "2").put("ar_height", "1.5").put("ar_elevation", "1").put("ar_orientation", "0")
                .put("ar_gallery_start_latitude", "51.2868").put("ar_gallery_start_longitude", "-0.7526")
                .put("ar_gallery_start_bearing", "0").put("ar_gallery_start_description", "Stand by the bench");
        Files.writeString(meta.toPath(), json.toString());
        // Without this, bundles already read before the edit would be served from the cache.
        LanbeTroBundleManager.clearCache();

        // This spot is 0.0001 degrees of latitude north of the start point, about 11 m, so the
        // user is near it but not exactly on it.
        UserActions.standAt(51.2869, -0.7526);
        // a device without the Play Store: ARCore's install service can't be bound
        shadowOf(AppDriver.app()).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
        // The chooser now offers "Photo gallery" because of the badge group added above.
        Activity chooser = UserActions.extraContentOf("place-1");
        UserActions.tapItem(chooser, "Photo gallery");
        FragmentActivity gallery = (FragmentActivity) AppDriver.followStarted(chooser);
        assertTrue(gallery instanceof ArPhotoGalleryActivity);
        // The gallery opens with a dialog, which must be confirmed before the guidance is shown.
        AppDriver.confirmDialog();
        // The guidance text is the ar_gallery_start_description written into the metadata.
        assertEquals("Stand by the bench", UserActions.text(gallery, R.id.txt_guidance_description));
        // Tapping the guidance panel starts the timed guidance steps.
        gallery.findViewById(R.id.lyt_guidance).performClick();
        // the guidance steps count real seconds (ground scan, stand still, ready): about 15 s
        AnchorNode photo = null;
        // The loop polls for up to 30 s of real time. On each pass it advances the main looper by
        // 250 ms and then sleeps 250 ms, so both the Robolectric clock and the real clock move
        // forward.
        for (long end = System.currentTimeMillis() + 30_000; photo == null && System.currentTimeMillis() < end; Thread.sleep(250)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The AR fragment and its scene view may not exist yet, so each pass looks them up
            // again and checks for null.
            ArFragment ar = (ArFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.arFragment);
            // The photo is the first AnchorNode among the scene's top-level children.
            if (ar != null && ar.getArSceneView() != null) photo = (AnchorNode) ar.getArSceneView().getScene().getChildren()
                    .stream().filter(n -> n instanceof AnchorNode).findFirst().orElse(null);
        }
        assertNotNull("no photo placed", photo);
        // The photo is drawn through a ViewRenderable whose layout holds an image view, and that
        // view must have a drawable loaded.
        assertNotNull(((ImageView) ((ViewRenderable) photo.getRenderable()).getView().findViewById(R.id.photo)).getDrawable());
        photo.performTap();
        Intent place = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        // The page id is passed under the full extra key string, not under a constant.
        assertEquals("place-1", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
    }
}
