/*
 * Drives a then-and-now fade link from content through to the fader screen. Content is installed
 * and MainActivity opens straight on the page-4 route; the rich-content screen it starts is
 * launched, and the fade link is tapped in that screen's WebView. The fader screen that the page
 * then starts is launched with choreographer frames paused. The test checks that both image views
 * hold bitmaps, that a tap on the second image reveals the controls, and that moving the slider
 * sets complementary alphas on the two images.
 */
package uk.co.lanbetro.core.staticimagefader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity;

/** A then-and-now link of a page cross-fades its two images; a tap hands the fade to the slider. */
@RunWith(RobolectricTestRunner.class)
public class StaticImageFaderTest {

    @Test
    public void fadeLinkShowsBothImagesAndTheSliderCrossFadesThem() throws Exception {
        AppDriver.installContent();
        Intent launch = new Intent(AppDriver.app(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, "wt://page/page-4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Activity page = AppDriver.launch(ContentScreens.started(main, RichContentActivity.class));
        WebView web = page.findViewById(R.id.webViewMain);
        // The assertion needs ContentScreens.tapLink to return true for this link; the fade screen
        // itself is only picked up later, from what the page started.
        assertTrue(ContentScreens.tapLink(web, "wt://fade/x/http_____127.0.0.1___8765_files_images_before.png/y/http_____127.0.0.1___8765_files_images_after.png"));

        // The fade runs for as long as the screen shows; frames come with the clock, as on a display.
        ShadowChoreographer.setPaused(true);
        // Built from the screen the page started, and only after frames were paused, so the alphas
        // read below come from the slider rather than from a running animation.
        Activity fader = AppDriver.launch(ContentScreens.started(page, StaticImageFaderActivity.class));
        ImageView then = fader.findViewById(R.id.img_first);
        ImageView now = fader.findViewById(R.id.img_second);
        assertNotNull(((BitmapDrawable) then.getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) now.getDrawable()).getBitmap());

        // The tap on the second image is what brings up the controls layout, so the slider is only
        // moved after the layout is seen to be visible.
        now.performClick();
        assertEquals(View.VISIBLE, fader.findViewById(R.id.lyt_controls).getVisibility());
        ((SeekBar) fader.findViewById(R.id.sli_seek_bar)).setProgress(30);
        // Progress 30 gives the first image 1 − 30/100 = 0.7 and the second image 30/100 = 0.3, so
        // the expected values assume a slider range of 0 to 100, with the second image tracking
        // the slider.
        assertEquals(0.7f, then.getAlpha(), 0.001f);
        assertEquals(0.3f, now.getAlpha(), 0.001f);
    }
}
