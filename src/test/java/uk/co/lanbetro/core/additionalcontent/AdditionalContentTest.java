/*
 * Checks the bar for a place's extra content, driving the app from a deep link to the place screen
 * and then through each screen that the bar starts. The first test taps the bar on place-1, which
 * leads to a chooser listing two items; one item goes to a browser and the other to the animation
 * screen. The second test covers place-2, whose bar appears only once a location fix arrives and
 * which opens its single item straight away, with no chooser. Each test opens its place through
 * openPlace, after content has been installed by the @Before method.
 */
package uk.co.lanbetro.core.additionalcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity;
import uk.co.lanbetro.core.modules.soundimage.SoundImageAudioPlayerFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** A place's extra-content bar opens the chooser of its extra content, or its only item. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalContentTest {

    /**
     * This runs before every test, so each place screen reads freshly installed content.
     */
    @Before
    public void install() throws Exception {
        AppDriver.installContent();
    }

    @Test
    public void barOpensTheChooserWhoseItemsOpenTheWebsiteAndTheAnimation() {
        // place-1 shows its bar without a location, and the bar's title and subtitle come from
        // that place's content.
        Activity place = openPlace("place-1");
        View bar = place.findViewById(R.id.lytAdditionalContentBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("More to see", ((TextView) place.findViewById(R.id.txtAdditionalContentCTATitle)).getText().toString());
        assertEquals("Open the website", ((TextView) place.findViewById(R.id.txtAdditionalContentCTASubtitle)).getText().toString());

        bar.performClick();
        // Clicking the bar does not open the chooser in the test. The intent the bar started is
        // taken from the place screen and built into a live activity here.
        Activity chooser = AppDriver.launch(ContentScreens.started(place, AdditionalContentActivity.class));
        ViewGroup items = chooser.findViewById(R.id.lytContentContainer);
        // The chooser has exactly two rows, and the checks below depend on their order: the
        // website first, then the animation.
        assertEquals(2, items.getChildCount());
        assertTrue(ContentScreens.shows(items.getChildAt(0), "Website"));
        assertTrue(ContentScreens.shows(items.getChildAt(1), "Animation"));

        // The website row starts an ACTION_VIEW intent for the page's address rather than an
        // in-app screen, so only the raw intent is checked.
        items.getChildAt(0).performClick();
        Intent web = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8765/files/more.html", web.getDataString());

        // The animation row starts AnimatedImageActivity, which is given the GIF's path under the
        // content folder in its IMAGE_NAME extra.
        items.getChildAt(1).performClick();
        Intent gif = ContentScreens.started(chooser, AnimatedImageActivity.class);
        assertEquals("additional/animation.gif", gif.getStringExtra("IMAGE_NAME"));
    }

    @Test
    public void locationOnlyBarShowsAtThePlaceAndOpensItsOnlyItemTheSoundImage() {
        // The location permissions are granted before the place opens, so the place screen can
        // receive the fix simulated below.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity place = openPlace("place-2");
        View bar = place.findViewById(R.id.lytAdditionalContentBar);
        // Before any fix arrives, the location-only bar stays GONE.
        assertEquals(View.GONE, bar.getVisibility());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.2859);
        here.setLongitude(-0.7566);
        here.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are set because Android treats a
        // Location without them as incomplete.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The condition is already true, so this wait returns at its first check. It sits here so
        // the simulated fix is handled before the bar is read again.
        AppDriver.waitUntil("the location", () -> true);

        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        // With only one item, the bar starts SoundImageActivity directly, and the item's name is
        // passed under the fragment's argument key.
        Intent sounds = ContentScreens.started(place, SoundImageActivity.class);
        assertEquals("harbour", sounds.getStringExtra(SoundImageAudioPlayerFragment.ARG_SOUND_IMAGE_NAME));
    }

    /**
     * Builds MainActivity, hands it a place deep link for the given id, and then launches the
     * PlaceActivity that the link started.
     */
    private static Activity openPlace(String id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentBuilderKt.handleUrl(main, false, "wt://place/" + id, null, null, null);
        return AppDriver.launch(ContentScreens.started(main, PlaceActivity.class));
    }
}
