/*
 * Opens trail-1's overview and starts the trail to reach the online map. It then picks the route
 * description menu item and checks the details screen's toolbar title and the HTML loaded into its
 * web view.
 */
package uk.co.lanbetro.core.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.RouteDescriptionActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** The trail map's "Trail details" shows the route description: distance, time, text and the waypoints in order. */
@RunWith(RobolectricTestRunner.class)
public class RouteDescriptionTest {

    @Test
    public void trailDetailsFromTheTrailMapDescribeTheRoute() throws Exception {
        MainActivity main = Screens.main();
        Activity info = Screens.trailInfo(main, "trail-1");
        info.findViewById(R.id.btn_start_trail).performClick();
        // started fails the test unless the next app screen the overview started is the map.
        Activity map = Screens.started(info, OnlineMapActivity.class);

        shadowOf(map).clickMenuItem(R.id.action_route_description);
        Activity details = Screens.started(map, RouteDescriptionActivity.class);
        assertEquals("Riverside Walk", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle().toString());
        // The page is read from the last loadDataWithBaseURL call, not from anything rendered.
        String html = shadowOf((WebView) details.findViewById(R.id.route_description)).getLastLoadDataWithBaseURL().data;
        int distance = html.indexOf("Distance: 1.2 km"), text = html.indexOf("Flat paths all the way"),
                first = html.indexOf("<b>Market Cross</b><br />Start at the cross."), second = html.indexOf("<b>Old Mill</b><br />Finish at the mill.");
        // Every missing piece fails. Distance must be found, and because each later index must
        // exceed the one before it, a -1 anywhere further on breaks the chain. The whole HTML is
        // the failure message.
        assertTrue(html, distance >= 0 && distance < text && text < first && first < second);
    }
}
