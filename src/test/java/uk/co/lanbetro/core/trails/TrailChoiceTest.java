/*
 * Tests how trails are browsed and opened from the drawer's Trails screen, from tag links and from
 * the premium list. Each test taps a row and uses opened() to drain the queue of started intents
 * and return the trail id sent to the overview. Theme settings are changed through FreshInstall
 * and bundles are edited through Screens. The cases cover every card type, the classic card
 * without its banner, the plain list when cards are off, unticking the premium filters, and a
 * password given through a badge group, which is asked for again after a wrong entry and
 * remembered after a right one.
 */
package uk.co.lanbetro.core.trails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** Browse the trails (cards or list), choose one, and the premium and password rules on the way. */
@RunWith(RobolectricTestRunner.class)
public class TrailChoiceTest {

    @Test
    public void cardsListTheTrailsThatCanBeWalkedAndATapOpensOne() throws Exception {
        MainActivity main = Screens.main();
        View screen = Screens.drawer(main, "Trails").getView();
        RecyclerView list = screen.findViewById(R.id.rcvTrailsList);
        // the paid Heron Trail (unpaid) and the Castle Trail (media not downloaded) are left out
        assertEquals(1, list.getAdapter().getItemCount());
        // The row is tapped before its text is read, and the tap is what opened() later finds.
        Screens.tapRow(list, 0);
        assertTrue(Screens.text(list).contains("Riverside Walk"));
        assertEquals("trail-1", opened(main));
    }

    @Test
    public void everyCardTypeListsTheTrail() throws Exception {
        MainActivity main = Screens.main();
        // The drawer is reopened for each card type, so the list is rebuilt with the new setting;
        // each assertion carries the type as its message, so a failure names the card type that
        // failed.
        for (String type : new String[]{"simple", "three", "icon", "icon_border", "split", "diamond", "split_detail"}) {
            FreshInstall.setTheme("modules.trails.card_type", type);
            RecyclerView list = Screens.drawer(main, "Trails").getView().findViewById(R.id.rcvTrailsList);
            Screens.tapRow(list, 0);
            assertTrue(type, Screens.text(list).contains("Riverside Walk"));
            // opened() drains the queue of started intents, so each pass through the loop sees
            // only the overview that its own tap started.
            assertEquals(type, "trail-1", opened(main));
        }
    }

    @Test
    public void classicCardOfATrailWithoutItsNamedBannerShowsNoImage() throws Exception {
        MainActivity main = Screens.main();
        FreshInstall.setTheme("modules.trails.card_type", "classic");
        // the Riverside Walk keeps its header image but names a banner it never downloaded
        Screens.editBundle("Trails", "trail-1", json -> json.put("bannerImageName", "riverside-banner.jpg"));
        RecyclerView list = Screens.drawer(main, "Trails").getView().findViewById(R.id.rcvTrailsList);
        Screens.tapRow(list, 0);
        assertTrue(Screens.text(list).contains("Riverside Walk"));
        // Even though the trail still has a header image, the classic card's header view is GONE
        // because the named banner is missing.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgHeader).getVisibility());
        assertEquals("trail-1", opened(main));
    }

    @Test
    public void aTagsTrailLinkOpensThePlainListWhenCardsAreOff() throws Exception {
        // The setting is changed before MainActivity is built.
        FreshInstall.setTheme("modules.trails.use_cards", false);
        MainActivity main = Screens.main();
        // The tag link is handled directly from MainActivity, with the remaining arguments null.
        IntentBuilderKt.handleUrl(main, false, "wt://trails/tag/walks", null, null, null);
        Activity trails = AppDriver.launch(ContentScreens.started(main, TrailsListActivity.class));
        RecyclerView list = Screens.screen(trails, TrailsListFragment.class).getView().findViewById(R.id.rcv_trails_list);
        Screens.tapRow(list, 0);
        assertTrue(Screens.text(list).contains("Riverside Walk"));
        // The walks tag lists a single trail.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("trail-1", opened(trails));
    }

    @Test
    public void premiumListOffersThePaidTrailUntilItsFiltersAreUnticked() throws Exception {
        MainActivity main = Screens.main();
        // The premium=true query sends the tag link to TrailCardsActivity, and the premium list
        // includes the paid Heron Trail.
        IntentBuilderKt.handleUrl(main, false, "wt://trails/tag/_premium_heron_trail?premium=true", null, null, null);
        Activity cards = Screens.started(main, TrailCardsActivity.class);
        View screen = cards.getWindow().getDecorView();
        assertTrue(Screens.text(screen.findViewById(R.id.rcvTrailsList)).contains("Heron Trail"));

        ((CheckBox) screen.findViewById(R.id.tog_individual)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.tog_bundles)).setChecked(false);
        // With both filters unticked, no trail is listed and the empty layout is shown in place of
        // the list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyt_empty).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rcvTrailsList)).getAdapter().getItemCount());
    }

    @Test
    public void passwordProtectedTrailOpensOnlyWithItsPasswordAndRemembersIt() throws Exception {
        MainActivity main = Screens.main();
        // no served trail has a password, so the Riverside Walk gets one
        Screens.editBundle("Trails", "trail-1", json -> json.getJSONArray("badgeGroups").put("_password_otter"));
        RecyclerView list = Screens.drawer(main, "Trails").getView().findViewById(R.id.rcvTrailsList);
        Screens.tapRow(list, 0);
        Dialog ask = AppDriver.showingDialog();
        // The first attempt uses the wrong password, "heron".
        Screens.find(ask.getWindow().getDecorView(), EditText.class).setText("heron");
        AppDriver.confirmDialog();
        Dialog again = AppDriver.showingDialog();
        // A wrong password brings up a new dialog rather than reusing the first one, and no
        // overview is started.
        assertNotSame(ask, again);
        assertEquals(null, opened(main));
        Screens.find(again.getWindow().getDecorView(), EditText.class).setText("otter");
        AppDriver.confirmDialog();
        assertEquals("trail-1", opened(main));

        // The second tap opens the trail without a dialog, because the accepted password is
        // remembered.
        Screens.tapRow(list, 0);
        assertEquals("trail-1", opened(main));
    }

    /** The trail whose overview the screen opened, if it opened one. */
    private static String opened(Activity from) {
        // Drains started intents until it finds one for TrailInfoActivity, skipping intents with
        // no component or another class; intents after the match stay queued, and null is returned
        // if none match.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (TrailInfoActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()))
                return next.getStringExtra("EXTRA_TRAIL_BUNDLE_ID");
        return null;
    }
}
