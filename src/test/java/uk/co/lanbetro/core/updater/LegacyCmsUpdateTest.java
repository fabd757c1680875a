package uk.co.lanbetro.core.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.LinkScreenBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TreasureHuntBundle;

/** The legacy CMS protocol (api_version other than "2") run through UpdaterActivity. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCmsUpdateTest {
    private ContentServer server;

    @Before
    public void configureLegacyCms() throws Exception {
        server = AppDriver.server();
        server.clearReceived();
        FreshInstall.useLegacyCms();
    }

    @Test
    public void updateAuthorisesChecksDateDownloadsAndWritesEveryBundleKind() throws Exception {
        AppDriver.installContent();

        ContentServer.Received auth = server.received("POST", ContentServer.AUTH).get(0);
        assertTrue(auth.body(), auth.body().contains("\"instance\":\"local\""));
        assertEquals(1, server.received("HEAD", ContentServer.V1_CONTENT).size());
        ContentServer.Received english = server.received("POST", ContentServer.V1_LOCALISATION + "eng").get(0);
        assertTrue(english.header("Authorization").startsWith("Bearer "));
        assertEquals(1, server.received("POST", ContentServer.V1_CONTENT).size());

        assertTrue(ids("PageBundles", "page", PageBundle.class).contains("page1"));
        assertTrue(ids("PageBundles", "place", PageBundle.class).contains("place1"));
        assertTrue(ids("Trails", null, TrailBundle.class).contains("trail1"));
        assertEquals(List.of("reward1"), ids(RewardBundle.Companion.getCONTAINER(), RewardBundle.Companion.getTYPE(), RewardBundle.class));
        assertEquals(List.of("theme1"), ids(ContentThemeBundle.Companion.getCONTAINER(), ContentThemeBundle.Companion.getTYPE(), ContentThemeBundle.class));
        assertEquals(List.of("hunt1"), ids(TreasureHuntBundle.Companion.getCONTAINER(), TreasureHuntBundle.Companion.getTYPE(), TreasureHuntBundle.class));
        assertEquals(List.of("linkscreen1"), ids(LinkScreenBundle.Companion.getCONTAINER(), LinkScreenBundle.Companion.getTYPE(), LinkScreenBundle.class));
    }

    private static List<String> ids(String container, String prefix, Class<? extends LanbeTroBundle> type) {
        List<String> ids = new ArrayList<>();
        for (LanbeTroBundle bundle : LanbeTroBundleManager.getBundles(AppDriver.app(), container, prefix, type)) ids.add(bundle.getBundleId());
        return ids;
    }
}
