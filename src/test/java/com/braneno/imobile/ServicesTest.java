/*
 * Checks the service screens: the shop finder and shop detail, repair status, warranty by device
 * id, the one-warranty text and the about screen. Each test drives views and waits for the
 * asynchronous answers before asserting. Location comes from a LocationService run by hand, with a
 * last-known fix set on the shadow LocationManager. Calls and links are checked as
 * started-activity intents, and dialogs are searched by dialogView from the newest showing one
 * back. ServiceHandler.set swaps one back-end answer for the warranty message tests.
 */
package com.braneno.imobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braneno.imobile.backend.ServiceHandler;
import com.braneno.imobile.service.LocationService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The service screens, each opened from the home screen, against the stand-in back-end. */
@RunWith(AppTestRunner.class)
public class ServicesTest {

    /**
     * The application as returned by TestPhone.online, refreshed before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestPhone.online();
    }

    @Test
    public void findShopsByGroupAndAreaPagedAndNearestFirst() throws Exception {
        ServiceShopActivity shops = open(R.id.home_btn_service_shop, ServiceShopActivity.class);
        final ListView list = (ListView) shops.findViewById(R.id.service_shop_listview);
        // The first page of ten shops loads before any filter is chosen.
        TestPhone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);

        // the fix comes after the list is there: Bang Kapi
        Intent service = shadowOf(app).getNextStartedService();
        // The shop screen asks for LocationService. Robolectric does not run started services, so
        // the test sets a GPS last-known fix and runs the service itself with the captured intent.
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7661);
        here.setLongitude(100.6431);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);

        ((Spinner) shops.findViewById(R.id.service_shop_spinner_shop)).setSelection(1); // Service Center
        ((Spinner) shops.findViewById(R.id.service_shop_spinner_area)).setSelection(1); // Bangkok
        // Idles the main looper so work queued by the two spinner selections has run before search
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        shops.findViewById(R.id.service_shop_btn_search).performClick();
        // The wait needs both ten rows and shop 511 first, because the unfiltered list already had
        // ten rows and would otherwise pass at once.
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 10 && "511".equals(row(list, 0).get("entry_id")));
        assertEquals("510", row(list, 1).get("entry_id")); // Ratchada, the next nearest

        // Selecting the last of the ten rows must load the next page, and twelve rows means that
        // second page held two shops.
        list.setSelection(9);
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 12);
        // Every row after paging must come from the Service Center group and lie in ids 501 to
        // 512.
        for (int i = 0; i < 12; i++) {
            int id = Integer.parseInt(String.valueOf(row(list, i).get("entry_id")));
            assertTrue("row " + i + " is shop " + id, id >= 501 && id <= 512);
            assertEquals("Service Center", row(list, i).get("cat_name"));
        }
        assertEquals("512", row(list, 11).get("entry_id")); // Thonburi, the farthest
    }

    @Test
    public void noLocationProviderOpensSettingsOnce() throws Exception {
        // The shop screen is built directly, and location is switched off before the service runs.
        // The service then finds no provider, and the shop activity is expected to start the
        // location settings screen.
        ServiceShopActivity shops = Robolectric.buildActivity(ServiceShopActivity.class).setup().get();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(shops).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // back from the settings, still off: not sent there again
        Robolectric.buildService(LocationService.class).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The second service start, with start id 2, must not send the user to settings again.
        assertNull(shadowOf(shops).getNextStartedActivity());
    }

    @Test
    public void shopDetailShowsAddressHoursMapAndNearMeAndOffersBothNumbers() throws Exception {
        ServiceShopActivity shops = open(R.id.home_btn_service_shop, ServiceShopActivity.class);
        final ListView list = (ListView) shops.findViewById(R.id.service_shop_listview);
        TestPhone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Idles so the list has laid out its row views, because getChildAt(0) below needs a real
        // child to click.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick(); // iMobile Shop Siam
        ServiceShopDetailActivity detail = TestPhone.start(shops, ServiceShopDetailActivity.class);

        final View frame = detail.findViewById(R.id.service_shopdetail_frame);
        TestPhone.waitFor(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals("iMobile Shop Siam", TestPhone.text(detail, R.id.service_shopdetail_title));
        assertEquals("Address: 991 Rama 1 Rd, Pathum Wan, Bangkok", TestPhone.text(detail, R.id.service_shopdetail_address));
        assertEquals("Opening hours: 10:00-20:00", TestPhone.text(detail, R.id.service_shopdetail_officehour));
        final ImageView map = (ImageView) detail.findViewById(R.id.service_shopdetail_img_map);
        // The map's tag holds the static map request url, and only its fixed prefix is compared
        // because the coordinates follow it.
        assertTrue(String.valueOf(map.getTag()), String.valueOf(map.getTag()).startsWith(
                "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size=320x160&"));
        // The image begins as the ic_map placeholder, and the wait ends once a different drawable
        // has replaced it.
        TestPhone.waitFor(() -> shadowOf(map.getDrawable()).getCreatedFromResId() != R.drawable.ic_map);

        // two numbers: a chooser, then the call confirmation, then the dialer
        detail.findViewById(R.id.service_shopdetail_phone).performClick();
        // With two numbers a chooser lists both. Tapping the second opens a call confirmation, and
        // only its OK button starts the dialer.
        LinearLayout numbers = (LinearLayout) dialogView(R.id.dialog_common_type_3_body_frame);
        assertEquals(2, numbers.getChildCount());
        assertEquals("021234567", ((TextView) numbers.getChildAt(0)).getText().toString());
        numbers.getChildAt(1).performClick();
        assertEquals("Call 0812345678", ((TextView) dialogView(R.id.dialog_common_type_2_text_msg)).getText().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
        dialogView(R.id.dialog_common_type_2_btn_ok).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0812345678", dial.getDataString());

        // near-me shops, nearest first; a tap opens that shop
        LinearLayout nearme = (LinearLayout) detail.findViewById(R.id.service_shopdetail_nearmelist_frame);
        // Three nearby shops are listed nearest first, and tapping the first one opens its detail
        // as shop 513 of type Dealer.
        assertEquals(3, nearme.getChildCount());
        ((ViewGroup) nearme.getChildAt(0)).getChildAt(0).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ServiceShopDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("513", next.getStringExtra("id")); // MBK Dealer
        assertEquals("Dealer", next.getStringExtra("type"));
    }

    @Test
    public void searchWithNoShopsShowsTheMessageAndTheListIsToldAtOnce() throws Exception {
        ServiceShopActivity shops = open(R.id.home_btn_service_shop, ServiceShopActivity.class);
        final ListView list = (ListView) shops.findViewById(R.id.service_shop_listview);
        TestPhone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        ((Spinner) shops.findViewById(R.id.service_shop_spinner_shop)).setSelection(1); // Service Center
        ((Spinner) shops.findViewById(R.id.service_shop_spinner_area)).setSelection(3); // Phuket: none there
        shadowOf(Looper.getMainLooper()).idle();
        shops.findViewById(R.id.service_shop_btn_search).performClick();
        // Forces a layout pass, one pixel taller, while the search is still pending, then expects
        // the empty result to reach the adapter and the error frame.
        list.layout(0, 0, list.getWidth(), list.getHeight() + 1); // laid out while the search is on its way

        final View error = shops.findViewById(R.id.service_shop_error_frame);
        TestPhone.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No service shop was found in this area", TestPhone.text(shops, R.id.service_shop_error_msg));
    }

    @Test
    public void shopDetailWithNoRowSaysTheDataCouldNotBeRead() throws Exception {
        // Shop 599 has no data row, so the detail screen must answer with the could-not-be-read
        // dialog.
        Robolectric.buildActivity(ServiceShopDetailActivity.class, new Intent(app, ServiceShopDetailActivity.class)
                .putExtra("id", "599").putExtra("type", "Dealer").putExtra("title", "Closed shop")).setup();
        TestPhone.waitFor(() -> TestPhone.dialogText(R.id.dialog_common_type_1_text_msg) != null);
        assertEquals("The data could not be read.", TestPhone.dialogText(R.id.dialog_common_type_1_text_msg));
    }

    @Test
    public void repairStatusByClaimNumber() throws Exception {
        ServiceRepairActivity repair = open(R.id.home_btn_service_repair, ServiceRepairActivity.class);
        EditText claim = (EditText) repair.findViewById(R.id.service_repair_edit_txt);
        final View body = repair.findViewById(R.id.service_repair_body_frame);
        final View error = repair.findViewById(R.id.service_repair_error_frame);

        // A claim number of only spaces is refused straight away: dialogView idles the looper and
        // reads the dialog without any wait for a reply.
        claim.setText("  ");
        repair.findViewById(R.id.service_repair_btn_check).performClick();
        assertEquals("Please enter your repair number.",
                ((TextView) dialogView(R.id.dialog_common_type_1_text_msg)).getText().toString());

        claim.setText("SO-1001");
        repair.findViewById(R.id.service_repair_btn_check).performClick();
        TestPhone.waitFor(() -> body.getVisibility() == View.VISIBLE);
        assertEquals("Status: Repairing", TestPhone.text(repair, R.id.service_repair_text_status));
        assertEquals("Date: 1 ก.ค. 2557", TestPhone.text(repair, R.id.service_repair_text_date));
        assertEquals("Branch: iMobile Shop Siam", TestPhone.text(repair, R.id.service_repair_text_brance));
        // The contact button opens the repair branch's detail, shop 501.
        repair.findViewById(R.id.service_repair_btn_contact).performClick();
        Intent branch = shadowOf(repair).getNextStartedActivity();
        assertEquals(ServiceShopDetailActivity.class.getName(), branch.getComponent().getClassName());
        assertEquals("501", branch.getStringExtra("id"));

        // An unknown claim must hide the result body and show the error frame with the back-end's
        // message.
        claim.setText("SO-9999");
        repair.findViewById(R.id.service_repair_btn_check).performClick();
        TestPhone.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, body.getVisibility());
        assertEquals("Claim id not found, please check the number on your receipt",
                TestPhone.text(repair, R.id.service_repair_error_text));
    }

    @Test
    public void warrantyByImeiOrCallCentreMessage() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // This device id is the known one, so the warranty body shows the buyer and both warranty
        // dates.
        shadowOf(telephony).setDeviceId("356938035643809");
        ServiceWarrantyActivity known = open(R.id.home_btn_service_warranty, ServiceWarrantyActivity.class);
        final View body = known.findViewById(R.id.service_warranty_body_frame);
        TestPhone.waitFor(() -> body.getVisibility() == View.VISIBLE);
        assertEquals("Buyer: Somchai J.", TestPhone.text(known, R.id.service_warranty_text_customer));
        assertEquals("Warranty start: 1 พ.ค. 2557", TestPhone.text(known, R.id.service_warranty_text_startdate));
        assertEquals("Warranty end: 30 เม.ย. 2558", TestPhone.text(known, R.id.service_warranty_text_enddate));

        // The id is changed before the second screen is built, so that screen asks with an unknown
        // id and shows the error.
        shadowOf(telephony).setDeviceId("111111111111119");
        ServiceWarrantyActivity unknown = Robolectric.buildActivity(ServiceWarrantyActivity.class).setup().get();
        final View error = unknown.findViewById(R.id.service_warranty_error_frame);
        TestPhone.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Warranty not found, please call 021234567", TestPhone.text(unknown, R.id.service_warranty_error_msg));
        // Tapping the error text asks to call the number named in it, and OK dials that number.
        unknown.findViewById(R.id.service_warranty_error_msg).performClick();
        assertEquals("Call the call center 021234567",
                ((TextView) dialogView(R.id.dialog_common_type_2_text_msg)).getText().toString());
        dialogView(R.id.dialog_common_type_2_btn_ok).performClick();
        assertEquals("tel:021234567", shadowOf(unknown).getNextStartedActivity().getDataString());
    }

    @Test
    public void warrantyCallCentreNumberWithZerosOrNoneInTheMessage() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111119");
        // The confirmation takes the number from the message, zeros included, and falls back to
        // 1331 when the message contains no number.
        assertEquals("Call the call center 020001000", warrantyCallMessage("Warranty not found, please call 020001000"));
        assertEquals("Call the call center 1331", warrantyCallMessage("Warranty not found, please call the call center"));
    }

    @Test
    public void iMobileOneWarrantyInTheDeviceLanguage() throws Exception {
        // The default locale is saved and restored in finally, so a failure here cannot leave
        // later tests running in Thai or US English.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("th", "TH"));
            ServiceWarrantyAndroidOneActivity thai = open(R.id.home_btn_service_warranty_one,
                    ServiceWarrantyAndroidOneActivity.class);
            // Under the Thai locale the detail text is expected to start with the Thai heading.
            TestPhone.waitFor(() -> TestPhone.text(thai, R.id.service_warranty_detail).startsWith("การรับประกัน iMobile One"));

            Locale.setDefault(Locale.US);
            // Built directly after the default locale changes, this screen's detail must come in
            // English with the battery term.
            ServiceWarrantyAndroidOneActivity english = Robolectric.buildActivity(
                    ServiceWarrantyAndroidOneActivity.class).setup().get();
            TestPhone.waitFor(() -> TestPhone.text(english, R.id.service_warranty_detail).startsWith("iMobile One warranty"));
            assertTrue(TestPhone.text(english, R.id.service_warranty_detail).contains("6 months for the battery."));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void contactUsFromTheAboutItemOpensLinksAndAsksBeforeCalling() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Filling a RoboMenu through onCreateOptionsMenu lets the test check that the about item
        // is visible before selecting it.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.home_btn_about).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.home_btn_about));
        ServiceAboutActivity about = TestPhone.start(home, ServiceAboutActivity.class);

        final View top = about.findViewById(R.id.service_about_top_frame);
        TestPhone.waitFor(() -> top.getVisibility() == View.VISIBLE);
        assertEquals("iMobile Co., Ltd.", TestPhone.text(about, R.id.service_text_01));
        assertEquals("Website http://www.vendor.example", TestPhone.text(about, R.id.service_about_btn_website));

        about.findViewById(R.id.service_about_btn_website).performClick();
        assertEquals("http://www.vendor.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.service_about_btn_fb).performClick();
        Intent fb = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://www.facebook.com/vendor", fb.getDataString());

        about.findViewById(R.id.service_hotline_btn_contactus).performClick();
        assertEquals("Call the iMobile call center?",
                ((TextView) dialogView(R.id.dialog_common_type_2_text_msg)).getText().toString());
        // No call starts before the confirmation's OK is tapped.
        assertNull(shadowOf(about).getNextStartedActivity());
        dialogView(R.id.dialog_common_type_2_btn_ok).performClick();
        assertEquals("tel:021234567", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** The confirmation a tap on the warranty screen's error shows when the back-end's not-found text is MESSAGE. */
    private String warrantyCallMessage(String message) throws Exception {
        // Swaps the not_found answer of service/warranty for the given message. The caller must
        // already have set an unknown device id so that the error frame appears.
        ServiceHandler.set("service/warranty", "not_found", message);
        ServiceWarrantyActivity warranty = Robolectric.buildActivity(ServiceWarrantyActivity.class).setup().get();
        final View error = warranty.findViewById(R.id.service_warranty_error_frame);
        TestPhone.waitFor(() -> error.getVisibility() == View.VISIBLE);
        warranty.findViewById(R.id.service_warranty_error_msg).performClick();
        return ((TextView) dialogView(R.id.dialog_common_type_2_text_msg)).getText().toString();
    }

    /** Taps a home-screen entry and starts the screen it opens. */
    private <T extends Activity> T open(int entry, Class<T> screen) {
        // A fresh home screen is built on each call, so every screen starts from its own home
        // instance.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(entry).performClick();
        return TestPhone.start(home, screen);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> row(ListView list, int position) {
        // Shop list items are maps keyed by names such as entry_id and cat_name, hence the
        // unchecked cast.
        return (HashMap<String, Object>) list.getAdapter().getItem(position);
    }

    /** A view of the newest showing dialog that has it. */
    private static View dialogView(int id) {
        // Idles first so that dialogs shown through posted work are already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest recorded dialog back and skips any that is no longer showing, so
        // an older dialog with the same view id is not returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        // fail throws, so the null return is never reached.
        fail("no dialog shows view " + id);
        return null;
    }
}
