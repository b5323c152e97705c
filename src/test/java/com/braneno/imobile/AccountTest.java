/*
 * Robolectric tests of the account screens, run with the phone online against a local back-end.
 * They cover login, the profile, logout, sign-up, editing, joining or linking the member club, the
 * phone list, push notifications and token renewal. The helper remember stores a login the way
 * LoginHelper keeps it, and profile() opens the profile through the home screen's user button.
 * profile() also waits until the user is loaded and keeps the controller, so tests can pause and
 * resume the profile to make it reload. row, user and devices read the back-end's JSON data files,
 * so tests can check what the server stored.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneno.imobile.adapter.ListAdapterIClubInfoPhone;
import com.braneno.imobile.adapter.ListAdapterInterest;
import com.braneno.imobile.backend.UserHandler;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AccountTest {

    /** The controller of the profile that profile() opened last. */
    private ActivityController<UserProfileActivity> profileController;

    /**
     * Resets the recorded dialogs, so getLatestDialog and the dialog-text checks only see dialogs
     * from the current test.
     */
    @Before
    public void setUp() throws Exception {
        TestPhone.online();
        ShadowDialog.reset();
    }

    @Test
    public void loginOpensTheProfileWithNamePictureAndMemberCardOrTheRegistrationButtons() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no remembered login, the user button leads to the login screen.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_btn_user));
        Activity login = TestPhone.start(home, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_edit_username)).setText("somchai");
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("pass1234");
        login.findViewById(R.id.login_btn_login).performClick();
        // The login screen finishes once the back-end has accepted the login; the remembered map
        // then holds the typed credentials plus the id, token, member number, card type and first
        // name from the server's reply.
        TestPhone.waitFor(login::isFinishing);
        HashMap<String, String> remembered = LoginHelper.getInstance(login).getRememberLogin();
        assertEquals("somchai", remembered.get("username"));
        assertEquals("pass1234", remembered.get("password"));
        assertEquals("1001", remembered.get("uid"));
        assertEquals("tk1001a", remembered.get("user_token"));
        assertEquals("C000123", remembered.get("cust_id"));
        assertEquals("premium", remembered.get("card_type"));
        assertEquals("Somchai", remembered.get("first_name"));
        final UserProfileActivity profile = TestPhone.start(login, UserProfileActivity.class);
        assertEquals("Somchai Jaidee", TestPhone.text(profile, R.id.userinfo_txt_name));
        assertEquals("somchai", TestPhone.text(profile, R.id.userinfo_txt_username));
        final ImageView picture = (ImageView) profile.findViewById(R.id.userinfo_img_profile);
        // Waits until the picture is no longer the ic_user_big placeholder, that is, until the
        // downloaded image has been set.
        TestPhone.waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.ic_user_big);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.userinfo_iclub_body_frame).getVisibility());
        // The remembered card type "premium" shows the card_pre drawable, and the member number is
        // shown below it.
        assertEquals(R.drawable.card_pre, card(profile));
        assertEquals("C000123", TestPhone.text(profile, R.id.userinfo_member_no));

        // a remembered login opens the profile straight away, which asks the back-end for the user
        remember("malee", "malee#56&78", "");
        UserProfileActivity malee = profile(home);
        // A remembered login with an empty member number shows the club registration frame instead
        // of the card.
        assertEquals(View.VISIBLE, malee.findViewById(R.id.userinfo_iclub_registration_frame).getVisibility());
        assertEquals(View.GONE, malee.findViewById(R.id.userinfo_iclub_body_frame).getVisibility());
    }

    @Test
    public void logoutAfterConfirmingForgetsTheLoginRefreshesHomeAndOpensTheLoginScreen() throws Exception {
        remember("somchai", "pass1234", "C000123");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        UserProfileActivity profile = profile(home.get());
        profile.findViewById(R.id.userinfo_btn_logout).performClick();
        // Cancel in the confirmation dialog leaves the remembered login in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_type_2_btn_cancel).performClick();
        assertEquals("somchai", LoginHelper.getInstance(profile).getRememberLogin().get("username"));

        profile.findViewById(R.id.userinfo_btn_logout).performClick();
        // OK clears the remembered login, closes the profile and opens the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_type_2_btn_ok).performClick();
        assertTrue(LoginHelper.getInstance(profile).getRememberLogin().isEmpty());
        assertTrue(profile.isFinishing());
        TestPhone.start(profile, LoginActivity.class);
        // Pausing and resuming the home screen makes it read the login again, so it shows the
        // guest status.
        home.pause().resume();
        assertEquals(home.get().getString(R.string.home_status_guest), TestPhone.text(home.get(), R.id.home_text_user));
    }

    @Test
    public void signUpGoesThroughTheTermsCreatesAndLogsInTheUserAndRefusesATakenUsername() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_register).performClick();
        TermAndConditionActivity terms = TestPhone.start(login, TermAndConditionActivity.class);
        // The terms screen loads the rule page of the configured back-end host.
        assertEquals("http://app-host.example/api/rule_page",
                shadowOf((WebView) terms.findViewById(R.id.term_webview)).getLastLoadedUrl());
        terms.findViewById(R.id.term_btn_accept).performClick();
        Activity register = TestPhone.start(terms, RegisterActivity.class);

        // The first sign-up uses a username the back-end already has, so an error dialog appears
        // and the register screen stays open for the second try with a new name.
        signUp(register, "malee", "secret", "Mali", "Dee");
        TestPhone.waitFor(() -> "This username is already taken".equals(TestPhone.dialogText(R.id.dialog_common_type_1_text_msg)));
        signUp(register, "anong", "secret", "Anong", "Srisuk");
        TestPhone.waitFor(register::isFinishing);
        assertEquals("anong", LoginHelper.getInstance(register).getRememberLogin().get("username"));
        // A new account has no member number, which is stored as an empty string; the profile
        // therefore shows the registration frame.
        assertEquals("", LoginHelper.getInstance(register).getRememberLogin().get("cust_id"));
        UserProfileActivity profile = TestPhone.start(register, UserProfileActivity.class);
        assertEquals("Anong Srisuk", TestPhone.text(profile, R.id.userinfo_txt_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.userinfo_iclub_registration_frame).getVisibility());
    }

    @Test
    public void anEditedNameIsSavedOnTheServerAndShownOnTheProfile() throws Exception {
        remember("malee", "malee#56&78", "");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.userprofile_menu_btn_edit));
        Activity edit = TestPhone.start(profile, UpdateUserProfileActivity.class);
        // The edit form starts filled with the user's current first name.
        assertEquals("Malee", TestPhone.text(edit, R.id.update_edit_firstname));
        ((EditText) edit.findViewById(R.id.update_edit_lastname)).setText("Rakdee");
        edit.findViewById(R.id.update_btn_save).performClick();
        TestPhone.waitFor(edit::isFinishing);
        // Checks the back-end's stored row first, then resumes the profile so it fetches the user
        // again and shows the new last name.
        assertEquals("Rakdee", user("malee").getString("last_name"));
        profileController.pause().resume();
        assertEquals("Malee Rakdee", TestPhone.text(profile, R.id.userinfo_txt_name));
    }

    @Test
    public void aNewMemberFillsTheFormWithInterestsAndTheProfileShowsTheCard() throws Exception {
        remember("malee", "malee#56&78", "");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        profile.findViewById(R.id.userinfo_btn_regis_new_iclubmember).performClick();
        TermAndConditionActivity terms = TestPhone.start(profile, TermAndConditionActivity.class);
        terms.findViewById(R.id.term_btn_accept).performClick();
        Activity form = TestPhone.start(terms, UserInfoRegisterIClubActivity.class);
        assertEquals("Malee", TestPhone.text(form, R.id.regis_iclub_edit_firstname));
        ((EditText) form.findViewById(R.id.regis_iclub_edit_idcard)).setText("1100700999991");
        ((EditText) form.findViewById(R.id.regis_iclub_edit_mobile)).setText("0891112222");
        final ListView interests = (ListView) form.findViewById(R.id.regis_iclub_interest_listview);
        // Waits for the four interests the back-end returns before reading a row.
        TestPhone.waitFor(() -> interests.getAdapter().getCount() == 4);
        // Builds the view of list position 1 to reach its checkbox; clicking it selects that
        // interest.
        CheckBox travel = (CheckBox) interests.getAdapter().getView(1, null, interests).findViewById(R.id.row_interest_checkbox);
        assertEquals("Travel", travel.getText().toString());
        travel.performClick();
        form.findViewById(R.id.regis_iclub_btn_submit).performClick();
        TestPhone.waitFor(form::isFinishing);

        JSONObject member = row("users", "members", "id_card", "1100700999991");
        // The back-end stores the chosen interests on the new member row; with position 1 checked
        // the stored value is "2".
        assertEquals("2", member.getString("interest"));
        // The new member number is linked to the user, and after a reload the profile shows the
        // card drawable rather than card_pre, together with that number.
        assertEquals(member.getString("cust_id"), user("malee").getJSONObject("iclub").getString("cust_id"));
        profileController.pause().resume();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.userinfo_iclub_body_frame).getVisibility());
        assertEquals(R.drawable.card, card(profile));
        assertEquals(member.getString("cust_id"), TestPhone.text(profile, R.id.userinfo_member_no));
    }

    @Test
    public void anExistingMemberLinksByMemberNumberAndAWrongNumberShowsTheServersMessage() throws Exception {
        remember("malee", "malee#56&78", "");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        profile.findViewById(R.id.userinfo_btn_regis_old_iclubmember).performClick();
        TermAndConditionActivity terms = TestPhone.start(profile, TermAndConditionActivity.class);
        terms.findViewById(R.id.term_btn_accept).performClick();
        Activity form = TestPhone.start(terms, UserInfoMappingIClubActivity.class);
        ((EditText) form.findViewById(R.id.mapping_edit_member_no)).setText("C000999");
        ((EditText) form.findViewById(R.id.mapping_edit_idcard)).setText("1100700123456");
        form.findViewById(R.id.mapping_btn_submit).performClick();
        // A member number that does not match the ID card shows the server's own message, and the
        // form stays open for another try.
        TestPhone.waitFor(() -> "The member number and ID card number do not match our records"
                .equals(TestPhone.dialogText(R.id.dialog_common_type_1_text_msg)));
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.mapping_edit_member_no)).setText("C000456");
        // With a matching number the form closes; the profile then shows that number, and the
        // remembered login takes it as cust_id.
        form.findViewById(R.id.mapping_btn_submit).performClick();
        TestPhone.waitFor(form::isFinishing);
        profileController.pause().resume();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.userinfo_iclub_body_frame).getVisibility());
        assertEquals("C000456", TestPhone.text(profile, R.id.userinfo_member_no));
        assertEquals("C000456", LoginHelper.getInstance(profile).getRememberLogin().get("cust_id"));
    }

    @Test
    public void myMobileListsTheMembersPhones() throws Exception {
        remember("somchai", "pass1234", "C000123");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        profile.findViewById(R.id.userinfo_btn_mymobile).performClick();
        final ListView phones = (ListView) TestPhone.start(profile, UserInfoIclubInfoActivity.class)
                .findViewById(R.id.iclubinfo_phone_listview);
        // Waits for both phones of the member before building the view of the second row.
        TestPhone.waitFor(() -> phones.getAdapter().getCount() == 2);
        View row = phones.getAdapter().getView(1, null, phones);
        assertEquals("iMobile IQ 5.8", TestPhone.text(row, R.id.iclubinfo_text_phone_model));
        assertEquals("IMEI: 356938035643817", TestPhone.text(row, R.id.iclubinfo_text_phone_imei));
    }

    @Test
    public void myMobileGivenNoPhonesShowsNoRows() throws Exception {
        remember("somchai", "pass1234", "C000123");
        Activity mobile = Robolectric.buildActivity(UserInfoIclubInfoActivity.class).setup().get();
        final ListView phones = (ListView) mobile.findViewById(R.id.iclubinfo_phone_listview);
        // Waits until the two loaded phones are listed, so the later drop to 0 can only come from
        // setData.
        TestPhone.waitFor(() -> phones.getCount() == 2);
        ((ListAdapterIClubInfoPhone) ReflectionHelpers.getField(mobile, "phones")).setData(new ArrayList<HashMap<String, Object>>());
        assertEquals(0, phones.getCount()); // the list view was told
    }

    @Test
    public void interestsFetchedAgainTellTheListAtOnce() throws Exception {
        Activity form = Robolectric.buildActivity(UserInfoRegisterIClubActivity.class).setup().get();
        final ListView list = (ListView) form.findViewById(R.id.regis_iclub_interest_listview);
        // A second interest adapter bound to the same list view; fetchingData(true) fills the list
        // with the four interests.
        ListAdapterInterest interests = new ListAdapterInterest(form, list, null, 1);
        interests.setSelected(new HashMap<String, String>());
        interests.fetchingData(true);
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 4);
        // Fetching again while the list is full empties it at once, and the four rows come back
        // once the reply arrives.
        interests.fetchingData(true);
        assertEquals(0, list.getCount()); // the list view was told
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void switchingNotificationsOffUnregistersTheDeviceAndOnRegistersItAgain() throws Exception {
        remember("somchai", "pass1234", "C000123");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        final CheckBox notify = (CheckBox) profile.findViewById(R.id.chkbx_notify);
        // The notification switch starts checked for a remembered member.
        assertTrue(notify.isChecked());
        notify.performClick();
        // The default of true keeps this wait false until the setting has really been stored as
        // false.
        TestPhone.waitFor(() -> !Global.getBoolData(profile, "shareprImobileNotify", true));
        assertFalse(notify.isChecked());

        notify.performClick();
        // Switching on waits for the stored setting to be true and for the back-end to list
        // exactly one device, whose udid is the stored registration id.
        TestPhone.waitFor(() -> Global.getBoolData(profile, "shareprImobileNotify", false) && devices() == 1);
        assertTrue(notify.isChecked());
        assertEquals(Global.getData(profile, "registration_id", ""),
                new JSONObject(UserHandler.data("push")).getJSONArray("devices").getJSONObject(0).getString("udid"));

        notify.performClick();
        // Switching off again removes the device from the back-end and stores the setting as
        // false.
        TestPhone.waitFor(() -> devices() == 0 && !Global.getBoolData(profile, "shareprImobileNotify", true));
    }

    @Test
    public void aFailedSwitchOffClosesTheProgressDialogAndSaysWhy() throws Exception {
        remember("somchai", "pass1234", "C000123");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // With the phone offline the switch request fails; the error dialog shows error_msg_01 and
        // the progress dialog is closed.
        TestPhone.offline();
        profile.findViewById(R.id.chkbx_notify).performClick();
        TestPhone.waitFor(() -> profile.getString(R.string.error_msg_01).equals(TestPhone.dialogText(R.id.dialog_common_type_1_text_msg)));
        assertFalse(UserProfileActivity.mProgressDialog.isShowing());

        // the terminate's reply: a failed response, or a page that is not JSON
        String[][] replies = { { "{\"res-code\":\"503\",\"res-description\":\"Service unavailable\"}", "Service unavailable" },
                { "<html>502 Bad Gateway</html>", profile.getString(R.string.error_msg_15) } };
        for (String[] reply : replies) {
            // Reopens the progress dialog before each reply, so the check after it shows that this
            // reply closed it.
            Global.onSetProgressDialog(profile, UserProfileActivity.mProgressDialog, true);
            // Passes the reply straight to the profile as the terminate answer: a failed res-code
            // shows its res-description, and a page that is not JSON shows error_msg_15.
            profile.onHttpSuccess(reply[0], "KEY_POST_TERMINATE");
            assertEquals(reply[1], TestPhone.dialogText(R.id.dialog_common_type_1_text_msg));
            assertFalse(UserProfileActivity.mProgressDialog.isShowing());
        }
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheProfileThenLoads() throws Exception {
        remember("somchai", "pass1234", "C000123");
        // Expires the user's token on the back-end before the profile opens; the profile still
        // loads the user.
        UserHandler.expire("somchai");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals("Somchai Jaidee", TestPhone.text(profile, R.id.userinfo_txt_name));
        String token = LoginHelper.getInstance(profile).getRememberLogin().get("user_token");
        assertNotEquals("tk1001a", token);
        // The remembered token has been replaced by the one the back-end now holds for the user.
        assertEquals(user("somchai").getString("user_token"), token);
    }

    @Test
    public void theProfileButtonsOpenPrivilegeHistoryAppHistoryAndContacts() throws Exception {
        remember("somchai", "pass1234", "C000123");
        UserProfileActivity profile = profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // Each profile button is checked only for the screen it starts; the privilege history also
        // shows the user's full name.
        profile.findViewById(R.id.userinfo_btn_history_member).performClick();
        Activity history = TestPhone.start(profile, UserInfoHistoryPrivilegeActivity.class);
        assertEquals("Somchai Jaidee", TestPhone.text(history, R.id.userinfo_history_privilege_txt_name));
        profile.findViewById(R.id.userinfo_btn_history_app).performClick();
        TestPhone.start(profile, UserInfoHistoryAppsActivity.class);
        profile.findViewById(R.id.userinfo_btn_contact).performClick();
        TestPhone.start(profile, ContactActivity.class);
    }

    private static void remember(String username, String password, String custId) {
        HashMap<String, String> login = new HashMap<String, String>();
        login.put("provider", "imobile");
        login.put("username", username);
        login.put("password", password);
        // One test user gets token tk1001a and every other user tk1002a, matching the back-end's
        // fixtures.
        login.put("user_token", username.equals("somchai") ? "tk1001a" : "tk1002a");
        login.put("cust_id", custId);
        // Written through the application context, so the login is there before any screen is
        // built.
        LoginHelper.getInstance(RuntimeEnvironment.getApplication()).setRememberLogin(login);
    }

    /** The user button of the home screen with a remembered login: the profile, once the user is loaded. */
    private UserProfileActivity profile(HomeActivity home) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_btn_user));
        // With a remembered login the user button starts the profile directly, which the assertion
        // checks before the profile is built from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Keeps the controller so a test can later pause and resume the profile to make it reload.
        profileController = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        final UserProfileActivity profile = profileController.get();
        // The profile asks the back-end for the user, and dataObj is set once that reply has been
        // handled.
        TestPhone.waitFor(() -> profile.dataObj != null);
        return profile;
    }

    private static void signUp(Activity register, String username, String password, String first, String last) {
        ((EditText) register.findViewById(R.id.register_edit_username)).setText(username);
        ((EditText) register.findViewById(R.id.register_edit_password)).setText(password);
        ((EditText) register.findViewById(R.id.register_edit_firstname)).setText(first);
        ((EditText) register.findViewById(R.id.register_edit_lastname)).setText(last);
        register.findViewById(R.id.register_btn_submit).performClick();
    }

    private static JSONObject user(String username) throws Exception {
        return row("users", "users", "username", username);
    }

    /** The row of the back-end's data file NAME, list LIST, whose KEY is VALUE. */
    private static JSONObject row(String name, String list, String key, String value) throws Exception {
        JSONArray rows = new JSONObject(UserHandler.data(name)).getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            // optString gives "" for a missing key, so rows without the key are skipped unless the
            // value looked for is "".
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        // Null when no row matches; when several match, the first is returned.
        return null;
    }

    private static int devices() {
        try {
            return new JSONObject(UserHandler.data("push")).getJSONArray("devices").length();
        } catch (Exception e) {
            // Wraps the JSON exception in an unchecked one, so devices() declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    private static int card(Activity profile) {
        // Returns the resource id the card image's drawable was created from, for comparison with
        // R.drawable.card or card_pre.
        return shadowOf(((ImageView) profile.findViewById(R.id.userinfo_iclub_card)).getDrawable()).getCreatedFromResId();
    }
}
