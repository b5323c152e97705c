/*
 * Robolectric tests of the product catalog: the category screen opened from home, the paged
 * product grid of one category, the product detail screen, the banner web view, and the server's
 * error messages. Before each test the network is put online and real spinner selection is
 * switched on, which the spinner part of the category test relies on. openCatalog and smartphones
 * build a screen and wait for its first content. errorMessage waits for the message dialog and
 * returns its text, which several tests compare with server or resource strings.
 */
package com.braneno.imobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.braneno.imobile.adapter.GridViewAdapterIMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class IMobileCatalogTest {

    @Before
    public void startBackendAndNetwork() throws Exception {
        TestPhone.online();
        // as on a device, a spinner reports a selection on layout and only when it changed
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Home screen, catalog entry, categories loaded. */
    private static IMobileCatalogActivity openCatalog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_btn_imobile_catalog).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        IMobileCatalogActivity catalog = Robolectric.buildActivity(IMobileCatalogActivity.class, intent).setup().get();
        final LinearLayout body = (LinearLayout) catalog.findViewById(R.id.imobile_catalog_body_frame);
        // Categories arrive after setup returns, so the body is polled until it has children.
        TestPhone.waitFor(() -> body.getChildCount() > 0);
        return catalog;
    }

    /**
     * Returns the text of the latest alert dialog, once one exists that has the message view.
     */
    private static String errorMessage() throws Exception {
        // the access check's progress dialog may be the latest one before the message comes
        TestPhone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_1_text_msg) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return TestPhone.text(dialog.getWindow().getDecorView(), R.id.dialog_common_type_1_text_msg);
    }

    @Test
    public void catalogShowsCategoriesThatFoldAndTheSpinnerOpensACategory() throws Exception {
        IMobileCatalogActivity catalog = openCatalog();
        LinearLayout body = (LinearLayout) catalog.findViewById(R.id.imobile_catalog_body_frame);
        assertEquals(3, body.getChildCount());

        // First rows two per line: 4 smartphones on 2 lines, 3 tablets on 2 lines with an empty half.
        View phones = body.getChildAt(0);
        LinearLayout phoneFrame = (LinearLayout) phones.findViewById(R.id.view_imobile_catalog_frame);
        assertEquals("Smartphone", TestPhone.text(phones, R.id.view_imobile_catalog_txt));
        assertEquals(2, phoneFrame.getChildCount());
        assertEquals("IQ X1", TestPhone.text(phoneFrame.getChildAt(0), R.id.view_imobile_catalog_title_1));
        assertEquals("IQ X2", TestPhone.text(phoneFrame.getChildAt(0), R.id.view_imobile_catalog_title_2));
        LinearLayout tabletFrame = (LinearLayout) body.getChildAt(1).findViewById(R.id.view_imobile_catalog_frame);
        // The last tablet line holds one product, so its second button is INVISIBLE rather than
        // GONE and still takes its half of the line.
        assertEquals(View.INVISIBLE, tabletFrame.getChildAt(1).findViewById(R.id.view_imobile_catalog_btn_2).getVisibility());

        // Tapping a category heading sets its frame to GONE, and a second tap makes it VISIBLE
        // again.
        phones.findViewById(R.id.view_imobile_catalog_txt).performClick();
        assertEquals(View.GONE, phoneFrame.getVisibility());
        phones.findViewById(R.id.view_imobile_catalog_txt).performClick();
        assertEquals(View.VISIBLE, phoneFrame.getVisibility());

        Spinner spinner = (Spinner) catalog.findViewById(R.id.imobile_catalog_spinner);
        // The spinner has four entries for three categories; position 2 opens the Tablet list with
        // id 22, and the selection is then put back to 0.
        assertEquals(4, spinner.getCount());
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(catalog).getNextStartedActivity();
        assertEquals(IMobileCatalogListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("22", list.getStringExtra("id"));
        assertEquals("Tablet", list.getStringExtra("title"));
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    /** The product list of the smartphones, its first page loaded. */
    private static IMobileCatalogListActivity smartphones() throws Exception {
        // Builds the smartphone list directly from id 21; page one holds ten products.
        Intent intent = new Intent().putExtra("id", "21").putExtra("title", "Smartphone");
        IMobileCatalogListActivity list = Robolectric.buildActivity(IMobileCatalogListActivity.class, intent)
                .setup().get();
        final GridView grid = (GridView) list.findViewById(R.id.imobilelist_gridview);
        TestPhone.waitFor(() -> grid.getAdapter().getCount() == 10);
        return list;
    }

    @Test
    public void productListPagesOnScrollAndPullReloadsPageOne() throws Exception {
        IMobileCatalogListActivity list = smartphones();
        final GridView grid = (GridView) list.findViewById(R.id.imobilelist_gridview);
        assertEquals("Smartphone", list.getActionBar().getTitle());

        // Scrolling to item 9 loads page two, three more products for 13 in all; scrolling to item
        // 12 and idling lays it out as the grid's last child so that its title can be read.
        grid.setSelection(9);
        TestPhone.waitFor(() -> grid.getAdapter().getCount() == 13);
        grid.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IQ Z Ultra", TestPhone.text(grid.getChildAt(grid.getChildCount() - 1), R.id.row_imobilelist_catalog_title));

        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View pull = list.findViewById(R.id.imobilelist_pullrefresh);
        // The events share one down time and are 10 ms apart, dragging from y 10 to y 260 with no
        // ACTION_UP.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 260, 0));
        // The adapter empties at once, and then page one's ten products come back.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, grid.getCount()); // the grid view was told
        TestPhone.waitFor(() -> grid.getAdapter().getCount() == 10);
    }

    @Test
    public void aProductPageThatFailedToLoadIsAskedForAgain() throws Exception {
        IMobileCatalogListActivity list = smartphones();
        final GridView grid = (GridView) list.findViewById(R.id.imobilelist_gridview);
        TestPhone.offline();
        // Offline, scrolling to item 9 asks for page two, and that request fails with the
        // error_msg_01 dialog.
        grid.setSelection(9);
        assertEquals(list.getString(R.string.error_msg_01), errorMessage());
        TestPhone.online();
        ((GridViewAdapterIMobile) ReflectionHelpers.getField(list, "adapter")).getOlderPosts(false);
        TestPhone.waitFor(() -> grid.getAdapter().getCount() == 13);
    }

    @Test
    public void tappingAProductShowsItsDetailAndAnUnknownIdTheServerMessage() throws Exception {
        IMobileCatalogActivity catalog = openCatalog();
        LinearLayout body = (LinearLayout) catalog.findViewById(R.id.imobile_catalog_body_frame);
        // The third category's second button opens the product with id 3202.
        body.getChildAt(2).findViewById(R.id.view_imobile_catalog_btn_2).performClick();
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertEquals("3202", intent.getStringExtra("id"));

        IMobileCatalogDetailActivity detail = Robolectric.buildActivity(IMobileCatalogDetailActivity.class, intent)
                .setup().get();
        final View frame = detail.findViewById(R.id.imobile_catalog_detail_frame);
        // The detail frame becomes visible only after the product has loaded, and the product
        // title is also set as the action bar title.
        TestPhone.waitFor(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals("Classic 200", detail.getActionBar().getTitle());
        assertEquals("Classic 200", TestPhone.text(frame, R.id.imobile_catalog_detail_title));
        assertEquals("Classic 200, a feature phone of the iMobile range: 64 GB storage, 5.5 inch screen.",
                TestPhone.text(frame, R.id.imobile_catalog_detail_description));

        // An id the server does not know shows the server's message and keeps the detail frame
        // GONE.
        intent = new Intent().putExtra("id", "9999").putExtra("title", "Gone");
        detail = Robolectric.buildActivity(IMobileCatalogDetailActivity.class, intent).setup().get();
        assertEquals("Product 9999 is not in the catalog", errorMessage());
        assertEquals(View.GONE, detail.findViewById(R.id.imobile_catalog_detail_frame).getVisibility());
    }

    @Test
    public void aBannerLinkOpensOutsideTheApp() throws Exception {
        IMobileCatalogActivity catalog = openCatalog();
        WebView banner = (WebView) catalog.findViewById(R.id.imobile_banner_webview);
        ShadowWebView shadow = shadowOf(banner);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://ads-service.example/api/ads?type=imobile&"));

        String html;
        // The test fetches the banner page itself, turning spaces into plus signs so that URL
        // accepts the query.
        try (InputStream in = new URL(url.replace(' ', '+')).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The greedy leading .* makes the capture the href of the last anchor in the page.
        String link = html.replaceAll("(?s).*<a href=\"([^\"]+)\".*", "$1");
        // shouldOverrideUrlLoading returns true, so the web view does not load the link itself,
        // and an ACTION_VIEW intent carrying the link is started instead.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(banner, link));
        Intent view = shadowOf(catalog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
    }

    @Test
    public void aCategoryTheServerDoesNotKnowShowsItsMessage() throws Exception {
        // Category id 99 has no products, and the server's message for it reaches the dialog.
        Intent intent = new Intent().putExtra("id", "99").putExtra("title", "None");
        Robolectric.buildActivity(IMobileCatalogListActivity.class, intent).setup();
        assertEquals("No products in this category", errorMessage());
    }
}
