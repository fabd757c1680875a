/*
 * Checks rich content pages built from the installed content: the HTML loaded into the page's
 * WebView, what tapping its image and document links starts, the theme switch that sends images to
 * the gallery, and location-only content toggled by the reader's position. Each test reaches its
 * screen the way a route link does, since open starts MainActivity with a route URL and launches
 * whatever screen it started. Content is installed before every test, and assertions read the
 * WebView through Robolectric's shadow rather than a drawn page.
 */
package uk.co.lanbetro.core.richcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.gallery.GalleryActivity;
import uk.co.lanbetro.core.modules.gallery.GalleryFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.ImageViewActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;

/** A rich content page shows its content items, and its images and documents open. */
@RunWith(RobolectricTestRunner.class)
public class RichContentPageTest {
    /**
     * Relative path of the page's image as it appears in the loaded HTML; the same string is
     * tapped as a link and later resolved against the page's base URL to reach the file on disk.
     */
    private static final String IMAGE = "images/http_____127.0.0.1___8765_files_images_market-cross.png";

    @Before
    public void install() throws Exception {
        AppDriver.installContent();
    }

    @Test
    public void pageShowsItsContentAndOpensAnImageAndItsPdf() throws Exception {
        Activity page = open("wt://page/page-4", RichContentActivity.class);
        WebView web = page.findViewById(R.id.webViewMain);
        // The last loadDataWithBaseURL call holds the generated page, and its data field is the
        // HTML string.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Riverford grew up around a ford, a mill and a castle.</p>"));
        assertTrue(html.contains("<p class='collapsed-title mceEditable highlight-uneditable'>Read more</p>"));
        assertTrue(html.contains("src='" + IMAGE + "'"));
        assertTrue(html.contains("<div class='fader-caption'>Then and now</div>"));
        // Audio items appear as elements carrying both the stored file path and the id of the
        // bundle that owns it.
        assertTrue(html.contains("file='audio/http_____127.0.0.1___8765_files_audio_guide.mp3' bundle='page-4'"));

        assertTrue(ContentScreens.tapLink(web, IMAGE));
        Activity viewer = AppDriver.launch(ContentScreens.started(page, ImageViewActivity.class));
        // Waits until the viewer's ImageView holds a drawable, since the image may finish loading
        // after launch.
        ContentScreens.waitOnClock("the image", () -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);

        assertTrue(ContentScreens.tapLink(web, "documents/http_____127.0.0.1___8765_files_docs_heron-leaflet.pdf"));
        // A PDF link starts a VIEW intent whose data is a content URI from the app's provider, not
        // an app screen.
        Intent pdf = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("uk.co.lanbetro.core.provider", pdf.getData().getAuthority());
        assertTrue(pdf.getData().getPath().endsWith("heron-leaflet.pdf"));
        // read() gives -1 only at end of stream, so a value of zero or more proves the provider
        // serves at least one byte of the leaflet.
        assertTrue(page.getContentResolver().openInputStream(pdf.getData()).read() >= 0);
    }

    @Test
    public void imageOpensTheGalleryWhenConfiguredAndAFadeImageOpensTheFader() throws Exception {
        // With this theme key set, tapping an image starts GalleryActivity instead of
        // ImageViewActivity.
        FreshInstall.setTheme("modules.page.imagegallery_for_fullscreen", true);
        Activity page = open("wt://page/page-4", RichContentActivity.class);
        WebView web = page.findViewById(R.id.webViewMain);
        ContentScreens.tapLink(web, IMAGE);
        Intent gallery = ContentScreens.started(page, GalleryActivity.class);
        String path = gallery.getStringArrayListExtra(GalleryFragment.ARG_IMAGE_PATHS).get(0);
        // The path is passed as the failure message so a failing run names the file that was
        // missing.
        assertTrue(path, new File(path).isFile());
        ViewGroup shown = AppDriver.launch(gallery).findViewById(R.id.gallery_view);
        shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertNotNull(((ImageView) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)).getDrawable());

        // The base URL's path is the folder the page's relative links resolve against, so joining
        // it with IMAGE gives the image file.
        String base = Uri.parse(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl).getPath();
        // The copy's name ends in _fade, and tapping it is expected to start ImageFaderActivity
        // rather than the plain viewer; Files.copy throws if the target already exists.
        Files.copy(new File(base, IMAGE).toPath(), new File(base, "images/market_fade.png").toPath());
        ContentScreens.tapLink(web, "images/market_fade.png");
        Activity fader = AppDriver.launch(ContentScreens.started(page, ImageFaderActivity.class));
        assertNotNull(((ImageView) fader.findViewById(R.id.img_fader_before)).getDrawable());
    }

    @Test
    public void locationOnlyContentShowsOnlyAtThePlace() {
        // Both location permissions are granted before the place screen opens.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity place = open("wt://place/place-1", PlaceActivity.class);
        WebView web = place.findViewById(R.id.webViewMain);
        moveTo(51.2919, -0.7556);
        // At the first spot the page's last script hides the location content, and at the second
        // it shows it.
        assertEquals("hideLocationContent()", shadowOf(web).getLastEvaluatedJavascript());
        moveTo(51.2870, -0.7526);
        assertEquals("showLocationContent()", shadowOf(web).getLastEvaluatedJavascript());
    }

    private static Activity open(String url, Class<? extends Activity> screen) {
        Intent launch = new Intent(AppDriver.app(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // launch builds the screen from the intent MainActivity started for the route, checked to
        // be of the expected class.
        return AppDriver.launch(ContentScreens.started(main, screen));
    }

    /** The person walks on for ten seconds, then GPS reports this spot. */
    private static void moveTo(double latitude, double longitude) {
        // The main looper's clock moves on ten seconds before each fix, so successive fixes are
        // spaced apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        UserActions.standAt(latitude, longitude);
    }
}

