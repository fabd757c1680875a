package uk.co.lanbetro.core.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.cms.OptionalDownloads;
import uk.co.lanbetro.core.modules.updater.OptionalDownloaderActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/** A trail whose media downloads on request ("_od"): its overview (wt://trail/..) offers the download. */
@RunWith(RobolectricTestRunner.class)
public class OptionalDownloadTest {
    @Test
    public void theTrailOverviewDownloadsTheTrailsOptionalMediaOnRequest() throws Exception {
        AppDriver.installContent();
        Intent link = IntentBuilderKt.buildIntentFromUrl(AppDriver.app(), URI.create("wt://trail/trail-3"), null);

        Activity overview = AppDriver.launch(link);
        Button primary = overview.findViewById(R.id.btn_start_trail);
        assertEquals("Download trail", primary.getText().toString());
        primary.performClick();
        Activity downloader = AppDriver.followStarted(overview);
        assertTrue(downloader instanceof OptionalDownloaderActivity);
        AppDriver.waitUntil("the offer", () -> AppDriver.showingDialog() != null);
        TextView offer = AppDriver.showingDialog().findViewById(android.R.id.message);
        assertEquals("1 file will be downloaded for this trail.", offer.getText().toString());
        AppDriver.server().clearReceived();
        AppDriver.confirmDialog();
        AppDriver.waitUntil("the download", downloader::isFinishing);

        assertEquals(1, AppDriver.server().received("GET", "/files/images/pin.png").size());
        assertTrue(new OptionalDownloads(AppDriver.app()).isTrailMarkedForDownload("trail-3"));
        Button again = AppDriver.launch(link).findViewById(R.id.btn_start_trail);
        assertEquals("Start trail", again.getText().toString());
    }
}
