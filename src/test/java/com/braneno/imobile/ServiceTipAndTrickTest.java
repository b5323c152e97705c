/*
 * Covers the tips-and-tricks screens. The search screen reads the device model set through
 * ShadowBuild and then either lists a catalog with typed suggestions, opens one entry's menu
 * directly, or shows an error page. The menu and sub-menu lists open a manual, a further list or
 * nothing. The manual shows text, a PDF link, a video and a picture album that opens the image
 * pager. Every test waits for the screen's loaded content before asserting, and started intents
 * are read in the order the taps caused them.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.imobile.imageloader.ImagePagerActivity;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ServiceTipAndTrickTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any screen being built.
        TestPhone.online();
    }

    @Test
    public void searchListsTheModelsEntriesAndTypingNarrowsThemToTheTypedModel() throws Exception {
        // With model IQ the search is expected to list the series catalog, while the second test's
        // IQ X1 goes straight to one entry's menu.
        ShadowBuild.setModel("IQ");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_btn_tipandtrick).performClick();
        // The tap on the home entry queues the search screen, and TestPhone.start turns it into a
        // running activity.
        final Activity search = TestPhone.start(home, ServiceTipAndTrickSearchActivity.class);
        final LinearLayout body = (LinearLayout) search.findViewById(R.id.service_catalog_body_frame);
        // The catalog body is filled in later, so the test waits until it has children before
        // reading it.
        TestPhone.waitFor(() -> body.getChildCount() > 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.scrv_device).getVisibility());
        assertEquals("IQ Series", TestPhone.text(search, R.id.view_tipandtrick_catalog_txt));
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.view_tipandtrick_catalog_frame);
        // The IQ series catalog is expected to hold exactly two rows.
        assertEquals(2, rows.getChildCount());

        final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_device);
        box.requestFocus();
        // The typed text has a space and lower case, yet it must narrow the suggestions to the
        // single model IQ X2.
        box.setText("x 2");
        TestPhone.waitFor(() -> box.getAdapter().getCount() == 1);
        // The suggestion row is built from the adapter with no parent, and tapping that row view
        // must start the tips menu for entry 42.
        View suggestion = box.getAdapter().getView(0, null, null);
        assertEquals("IQ X2", ((TextView) suggestion.findViewById(R.id.row_tipandtrick_menutext)).getText().toString());
        suggestion.performClick();
        Intent menu = shadowOf(search).getNextStartedActivity();
        assertEquals(ServiceTipAndTrickActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("42", menu.getStringExtra("entry_id"));

        // an entry of the catalog opens its tips the same way
        ((LinearLayout) rows.getChildAt(0)).getChildAt(0).performClick();
        // The first row of the first catalog line is entry 41, the same entry the next test
        // reaches with model IQ X1.
        assertEquals("41", shadowOf(search).getNextStartedActivity().getStringExtra("entry_id"));
    }

    @Test
    public void searchOpensTheDevicesOwnTipsOrShowsTheServersMessage() throws Exception {
        // An exact model name lets the screen skip the catalog and start that device's menu by
        // itself, with the model as the title.
        ShadowBuild.setModel("IQ X1");
        Activity search = Robolectric.buildActivity(ServiceTipAndTrickSearchActivity.class).setup().get();
        final org.robolectric.shadows.ShadowActivity shadow = shadowOf(search);
        // The menu is started after an asynchronous lookup, so the test peeks without consuming
        // until a start appears.
        TestPhone.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent menu = shadow.getNextStartedActivity();
        assertEquals("41", menu.getStringExtra("entry_id"));
        assertEquals("IQ X1", menu.getStringExtra("title"));

        // searchError changes the shared ShadowBuild model, so each call builds a new search
        // screen for its own model, and the empty model yields the prompt text.
        assertEquals("No tips and tricks for the model Nokia 3310.", searchError("Nokia 3310"));
        assertEquals("Please give a phone model to search.", searchError(""));
    }

    @Test
    public void menuOpensAOneItemCategorysManualAndASeveralItemCategorysSubMenu() throws Exception {
        // Entry 41's menu has two categories. Camera holds one item, so its tap opens manual 910
        // directly, while Getting started holds several items and opens the sub-menu with cat_id
        // 1.
        Activity menu = Robolectric.buildActivity(ServiceTipAndTrickActivity.class,
                tips(ServiceTipAndTrickActivity.class).putExtra("entry_id", "41").putExtra("title", "IQ X1"))
                .setup().get();
        ListView list = (ListView) menu.findViewById(R.id.tipandtrick_productmenu_listview);
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Getting started", rowText(list, 0));
        assertEquals("Camera", rowText(list, 1));

        row(list, 1).performClick();
        Intent manual = shadowOf(menu).getNextStartedActivity();
        assertEquals(ServiceTipAndTrickManualActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals("910", manual.getStringExtra("id"));
        assertEquals("Take a photo", manual.getStringExtra("title"));

        row(list, 0).performClick();
        Intent sub = shadowOf(menu).getNextStartedActivity();
        assertEquals(ServiceTipAndTrick2Activity.class.getName(), sub.getComponent().getClassName());
        assertEquals("1", sub.getStringExtra("cat_id"));
        // The sub-menu is built from the very intent the tap started, so it receives cat_id 1
        // unchanged.
        Activity menu2 = Robolectric.buildActivity(ServiceTipAndTrick2Activity.class, sub).setup().get();
        ListView list2 = (ListView) menu2.findViewById(R.id.tipandtrick_productmenu2_listview);
        TestPhone.waitFor(() -> list2.getAdapter().getCount() == 2);
        assertEquals("Insert the SIM card", rowText(list2, 0));
        row(list2, 1).performClick();
        manual = shadowOf(menu2).getNextStartedActivity();
        assertEquals(ServiceTipAndTrickManualActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals("901", manual.getStringExtra("id"));
    }

    @Test
    public void aCategoryWithNoItemsOpensNothing() throws Exception {
        // Entry 43's only category has no items, so tapping it must start nothing.
        Activity menu = Robolectric.buildActivity(ServiceTipAndTrickActivity.class,
                tips(ServiceTipAndTrickActivity.class).putExtra("entry_id", "43")).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.tipandtrick_productmenu_listview);
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void manualShowsTextPdfVideoAndOpensThePagerAtTheTappedPicture() throws Exception {
        Activity manual = Robolectric.buildActivity(ServiceTipAndTrickManualActivity.class,
                tips(ServiceTipAndTrickManualActivity.class).putExtra("id", "900").putExtra("title", "Insert the SIM card"))
                .setup().get();
        final YouTubePlayerView player = (YouTubePlayerView) manual.findViewById(R.id.youtube_player);
        // The video player turns visible only once the manual has loaded, so the texts are read
        // after that point.
        TestPhone.waitFor(() -> player.getVisibility() == View.VISIBLE);
        assertEquals("Insert the SIM card", TestPhone.text(manual, R.id.service_tipandtrick_title_manual_msg));
        assertTrue(TestPhone.text(manual, R.id.service_tipandtrick_description).startsWith("Open the SIM tray with the pin"));
        // The test reads the video id as text from the player's first child.
        assertEquals("SIMTRAY900", ((TextView) player.getChildAt(0)).getText().toString());

        // The PDF button opens the manual's PDF url with a VIEW intent.
        manual.findViewById(R.id.service_tipandtrick_pdf).performClick();
        Intent pdf = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://app-host.example/static/tips/900.pdf", pdf.getDataString());

        // The album frame's first child holds three picture cells, and each cell's first child is
        // the tappable image.
        LinearLayout album = (LinearLayout) ((LinearLayout) manual.findViewById(R.id.service_tipandtrick_detail_album_frame)).getChildAt(0);
        assertEquals(3, album.getChildCount());
        ((LinearLayout) album.getChildAt(2)).getChildAt(0).performClick();
        // The third picture was tapped, so the pager gets all three urls, the third being the
        // string "null", and must open at index 2.
        Intent open = shadowOf(manual).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());
        assertArrayEquals(new String[] {"http://app-host.example/static/tips/900_1.png",
                "http://app-host.example/static/tips/900_2.png", "null"}, open.getStringArrayExtra(ImagePagerActivity.IMAGES));

        Activity pager = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
        AdapterViewFlipper pages = (AdapterViewFlipper) pager.findViewById(R.id.image_pager);
        assertEquals(2, pages.getDisplayedChild());
        ImageView picture = (ImageView) ((ViewGroup) pages.getCurrentView()).getChildAt(0);
        // For the "null" entry the pager is expected to show the bg_imobile_phone drawable
        // resource.
        assertEquals(R.drawable.bg_imobile_phone, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void manualOrMenuTheServerDoesNotKnowShowsItsMessage() throws Exception {
        // An unknown manual id (999) is answered with a dialog, while an unknown menu entry (99)
        // shows an error page inside the screen.
        Robolectric.buildActivity(ServiceTipAndTrickManualActivity.class,
                tips(ServiceTipAndTrickManualActivity.class).putExtra("id", "999")).setup();
        TestPhone.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_type_1_text_msg) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No tips and tricks found.",
                ((TextView) dialog.findViewById(R.id.dialog_common_type_1_text_msg)).getText().toString());

        Activity menu = Robolectric.buildActivity(ServiceTipAndTrickActivity.class,
                tips(ServiceTipAndTrickActivity.class).putExtra("entry_id", "99")).setup().get();
        View page = menu.findViewById(R.id.service_tipandtrick_error_page);
        TestPhone.waitFor(() -> page.getVisibility() == View.VISIBLE);
        assertEquals("No tips and tricks found.", TestPhone.text(menu, R.id.service_tipandtrick_error_msg));
    }

    /**
     * Builds the search screen directly rather than from home, for the given model, and returns
     * the error page's text once the page is visible.
     */
    private static String searchError(String model) throws Exception {
        ShadowBuild.setModel(model);
        Activity search = Robolectric.buildActivity(ServiceTipAndTrickSearchActivity.class).setup().get();
        View page = search.findViewById(R.id.service_tipandtrick_search_error_page);
        TestPhone.waitFor(() -> page.getVisibility() == View.VISIBLE);
        return TestPhone.text(search, R.id.service_tipandtrick_search_error_msg);
    }

    /**
     * Explicit intent for one tips screen; callers add the extras that screen reads.
     */
    private static Intent tips(Class<? extends Activity> screen) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Rows come from the adapter rather than from the list's children, so they exist whether or
     * not the list has drawn them.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.row_tipandtrick_menutext)).getText().toString();
    }
}
