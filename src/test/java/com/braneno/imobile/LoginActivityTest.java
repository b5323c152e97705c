package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.braneno.imobile.backend.Backend;
import com.braneno.imobile.util.LoginHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void setUp() {
        Backend.reset();
        // a connected mobile network, as UtilHttpConnection looks for one
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    private static Activity openLogin() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_btn_user));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void submit(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void theUserButtonLogsInAndRemembersTheUser() throws Exception {
        final Activity login = openLogin();
        submit(login, "somchai", "pass1234");
        waitFor(login::isFinishing);

        HashMap<String, String> remembered = LoginHelper.getInstance(login).getRememberLogin();
        assertEquals("somchai", remembered.get("username"));
        assertEquals("pass1234", remembered.get("password"));
        assertEquals("1001", remembered.get("uid"));
        assertEquals("tk1001a", remembered.get("user_token"));
        assertEquals("C000123", remembered.get("cust_id"));
        assertEquals("premium", remembered.get("card_type"));
        assertEquals("Somchai", remembered.get("first_name"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldIsRefused() throws Exception {
        final Activity login = openLogin();
        submit(login, "somchai", "");
        assertEquals(login.getString(R.string.login_error_empty),
                ((EditText) login.findViewById(R.id.login_edit_password)).getError().toString());

        ShadowAlertDialog.reset();
        submit(login, "somchai", "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_1_text_msg) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect password",
                ((TextView) dialog.findViewById(R.id.dialog_common_type_1_text_msg)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(LoginHelper.getInstance(login).getRememberLogin().get("username"));
    }
}
