/*
 * Robolectric tests of the access check run against a local back-end. Each test sets one field of
 * the app's access record with AccessControlHandler, runs BSAccessControl.checkAccessControl
 * through check(), and reads the alert dialog it shows. It then presses a button with click() and
 * checks whether the screen is finishing. setUp puts the phone online before each test, so the
 * check reaches the back-end.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.braneno.imobile.accesscontrol.BSAccessControl;
import com.braneno.imobile.backend.AccessControlHandler;
import com.braneno.imobile.backend.Backend;
import com.braneno.imobile.backend.UserHandler;
import com.braneno.imobile.util.Global;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AccessControlTest {

    private static final String APP = "com.braneno.imobile";

    @Before
    public void setUp() throws Exception {
        TestPhone.online();
    }

    private static AlertDialog check(Activity activity) {
        // Clears the recorded alerts first, so getLatestAlertDialog returns the dialog of this
        // check and not one left from the launch or an earlier check.
        ShadowAlertDialog.reset();
        BSAccessControl.checkAccessControl(activity);
        // Runs the work queued on the main thread, so the check's dialog is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles again after the click, so the dismissal and any finish() the button causes have
        // happened before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startAllowsTheCurrentBuildAndWarnsWhenANewerOneExists() throws Exception {
        // Taking the launch intent from the package manager shows that the launcher entry is
        // HomeActivity, and the screen is then built from that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(APP);
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the check Mylifecycle started at the start got "allow": only its progress dialog, gone again
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertFalse(home.isFinishing());
        // the launcher registered this device for push
        TestPhone.waitFor(() -> new JSONObject(UserHandler.data("push")).getJSONArray("devices").length() == 1);
        assertEquals(Global.getData(home, "registration_id", ""),
                new JSONObject(UserHandler.data("push")).getJSONArray("devices").getJSONObject(0).getString("udid"));

        // Raising the record's latest build makes the check offer an update; the negative button
        // declines it and the screen stays open.
        AccessControlHandler.set(APP, "build-latest", "2");
        AlertDialog update = check(home);
        assertEquals("A new version of iMobile is available. Update now?", message(update));
        assertEquals(home.getString(R.string.alert_dialog_button_msg_warn_update),
                update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(update, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
    }

    @Test
    public void disallowAndAnUnknownPackageCloseTheScreen() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With the app disabled the check shows a not-available message, and its negative button
        // closes the screen.
        AccessControlHandler.set(APP, "enable", "false");
        AlertDialog disallow = check(home);
        assertEquals("iMobile is not available at the moment.", message(disallow));
        click(disallow, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());

        // Resets the back-end state before the second case, which builds a fresh home screen.
        Backend.reset();
        Activity other = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // When the record's package differs, the dialog names the app's own package as unknown,
        // and its negative button also closes the screen.
        AccessControlHandler.set(APP, "package", "com.example.other");
        AlertDialog error = check(other);
        assertEquals("Unknown package: " + APP, message(error));
        click(error, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void aNewsItemShowsItsDialog() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A news item with one confirm button shows its description as the message and its
        // btn_title on the positive button.
        AccessControlHandler.set(APP, "news", "[{\"newsID\":\"n1\",\"title\":\"Big sale\",\"description\":\"All phones 10% off.\","
                + "\"newsurl\":\"\",\"button\":[{\"btn_type\":\"confirm\",\"btn_title\":\"Got it\"}]}]");
        AlertDialog news = check(home);
        assertEquals("All phones 10% off.", message(news));
        assertEquals("Got it", news.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(news, DialogInterface.BUTTON_POSITIVE);
        assertFalse(home.isFinishing());
        // After the positive button is pressed, the screen stays open and the news dialog is still
        // among those recorded as shown.
        assertTrue(ShadowDialog.getShownDialogs().contains(news));
    }
}
