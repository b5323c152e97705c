package com.braneno.imobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherStartsWithMenuUnderActionBarAndStartsTheAccessCheck() throws Exception {
        Context context = TestPhone.online();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertNotNull(activity.getActionBar());
        assertTrue(activity.getActionBar().getClass().getName().contains("WindowDecorActionBar"));
        assertEquals(activity, HomeActivity.activity);

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.home_btn_user));

        // Mylifecycle started BSAccessControl: the access check's progress dialog was shown.
        boolean accessCheck = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            accessCheck |= dialog instanceof ProgressDialog;
        }
        assertTrue(accessCheck);
    }
}
