/*
 * Uses the shared content server, whose request log is cleared before each test, and reads the
 * noticeboard list's row titles. The first test checks the drawer route and the requests behind
 * it. The second checks that a repeat visit only checks the date and reuses the stored board, and
 * the third covers the version 1 settings.
 */
package uk.co.lanbetro.core.noticeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity;

/** Events and news (modules.noticeboard.url): the v2 token flow from the drawer, and the legacy (v1) one. */
@RunWith(RobolectricTestRunner.class)
public class NoticeboardTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.server();
        // Without this, requests left from earlier tests would be counted by the get(0) and size()
        // checks.
        server.clearReceived();
    }

    @Test
    public void eventsAndNewsFromTheDrawerShowTheServersItems() throws Exception {
        AppDriver.installContent();
        // Cleared again after the install, so only requests made from here on are inspected.
        server.clearReceived();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Events and news");
        RecyclerView list = main.findViewById(R.id.rcv_noticeboard_items);
        AppDriver.waitUntil("the server's events", () -> titles(list).equals(List.of("Mill open day")));

        ContentServer.Received auth = server.received("POST", ContentServer.AUTH).get(0);
        // The auth POST sends the configured key as JSON. The bearer on the GET must match the
        // HEAD's, so both calls use the same token.
        assertEquals("{\"key\":\"local-dev-key\"}", auth.body());
        String bearer = server.received("GET", ContentServer.NOTICEBOARD).get(0).header("Authorization");
        assertEquals(bearer, server.received("HEAD", ContentServer.NOTICEBOARD).get(0).header("Authorization"));
        // The fetched board is written to noticeboard.json in the app's files directory.
        assertTrue(new File(AppDriver.app().getFilesDir(), "noticeboard.json").isFile());

        TabLayout tabs = main.findViewById(R.id.tabs_type_selector);
        // The second tab lists a different set of items from the same board.
        tabs.getTabAt(1).select();
        assertEquals(List.of("Market day"), titles(list));
    }

    @Test
    public void nextVisitShowsTheStoredBoardWhileTheServerHasNothingNewer() throws Exception {
        RecyclerView first = Robolectric.buildActivity(NoticeboardActivity.class).setup().get().findViewById(R.id.rcv_noticeboard_items);
        AppDriver.waitUntil("the server's events", () -> titles(first).equals(List.of("Mill open day")));

        RecyclerView next = Robolectric.buildActivity(NoticeboardActivity.class).setup().get().findViewById(R.id.rcv_noticeboard_items);
        // Two HEAD requests mean each visit checked the date. One GET means only the first visit
        // downloaded, so the second list came from what was stored.
        AppDriver.waitUntil("the second date check", () -> server.received("HEAD", ContentServer.NOTICEBOARD).size() == 2);
        assertEquals(List.of("Mill open day"), titles(next));
        assertEquals(1, server.received("GET", ContentServer.NOTICEBOARD).size());
    }

    @Test
    public void legacyNoticeboardAuthorisesWithTheInstanceAndReadsTheV1Shape() throws Exception {
        // API version 1 together with the v1 URL selects the legacy flow, whose auth body names
        // the instance.
        FreshInstall.setTheme("modules.updater.api_version", "1");
        FreshInstall.setTheme("modules.noticeboard.url", server.url(ContentServer.NOTICEBOARD_V1));
        Activity screen = Robolectric.buildActivity(NoticeboardActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rcv_noticeboard_items);
        AppDriver.waitUntil("the server's events", () -> titles(list).equals(List.of("Mill open day")));
        assertTrue(server.received("POST", ContentServer.AUTH).get(0).body().contains("\"instance\":\"local\""));
        assertEquals(1, server.received("GET", ContentServer.NOTICEBOARD_V1).size());
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Rows are counted from the adapter, not from laid-out children, and each row's title is
        // read through UserActions.row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) UserActions.row(list, i).findViewById(R.id.txt_item_title)).getText().toString());
        return titles;
    }
}
