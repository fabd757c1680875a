/*
 * Drives the premium trail flows that start from Main's Trails screen. Its shop lists a bundle and
 * the paid Heron Trail (trail-2), each at £0.99, and each row opens its own screen. A purchase
 * ends with a cancelled message and the trail still locked, unless a test marks the buyer as paid;
 * then buying the bundle unlocks its trail. Restoring purchases leaves the paid trail out of the
 * Trails list.
 */
package uk.co.lanbetro.core.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.mapping.Screens;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PremiumContentManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity;

/**
 * Premium trails and bundles (modules.premium) through the store stand-in (RevenueCat), which offers
 * every product the app asks for at its one price and takes no payment unless a test pays: the shop
 * lists them with prices, a bundle opens its screen, Buy ends unpaid, Restore restores nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTrailsTest {

    @Test
    public void theShopListsTheBundleAndThePaidTrailWithPricesAndTheBundleOpensWithItsTrails() throws Exception {
        Activity shop = shop();
        RecyclerView list = shop.findViewById(R.id.rcvTrailsList);
        // Row 0 is the bundle and row 1 the paid trail; each row must show both its name and its
        // price.
        assertTrue(ContentScreens.shows(UserActions.row(list, 0), "Birdwatching bundle"));
        assertTrue(ContentScreens.shows(UserActions.row(list, 0), "\u00a30.99"));
        assertTrue(ContentScreens.shows(UserActions.row(list, 1), "Heron Trail"));
        assertTrue(ContentScreens.shows(UserActions.row(list, 1), "\u00a30.99"));

        UserActions.tapRow(list, 0);
        Activity bundle = AppDriver.followStarted(shop);
        assertEquals("Buy \u00a30.99", UserActions.text(bundle, R.id.btn_buy));
        WebView page = bundle.findViewById(R.id.webView);
        // The bundle's page is loaded into the WebView as HTML, so the wait polls until that data
        // exists and links to trail-2, the trail the bundle holds.
        AppDriver.waitUntil("the bundle's page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("wt://trail/trail-2"));
    }

    @Test
    public void buyingThePaidTrailEndsUnpaidAndItStaysLocked() throws Exception {
        Activity shop = shop();
        UserActions.tapRow(shop.findViewById(R.id.rcvTrailsList), 1);
        buyingEndsUnpaid(AppDriver.followStarted(shop));
    }

    @Test
    public void aPageLinkToThePaidTrailBeforeTrailsWasShownShowsItsPriceAndBuyingEndsUnpaid() throws Exception {
        // Reaches trail-2's overview from a page link in Main without opening the Trails screen or
        // the shop. The same price and the same unpaid ending must hold.
        buyingEndsUnpaid(Screens.trailInfo(Screens.main(), "trail-2"));
    }

    @Test
    public void restoringPurchasesRestoresNothingAndThePaidTrailStaysLocked() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Trails");
        RecyclerView list = main.findViewById(R.id.rcvTrailsList);

        main.findViewById(R.id.btn_restore_purchases).performClick();
        // Waits until no dialog is showing before the list is read, so the list reflects the
        // restore's outcome.
        AppDriver.waitUntil("the restore", () -> AppDriver.showingDialog() == null);
        UserActions.row(list, 0); // lays the list out
        // Riverside Walk is still listed, but Heron Trail stays absent and unpurchased: nothing
        // was restored.
        assertTrue(ContentScreens.shows(list, "Riverside Walk"));
        assertFalse(ContentScreens.shows(list, "Heron Trail"));
        assertFalse(PremiumContentManager.INSTANCE.isTrailPurchasedOrFree(main, heron()));
    }

    @Test
    public void aBundlePaidForUnlocksItsTrail() throws Exception {
        Activity shop = shop();
        // This must be set before Buy is pressed; without it the purchase ends cancelled, as in
        // buyingEndsUnpaid.
        Purchases.getSharedInstance().setPaid(true); // the buyer pays: only a test sets this
        UserActions.tapRow(shop.findViewById(R.id.rcvTrailsList), 0);
        Activity bundle = AppDriver.followStarted(shop);
        bundle.findViewById(R.id.btn_buy).performClick();
        AppDriver.waitUntil("the purchase", () -> AppDriver.showingDialog() != null
                && ContentScreens.shows(AppDriver.showingDialog().getWindow().getDecorView(), "Thank you for your purchase."));

        // The shop is still reachable behind the bundle screen. Its row 1, Heron Trail, now opens
        // an overview offering Start trail instead of a price.
        UserActions.tapRow(shop.findViewById(R.id.rcvTrailsList), 1);
        Activity info = AppDriver.followStarted(shop);
        assertEquals("Start trail", UserActions.text(info, R.id.btn_start_trail));
    }

    /** The shop, opened from the Trails screen's top button "Trail shop". */
    private static Activity shop() throws Exception {
        AppDriver.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Trails");
        main.findViewById(R.id.btnLink).performClick();
        return AppDriver.launch(ContentScreens.started(main, TrailCardsActivity.class));
    }

    /** The paid trail's overview shows its price, and Buy ends unpaid with the trail still locked. */
    private static void buyingEndsUnpaid(Activity info) {
        // The button shows the price both before and after the attempt, so a cancelled purchase
        // must not switch it to Start trail.
        assertEquals("Buy \u00a30.99", UserActions.text(info, R.id.btn_start_trail));
        info.findViewById(R.id.btn_start_trail).performClick();
        AppDriver.waitUntil("the store's answer", () -> AppDriver.showingDialog() != null
                && ContentScreens.shows(AppDriver.showingDialog().getWindow().getDecorView(), "The purchase was cancelled."));
        assertEquals("Buy \u00a30.99", UserActions.text(info, R.id.btn_start_trail));
        assertFalse(PremiumContentManager.INSTANCE.isTrailPurchasedOrFree(info, heron()));
    }

    private static TrailBundle heron() {
        // trail-2 is Heron Trail. No subtype is passed for Trails bundles, unlike the "place" used
        // for places.
        return LanbeTroBundleManager.getBundle(AppDriver.app(), "trail-2", "Trails", null, TrailBundle.class);
    }
}
