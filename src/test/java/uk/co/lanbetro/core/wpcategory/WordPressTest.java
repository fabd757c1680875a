/*
 * Exercises the WordPress taxonomy module against the local ContentServer. It covers what the
 * install writes to BundleDatabase and storage, and that a later update only checks the date. It
 * also covers Volley date requests under load, the "What's on" list and its date filter,
 * favourites, and related-place HTML. Each test clears the server's request log before installing
 * content. After each test it waits for the HEAD date check, so request counts are not mixed
 * between tests.
 */
package uk.co.lanbetro.core.wpcategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import contentserver.ContentServer;
import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.BundleDatabase;
import uk.co.lanbetro.core.ContentScreens;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.UserActions;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.LastUpdatedVolleyRequest;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.wordpress.WordPressEntry;
import uk.co.lanbetro.core.wordpress.WordPressHTML;

/** WordPress taxonomies (modules.wordpress): the download, "What's on" with its date filter, favourites. */
@RunWith(RobolectricTestRunner.class)
public class WordPressTest {
    /**
     * The bundle id that Market Cross gets. The database, list and place-page checks all use it.
     */
    private static final String MARKET_CROSS = "place-market-cross-1__wp__";
    private ContentServer server;

    @Before
    public void install() throws Exception {
        server = AppDriver.server();
        // Cleared before installContent, so the log holds only this test's install and the
        // requests made after it.
        server.clearReceived();
        AppDriver.installContent();
    }

    /** A MainActivity start's update check ends with the WordPress date check; the next test counts requests, so each test waits for it. */
    @After
    public void finishTheDateChecks() {
        // Passes once any HEAD to a WORDPRESS path has been logged. Because install() cleared the
        // log, that HEAD belongs to this test.
        AppDriver.waitUntil("the WordPress date check", () -> !server.received("HEAD", ContentServer.WORDPRESS).isEmpty());
    }

    @Test
    public void updateWritesTaxonomyBundlesAndRowsThenOnlyChecksTheDate() {
        BundleDatabase db = BundleDatabase.Companion.getInstance();
        List<String> rows = new ArrayList<>();
        // Ids are collected in the order queryMetadata returns them, so the equality below also
        // checks their order.
        db.queryMetadata("taxonomy", "name", "events").forEach(m -> rows.add(m.getBundleId()));
        assertEquals(List.of(MARKET_CROSS, "place-old-mill-2__wp__"), rows);
        // Of the two events bundles, only Market Cross is in category 21.
        assertEquals(List.of("Market Cross"), names(db.queryInCategory("21")));
        assertTrue(FreshInstall.stored("PageBundles/" + MARKET_CROSS).isDirectory());

        // A second update, whose end is marked by a dialog showing.
        Robolectric.buildActivity(UpdaterActivity.class).setup();
        AppDriver.waitUntil("the second update", () -> AppDriver.showingDialog() != null);
        // Prefix matches: one WORDPRESS GET in total, from the install, plus one HEAD of
        // events.json show that the update checked the date without downloading again.
        assertEquals(1, server.received("GET", ContentServer.WORDPRESS).size());
        assertEquals(1, server.received("HEAD", ContentServer.WORDPRESS + "events.json").size());
    }

    /** The start's beacon check and the WordPress download read the server's date on Volley's threads at the same time. */
    @Test
    public void dateChecksSentTogetherAllReadTheServersDate() throws Exception {
        String url = server.url(ContentServer.WORDPRESS + "events.json");
        // The expected date is read from the server's Last-Modified header. An HTTP date has whole
        // seconds, so every correct answer must equal it exactly.
        Date served = new Date(new URL(url).openConnection().getLastModified());
        RequestQueue queue = Volley.newRequestQueue(AppDriver.app());
        List<Object> dates = new ArrayList<>();
        // 1000 requests on one queue keep Volley's network threads busy together. Both the success
        // and the error listener add to dates, so each request adds one entry however it ends.
        for (int i = 0; i < 1000; i++)
            queue.add(new LastUpdatedVolleyRequest(url, null, null, dates::add, dates::add));
        // Waits until all 1000 requests have reported.
        AppDriver.waitUntil("the dates", () -> dates.size() == 1000);
        // Stops the queue's threads before the results are checked.
        queue.stop();
        // Removing each date equal to served must leave nothing. Any other date or error object
        // stays in the list and shows up in the assertEquals failure message.
        dates.removeIf(served::equals);
        assertEquals(List.of(), dates);
    }

    @Test
    public void whatsOnListsTheCategoriesAndACategoryItsPlaces() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With categories on, "What's on" lists category titles, not entries.
        UserActions.drawer(main, "What's on");
        RecyclerView list = main.findViewById(R.id.rcv_items);
        assertEquals(List.of("Markets", "Open days"), titles(list));

        // Tapping row 0 ("Markets") must start WordPressCategoryActivity, which lists that
        // category's entries.
        UserActions.tapRow(list, 0);
        Activity category = AppDriver.launch(ContentScreens.started(main, WordPressCategoryActivity.class));
        assertEquals(List.of("Market Cross"), titles(category.findViewById(R.id.rcv_items)));
    }

    @Test
    public void dateFilterHidesEntriesThatEndBeforeTheChosenDay() throws Exception {
        // Every module whose "module" is "category" gets categoriesOff true in its config. The
        // Theme is reconfigured before MainActivity is built, so "What's on" lists entries instead
        // of categories.
        JSONObject json = new JSONObject(Theme.getInstance().themeJson());
        JSONArray modules = json.getJSONObject("menu").getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++)
            if (modules.getJSONObject(i).getString("module").equals("category"))
                modules.getJSONObject(i).getJSONObject("config").put("categoriesOff", true);
        Theme.getInstance().configureFromString(json.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "What's on");
        RecyclerView list = main.findViewById(R.id.rcv_items);
        assertEquals(List.of("Market Cross", "Old Mill"), titles(list));

        main.findViewById(R.id.lyt_filter_from).performClick();
        DatePickerDialog picker = (DatePickerDialog) AppDriver.showingDialog();
        // Calendar.JULY is zero-based (6), and the field below shows it as month 07: "01 / 07 /
        // 2030".
        picker.updateDate(2030, Calendar.JULY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the filter", () -> true);
        assertEquals("01 / 07 / 2030", ((TextView) main.findViewById(R.id.txt_from_value)).getText().toString());
        // After the filter only Market Cross remains, so Old Mill is the entry that this from-date
        // hides.
        assertEquals(List.of("Market Cross"), titles(list));
    }

    @Test
    public void favouriteToggledOnAPlacePageIsListedUnderFavourites() {
        Activity place = AppDriver.launch(new Intent(AppDriver.app(), PlaceActivity.class)
                .putExtra(RichContentFragment.EXTRA_PAGE_ID, MARKET_CROSS));
        // The first tap toggles Market Cross on. MainActivity is built after it, so Favourites
        // reads the changed state.
        ContentScreens.tapLink(place.findViewById(R.id.webViewMain), "wt://action-toggle-favourite");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.drawer(main, "Favourites");
        assertEquals(List.of("Market Cross"), titles(main.findViewById(R.id.rcv_items)));

        // A second tap on the same page toggles it off. Reopening Favourites in the same
        // MainActivity must give an empty list and the empty-state text.
        ContentScreens.tapLink(place.findViewById(R.id.webViewMain), "wt://action-toggle-favourite");
        UserActions.drawer(main, "Favourites");
        assertEquals(List.of(), titles(main.findViewById(R.id.rcv_items)));
        assertTrue(ContentScreens.shows(main.findViewById(R.id.txt_empty), "You have no favourites yet"));
    }

    @Test
    public void relatedEntryWithCoordinatesOnlyInItsMetadataLinksToItsPlacePage() {
        // Market Cross has empty metadata. Old Mill has latitude and longitude only inside
        // metadata, as the test name requires.
        Gson gson = new Gson();
        WordPressEntry market = gson.fromJson("{'category_ids':[21],'metadata':{},'title':'Market Cross',"
                + "'slug':'market-cross','modified':'2030-01-01','entry_id':1}", WordPressEntry.class);
        WordPressEntry mill = gson.fromJson("{'category_ids':[21],'metadata':{'latitude':54.1,'longitude':-2.8},"
                + "'title':'Old Mill','slug':'old-mill','modified':'2030-01-01','entry_id':2}", WordPressEntry.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Related places are built for Market Cross from a list holding itself and Old Mill.
        String html = new WordPressHTML(main).htmlForRelatedPlaces(market, List.of(market, mill));
        // The expected id follows the same pattern as MARKET_CROSS: "place-" + slug + "-" +
        // entry_id + "__wp__", which gives old-mill and 2 here.
        assertTrue(html, html.contains("href='wt://place/place-old-mill-2__wp__'"));
        assertTrue(html, html.contains("../../place-old-mill-2__wp__/badge@2x.jpg"));
    }

    /**
     * Keeps the names in the order the query returned them, so list equality also checks order.
     */
    private static List<String> names(List<uk.co.lanbetro.core.DatabaseBundle> bundles) {
        List<String> names = new ArrayList<>();
        bundles.forEach(b -> names.add(b.getName()));
        return names;
    }

    /**
     * Gives an empty list when the adapter has no items, which the empty-favourites check relies
     * on.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) UserActions.row(list, i).findViewById(R.id.txt_title)).getText().toString());
        return titles;
    }
}
