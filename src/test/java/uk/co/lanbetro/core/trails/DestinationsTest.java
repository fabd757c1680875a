/*
 * Tests the Destinations map screen. A helper turns place-3 into a destination and tags trail-1
 * with its badge group. With one matching trail, choosing the pin and pressing the action button
 * starts that trail's overview. With trail-3 tagged too, the button starts the trail cards with
 * both ids. A click on the map away from a pin clears the choice, and the button then shows the
 * cards for all trails inside MainActivity.
 */
package uk.co.lanbetro.core.trails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;

/**
 * Pick a destination on the map, then its trails. The served content has no destination
 * (a place tagged DestinationInfoPlace sharing a badge group with trails), so the Heron Pool
 * (badge group "nature") is made one here, with the Riverside Walk tagged "nature".
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationsTest {

    @Test
    public void choosingADestinationWithOneTrailOpensThatTrail() throws Exception {
        MainActivity main = destinationAtHeronPool();
        Fragment screen = Screens.drawer(main, "Destinations");
        GoogleMap map = Screens.map(screen, R.id.mapView);
        // The pins are placed asynchronously, so the test waits until at least one marker exists
        // before reading it.
        AppDriver.waitUntil("the destination pins", () -> !map.getMarkers().isEmpty());
        Marker pin = map.getMarkers().get(0);
        assertEquals("Heron Pool", pin.getTitle());
        // Until a pin is chosen, the header shows the prompt instead of a place name.
        assertEquals("Choose a destination", header(screen));

        map.clickMarker(pin);
        assertEquals("Heron Pool", header(screen));
        // With exactly one trail in the destination's badge group, the action button starts
        // TrailInfoActivity with that trail's id.
        screen.getView().findViewById(R.id.btnActionButton).performClick();
        Intent trail = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailInfoActivity.class.getName(), trail.getComponent().getClassName());
        assertEquals("trail-1", trail.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));
    }

    @Test
    public void aDestinationWithSeveralTrailsListsThemAndTappingTheMapGoesBackToAllTrails() throws Exception {
        MainActivity main = destinationAtHeronPool();
        // trail-3 joins the "nature" badge group as well, so the destination now matches two
        // trails.
        Screens.editBundle("Trails", "trail-3", json -> json.optJSONArray("badgeGroups").put("nature"));
        Fragment screen = Screens.drawer(main, "Destinations");
        GoogleMap map = Screens.map(screen, R.id.mapView);
        AppDriver.waitUntil("the destination pins", () -> !map.getMarkers().isEmpty());

        map.clickMarker(map.getMarkers().get(0));
        screen.getView().findViewById(R.id.btnActionButton).performClick();
        Intent trails = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailCardsActivity.class.getName(), trails.getComponent().getClassName());
        // The ids are compared as sets, so their order in the extra does not matter.
        assertEquals(Set.of("trail-1", "trail-3"), new HashSet<>(trails.getStringArrayListExtra(TrailCardsFragment.ARG_TRAIL_IDS)));

        // The click lands on the map rather than on a marker, which clears the selection and
        // brings back the prompt.
        map.clickMap(new LatLng(51.3, -0.7));
        assertEquals("Choose a destination", header(screen));
        screen.getView().findViewById(R.id.btnActionButton).performClick();
        AppDriver.waitUntil("the trails", () -> true);
        // With nothing selected, the button replaces the content of MainActivity with the cards
        // fragment instead of starting a new activity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrailCardsFragment);
    }

    /**
     * Both bundle edits are made after MainActivity is created and before callers open the
     * Destinations screen.
     */
    private static MainActivity destinationAtHeronPool() throws Exception {
        MainActivity main = Screens.main();
        Screens.editBundle("PageBundles", "place-3", json -> json.optJSONArray("badgeGroups").put("DestinationInfoPlace"));
        Screens.editBundle("Trails", "trail-1", json -> json.optJSONArray("badgeGroups").put("nature"));
        return main;
    }

    /**
     * Reads the title text above the map, which holds either the prompt or the chosen place's
     * name.
     */
    private static String header(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.txtSelectedContentTitle)).getText().toString();
    }
}
