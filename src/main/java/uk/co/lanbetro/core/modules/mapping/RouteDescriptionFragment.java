/*
 * Shows the HTML route description of one trail bundle from "Trails" in a WebView and uses the
 * trail title as the activity title. Links starting "wt:" become intents from IntentBuilderKt and
 * are started; the WebView loads any other link itself. A menu item for the trail PDF is offered
 * only when documents/trail.pdf exists under the bundle's content path. mTrail is set in
 * setupContentLayout, and the menu, the PDF path and getRelatedSectionId all read it, so they rely
 * on setup having run first.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.PdfUtils;

public class RouteDescriptionFragment extends BaseFragment {
    /**
     * Argument key for the trail bundle id; when it is absent, "route" is used.
     */
    public static final String EXTRA_ROUTE_ID = "EXTRA_ROUTE_ID";

    private TrailBundle mTrail;

    @Override
    public int getContentLayout() {
        return R.layout.activity_route_description;
    }

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        mTrail = LanbeTroBundleManager.getBundle(
                getContext(),
                getArgumentString(EXTRA_ROUTE_ID, "route"),
                "Trails",
                null,
                TrailBundle.class);

        WebView wv = contentView.findViewById(R.id.route_description);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.loadDataWithBaseURL(null, mTrail.getRouteDescription(),
                "text/html; charset=utf-8", "utf-8", null);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // as usual.
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                // A malformed "wt:" URL throws URISyntaxException, which is swallowed, so tapping
                // the link does nothing.
                try {
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(
                            getContext(),
                            new URI(url),
                            null
                    );
                    getContext().startActivity(intent);
                } catch (URISyntaxException e) {}
            }
        });

        getActivity().setTitle(mTrail.getTitle());

        // The options menu is only requested when the PDF is present at setup time.
        if (pdfPath().exists()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_route_description, menu);
        // The file is checked again when the menu is built, and the item is hidden if the PDF is
        // gone by then.
        if (!pdfPath().exists()) {
            menu.findItem(R.id.action_show_pdf).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_pdf) {
            viewPdf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private File pdfPath() {
        // For a content path of /t, this gives /t/documents/trail.pdf.
        File docDir = new File(mTrail.getPathToBundleContent(), "documents");
        return new File(docDir, "trail.pdf");
    }

    private void viewPdf() {
        PdfUtils.Companion.viewPdf(getContext(), pdfPath());
    }

    /**
     * Gets the related section of the app.
     *
     * @return The identifier for the related section.
     */
    @Override
    public String getRelatedSectionId() {
        return mTrail.getSection();
    }

}
