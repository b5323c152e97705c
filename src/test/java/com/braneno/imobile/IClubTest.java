/*
 * Robolectric tests that drive the privilege screens: a category list opened from the home screen,
 * the search screen started by pressing Enter in the list's search box, the detail screen with its
 * redeem button, and the redeem history. setUp puts the phone online and clears any remembered
 * login, so every test starts as a guest and stores a member through login when it needs one. The
 * private helpers chain together: list builds a category screen, search and detail start the next
 * screen from it, and count, pull and tag read or drive the resulting views. List contents arrive
 * after a screen is set up, so they are awaited with TestPhone.waitFor before being read.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.braneno.imobile.adapter.ListAdapterHistoryPrivilege;
import com.braneno.imobile.adapter.ListAdapterIClub_Filter;
import com.braneno.imobile.backend.UserHandler;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class IClubTest {

    @Before
    public void setUp() throws Exception {
        Context context = TestPhone.online();
        // Clearing the remembered login makes the first redeem tap in the member test go to the
        // login screen instead of redeeming.
        LoginHelper.getInstance(context).deleteRememberLogin();
    }

    @Test
    public void homeOpensCategoryThatShowsTagsAndDatesPagesOnScrollAndReloadsOnPull() throws Exception {
        // setup() runs the activity through create, start and resume, so its buttons are laid out
        // and can take clicks.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_btn_iclub_hotelresort).performClick();
        // The returned screen's intent is the one the hotel and resort button produced, so the
        // cat_id and title checked next come from that button.
        IClubListActivity activity = TestPhone.start(home, IClubListActivity.class);
        assertEquals("112", activity.getIntent().getStringExtra("cat_id"));
        assertEquals(home.getString(R.string.iclub_menu_title_002), activity.getActionBar().getTitle());
        final ListView list = (ListView) activity.findViewById(R.id.iclublist_listview);
        // Page one holds ten rows, and the adapter only reaches that count once the page has
        // arrived after setup returns.
        TestPhone.waitFor(() -> count(list) == 10);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amari Hua Hin", TestPhone.text(row, R.id.row_iclub_title));
        assertEquals("1 มิ.ย. 2557 - 31 ธ.ค. 2557", TestPhone.text(row, R.id.row_iclub_desc));
        assertEquals("ลดพิเศษ 15% off room rate", TestPhone.text(row, R.id.row_iclub_discount));
        // tag gives the drawable resource each row's tag image was created from, so rows 0 to 2
        // cover the three tag kinds and row 3 shows that a row without a tag hides the image view.
        assertEquals(R.drawable.tag_discount, tag(row));
        assertEquals(R.drawable.tag_free, tag(list.getAdapter().getView(1, null, list)));
        assertEquals(R.drawable.tag_gift, tag(list.getAdapter().getView(2, null, list)));
        row = list.getAdapter().getView(3, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.row_iclub_tag).getVisibility());
        assertEquals("1 มิ.ย. 2557 - 31 ธ.ค. 2557", TestPhone.text(row, R.id.row_iclub_desc));

        // Selecting row 9, the last loaded one, scrolls to the end and asks for the next page,
        // which adds two rows and takes the count from 10 to 12.
        list.setSelection(9);
        TestPhone.waitFor(() -> count(list) == 12);
        assertEquals("Loft Samui", TestPhone.text(list.getAdapter().getView(11, null, list), R.id.row_iclub_title));

        list.setSelection(0);
        // Idling the main looper applies the scroll back to row 0 before the pull gesture is sent.
        shadowOf(Looper.getMainLooper()).idle();
        pull(activity);
        // The adapter is already empty right after the pull, before any reply, and the list then
        // refills with the ten rows of page one.
        assertEquals(0, count(list));
        assertEquals(0, list.getCount()); // the list view was told
        TestPhone.waitFor(() -> count(list) == 10);
    }

    @Test
    public void enterInSearchBoxOpensFilteredListOrNoContentAndBlankOpensNothing() throws Exception {
        IClubListActivity activity = list("114");
        // The search screen uses the query itself as its title, and this query matches exactly
        // three entries in the order asserted below.
        Activity filter = search(activity, "e");
        assertEquals("e", filter.getActionBar().getTitle());
        final ListView list = (ListView) filter.findViewById(R.id.iclublist_listview);
        TestPhone.waitFor(() -> count(list) == 3);
        assertEquals("Bake Street", TestPhone.text(list.getAdapter().getView(0, null, list), R.id.row_iclub_title));
        assertEquals("Cafe Amazon", TestPhone.text(list.getAdapter().getView(1, null, list), R.id.row_iclub_title));
        assertEquals("Coffee World", TestPhone.text(list.getAdapter().getView(2, null, list), R.id.row_iclub_title));

        // A query with no match shows the error page with the no-content message and leaves the
        // list with zero rows.
        final Activity none = search(activity, "Amari");
        TestPhone.waitFor(() -> none.findViewById(R.id.iclub_error_page).getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.iclub_search_nocontent), TestPhone.text(none.getWindow().getDecorView(), R.id.iclub_warranty_error_msg));
        assertEquals(0, count((ListView) none.findViewById(R.id.iclublist_listview)));

        ((EditText) activity.findViewById(R.id.search_privilege)).setText("   ");
        // Text made only of spaces counts as blank, so Enter starts no screen and the next started
        // activity is null.
        activity.findViewById(R.id.search_privilege).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newestInTheSearchSpinnerListsTheLatestStartFirst() throws Exception {
        IClubListActivity activity = list("114");
        ((Spinner) activity.findViewById(R.id.iclub_spinner_search)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) search(activity, "e").findViewById(R.id.iclublist_listview);
        TestPhone.waitFor(() -> count(list) == 3);
        assertEquals("Coffee World", TestPhone.text(list.getAdapter().getView(0, null, list), R.id.row_iclub_title));
    }

    @Test
    public void searchPullEmptiesTheListAtOnceAndAfterAFailedPullTheNextOneReloads() throws Exception {
        final Activity filter = search(list("114"), "e");
        final ListView list = (ListView) filter.findViewById(R.id.iclublist_listview);
        TestPhone.waitFor(() -> count(list) == 3);
        // Going offline makes the pull's reload fail, yet the list is still emptied at once and
        // the error_msg_01 text then appears in the dialog.
        TestPhone.offline();
        pull(filter);
        assertEquals(0, list.getCount()); // the list view was told
        TestPhone.waitFor(() -> filter.getString(R.string.error_msg_01).equals(TestPhone.dialogText(R.id.dialog_type_1_text)));
        TestPhone.online();
        // Back online, a second pull must bring the three rows back, which shows that the failed
        // pull left the screen able to refresh again.
        pull(filter);
        TestPhone.waitFor(() -> count(list) == 3);
    }

    @Test
    public void aSearchPageThatFailedToLoadIsAskedForAgain() throws Exception {
        final Activity filter = search(list("112"), "a");
        final ListView list = (ListView) filter.findViewById(R.id.iclublist_listview);
        TestPhone.waitFor(() -> count(list) == 10);
        TestPhone.offline();
        // While offline, scrolling to row 9 asks for page two, and that request fails with the
        // error dialog.
        list.setSelection(9);
        TestPhone.waitFor(() -> filter.getString(R.string.error_msg_01).equals(TestPhone.dialogText(R.id.dialog_type_1_text)));
        TestPhone.online();
        ((ListAdapterIClub_Filter) ReflectionHelpers.getField(filter, "adapter")).getOlderPosts(false);
        TestPhone.waitFor(() -> count(list) == 12);
    }

    @Test
    public void tappingPrivilegeOpensItsDetail() throws Exception {
        // Row 0 of category 114 opens the detail screen with the entry id as an intent extra.
        IClubDetailActivity detail = detail(list("114"), 0);
        assertEquals("9301", detail.getIntent().getStringExtra("entry_id"));
        assertEquals("Cafe Amazon", TestPhone.text(detail.getWindow().getDecorView(), R.id.iclub_detail_title));
        assertEquals("ลดพิเศษ 10% drinks", TestPhone.text(detail.getWindow().getDecorView(), R.id.iclub_detail_subtitle));
        // The condition text is awaited because it is filled in after the screen opens, while
        // title, subtitle and date are checked without waiting.
        TestPhone.waitFor(() -> TestPhone.text(detail.getWindow().getDecorView(), R.id.iclub_detail_condition).equals("Not valid with other promotions."));
        assertEquals("1 มิ.ย. 2557 - 31 ธ.ค. 2557", TestPhone.text(detail.getWindow().getDecorView(), R.id.iclub_detail_date));
    }

    @Test
    public void memberRedeemsAndSeesVoucherNonMemberGetsMessageAndGuestGoesToLogin() throws Exception {
        // The home screen is kept in a controller so that it can be paused and resumed after
        // login, and its user line can then be checked.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        IClubDetailActivity detail = detail(list("114"), 1);
        // As a guest, redeem starts the login screen instead of redeeming.
        detail.findViewById(R.id.iclub_detail_btn_redeem).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_username)).setText("malee");
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("malee#56&78");
        login.findViewById(R.id.login_btn_login).performClick();
        // The login screen finishing is taken as the sign that login succeeded.
        TestPhone.waitFor(login::isFinishing);
        home.pause().resume();
        assertEquals(home.get().getString(R.string.home_status_user) + " malee",
                TestPhone.text(home.get(), R.id.home_text_user));
        TestPhone.controller.pause().resume();
        detail.findViewById(R.id.iclub_detail_btn_redeem).performClick();
        // The account that logged in through the form is not a member, so redeem answers with the
        // members-only message.
        TestPhone.waitFor(() -> "Only iClub members can use this privilege".equals(TestPhone.dialogText(R.id.dialog_type_1_text)));

        // A stored login with a customer id replaces that account; the detail screen's refresh
        // flag is set and the screen is paused and resumed before the next tap, which now shows an
        // e-coupon code.
        login("somchai", "tk1001a", "C000123");
        detail.refresh = true;
        TestPhone.controller.pause().resume();
        detail.findViewById(R.id.iclub_detail_btn_redeem).performClick();
        TestPhone.waitFor(() -> "V93024".equals(TestPhone.dialogText(R.id.privilge_ecoupon_code)));

        HashMap<String, Object> profile = new HashMap<String, Object>();
        profile.put("first_name", "Somchai");
        Global.openUserInfoHistoryPrivilegeActivity(detail, profile);
        final ListView history = (ListView) TestPhone.start(detail, UserInfoHistoryPrivilegeActivity.class).findViewById(R.id.userinfo_history_privilege_listview);
        // After this redeem, the history lists four entries.
        TestPhone.waitFor(() -> count(history) == 4);
        // the loading indicator closes once the list has loaded
        assertEquals(View.GONE, TestPhone.controller.get().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android")).getVisibility());
        assertEquals("Bake Street", TestPhone.text(history.getAdapter().getView(3, null, history), R.id.row_iclub_desc));
    }

    @Test
    public void historyRenewsExpiredTokenListsRedeemsAndShowsVoucherByType() throws Exception {
        // Storing the login and then calling UserHandler.expire makes the history request run with
        // an expired token; once the list loads, the remembered user_token differs from the stored
        // value.
        login("somchai", "tk1001a", "C000123");
        UserHandler.expire("somchai");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HashMap<String, Object> profile = new HashMap<String, Object>();
        profile.put("first_name", "Somchai");
        profile.put("last_name", "Jaidee");
        Global.openUserInfoHistoryPrivilegeActivity(home, profile);
        UserInfoHistoryPrivilegeActivity activity = TestPhone.start(home, UserInfoHistoryPrivilegeActivity.class);
        // The header joins first_name and last_name from the profile map with one space.
        assertEquals("Somchai Jaidee", TestPhone.text(activity.getWindow().getDecorView(), R.id.userinfo_history_privilege_txt_name));
        final ListView list = (ListView) activity.findViewById(R.id.userinfo_history_privilege_listview);
        TestPhone.waitFor(() -> count(list) == 3);
        assertNotEquals("tk1001a", LoginHelper.getInstance(activity).getRememberLogin().get("user_token"));
        assertEquals("Cafe Amazon", TestPhone.text(list.getAdapter().getView(0, null, list), R.id.row_iclub_desc));

        // Each history row opens a dialog that depends on its voucher type: the show-card row
        // needs an OK before the card with the member number appears, the e-coupon row needs an OK
        // in a second kind of dialog, and the show-code row quotes the code at the end of its
        // text.
        list.getAdapter().getView(0, null, list).performClick(); // show card
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_type_1_btn_ok).performClick();
        assertEquals("C000123", TestPhone.dialogText(R.id.dialog_show_card_member_no));
        list.getAdapter().getView(1, null, list).performClick(); // e-coupon
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_type_2_btn_ok).performClick();
        assertEquals("EC9202B", TestPhone.dialogText(R.id.privilge_ecoupon_code));
        list.getAdapter().getView(2, null, list).performClick(); // show code
        assertTrue(TestPhone.dialogText(R.id.dialog_type_1_text).endsWith("\"CD9201C\""));

        UserHandler.expire("somchai");
        ((ListAdapterHistoryPrivilege) ReflectionHelpers.getField(activity, "adapter")).fetching(true);
        assertEquals(0, list.getCount()); // the list view was told
        TestPhone.waitFor(() -> count(list) == 3);
    }

    /**
     * Stores a remembered login directly, bypassing the login screen, so later screens see that
     * user, token and customer id with a fixed provider and card type.
     */
    private static void login(String username, String token, String custId) {
        HashMap<String, String> login = new HashMap<String, String>();
        login.put("provider", "imobile");
        login.put("username", username);
        login.put("user_token", token);
        login.put("cust_id", custId);
        login.put("card_type", "premium");
        LoginHelper.getInstance(RuntimeEnvironment.getApplication()).setRememberLogin(login);
    }

    /**
     * Builds a category list screen straight from an intent carrying a title and cat_id, without
     * going through home.
     */
    private static IClubListActivity list(String catId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IClubListActivity.class);
        intent.putExtra("title", "iClub");
        intent.putExtra("cat_id", catId);
        return Robolectric.buildActivity(IClubListActivity.class, intent).setup().get();
    }

    /**
     * Enter in the search box starts the filter screen, which TestPhone.start then builds; the
     * caller gets the filter screen, not the list it searched from.
     */
    private static Activity search(IClubListActivity activity, String text) {
        EditText box = (EditText) activity.findViewById(R.id.search_privilege);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return TestPhone.start(activity, IClubListActivity_Filter.class);
    }

    /**
     * Waits until the row at position exists before clicking it, because the list fills after
     * setup; the click starts the detail screen, which is returned.
     */
    private static IClubDetailActivity detail(IClubListActivity activity, int position) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.iclublist_listview);
        TestPhone.waitFor(() -> count(list) > position);
        list.getAdapter().getView(position, null, list).performClick();
        return TestPhone.start(activity, IClubDetailActivity.class);
    }

    private static void pull(Activity activity) {
        View pull = activity.findViewById(R.id.iclublist_pullrefresh);
        // One finger-down at y 10 and two moves to y 200 and y 300, all at x 50 with a down time
        // of 0, drag the pull-to-refresh layout downward and send no ACTION_UP.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 300}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), step[0], 50, step[1], 0));
        }
    }

    /**
     * Reads the adapter's count, which can be ahead of ListView.getCount until the view is
     * notified; the tests compare both right after a pull.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * Reads the tag drawable's source resource id through its Robolectric shadow, so tests can
     * compare it with R.drawable ids.
     */
    private static int tag(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.row_iclub_tag)).getDrawable()).getCreatedFromResId();
    }
}
