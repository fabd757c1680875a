package uk.co.lanbetro.core.premium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PremiumContentManager;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Premium trails (modules.premium, RevenueCat): with no store to ask, as under Robolectric, the
 * purchase check answers unpaid, so the premium trail stays locked, also after restoring purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTrailsTest {

    @Test
    public void withoutAStorePremiumTrailStaysLockedAndRestoringReportsTheFailure() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Trails");
        RecyclerView list = main.findViewById(R.id.rcvTrailsList);
        UserActions.row(list, 0); // lays the list out
        assertTrue(ContentScreens.shows(list, "Riverside Walk"));
        assertFalse(ContentScreens.shows(list, "Heron Trail"));

        main.findViewById(R.id.btn_restore_purchases).performClick();
        AppDriver.waitUntil("the restore to fail", () -> AppDriver.showingDialog() != null
                && ContentScreens.shows(AppDriver.showingDialog().getWindow().getDecorView(), "Purchases are not available on this device."));
        TrailBundle heron = LanbeTroBundleManager.getBundle(AppDriver.app(), "trail-2", "Trails", null, TrailBundle.class);
        assertTrue(PremiumContentManager.INSTANCE.isTrailPremium(heron));
        assertFalse(PremiumContentManager.INSTANCE.isTrailPurchasedOrFree(AppDriver.app(), heron));
        assertFalse(ContentScreens.shows(list, "Heron Trail"));
    }
}
