/*
 * Drives the login screen as a user would: the home screen's user menu item starts the login
 * activity, then both fields are filled and the login button is tapped. The test checks the
 * empty-field refusal dialog at once, then waits for the rejected password's dialog. After the
 * rejection it requires that the screen is still open and that no username is remembered.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.braneno.imobile.util.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestPhone.online();
    }

    /**
     * Builds and fully sets up the home screen and selects the user menu item, then passes home
     * and the LoginActivity class to TestPhone.start. Its result is returned as the login screen.
     */
    private static Activity openLogin() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_btn_user));
        return TestPhone.start(home, LoginActivity.class);
    }

    /**
     * Both fields are overwritten on each call, so a second submit on the same screen keeps none
     * of the earlier text.
     */
    private static void submit(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldIsRefused() throws Exception {
        final Activity login = openLogin();
        // An empty password is refused without waiting: the dialog is read straight away, and its
        // text must equal the login_error_empty resource string.
        submit(login, "somchai", "");
        assertEquals(login.getString(R.string.login_error_empty), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.dialog_common_type_1_text_msg)).getText().toString());

        // Clears the recorded dialogs so the wait below cannot be met by the empty-field dialog
        // left from the first submit.
        ShadowAlertDialog.reset();
        submit(login, "somchai", "wrong");
        // The wrong password's answer comes later, so the test waits until a dialog exists that
        // holds the message view.
        TestPhone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_1_text_msg) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect password",
                ((TextView) dialog.findViewById(R.id.dialog_common_type_1_text_msg)).getText().toString());
        // A failed login must leave the screen open and store no remembered username.
        assertFalse(login.isFinishing());
        assertNull(LoginHelper.getInstance(login).getRememberLogin().get("username"));
    }
}
