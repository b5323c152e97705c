/*
 * Checks push handling end to end. receive() broadcasts a RECEIVE intent and captures the service
 * start it causes, then the test builds GcmIntentService with that intent and runs handleIntent.
 * After that it inspects the notification manager's recorded notifications and the
 * PushDialogActivity started alongside them. receive() and startedDialog() each consume the next
 * started service or activity, so every test calls them in the order the app starts things.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.braneno.imobile.backend.Backend;
import com.braneno.imobile.service.GcmIntentService;
import com.braneno.imobile.util.Global;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes arrive as the push service sends them (the RECEIVE broadcast to the app's receiver), and the service the
 * receiver starts handles them; each shown push waits the service's own 25 seconds before it shows.
 */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Sent as every push's image extra; the first test waits until the dialog has loaded it.
     */
    private static final String IMAGE = "http://app-host.example/static/u/1001.png";
    private static final String WEB = "http://app-host.example/promo/summer";

    /**
     * Both fields are set again by setUp before each test.
     */
    private Application app;
    private ShadowNotificationManager notifications;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the push sender permission to the app before any test broadcasts a push.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPrivilegePushNotifiesAndItsNotificationAndDialogOpenThatIClubCategory() throws Exception {
        // handleIntent runs the service's work on the test thread, so the notification is already
        // recorded when the next line reads it.
        Robolectric.buildIntentService(GcmIntentService.class,
                receive("Food week", "20% off at our food partners", app.getString(R.string.notify_scheme_food)))
                .create().handleIntent();
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Food week", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("20% off at our food partners", shadowOf(shown.get(0)).getContentText().toString());
        // The content intent holds a stack of intents, and only the last one, the screen opened on
        // top, is checked against the food category.
        Intent[] stack = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        assertIClubFood(stack[stack.length - 1]);

        // startedDialog takes the PushDialogActivity start that the handling queued, and that
        // intent is used to build the dialog.
        Activity dialog = Robolectric.buildActivity(PushDialogActivity.class, startedDialog()).setup().get();
        assertEquals("Food week", TestPhone.text(dialog, R.id.push_dialog_title));
        assertEquals("20% off at our food partners", TestPhone.text(dialog, R.id.push_dialog_text_msg));
        ImageView image = (ImageView) dialog.findViewById(R.id.push_dialog_image);
        // Polls for at most 20 seconds of wall time, sleeping 20 ms and then advancing the main
        // looper by 50 ms on each pass. The loop stops once the picture is set, and the assertion
        // after it fails if the picture never arrives.
        long end = System.currentTimeMillis() + 20000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso delivers after a delay
        }
        assertTrue("the push's picture", image.getDrawable() != null);

        // Open must start the same category screen as the notification did, clear the shown
        // notification and finish the dialog.
        dialog.findViewById(R.id.push_dialog_btn_open).performClick();
        assertIClubFood(shadowOf(dialog).getNextStartedActivity());
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aWebPushsNotificationAndDialogOpenItsUrl() throws Exception {
        Robolectric.buildIntentService(GcmIntentService.class, receive("Summer sale", "New phones", WEB))
                .create().handleIntent();
        Notification notification = notifications.getAllNotifications().get(0);
        // Unlike the food push's stack, the web push's content intent is a single VIEW intent on
        // the pushed url.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(WEB, view.getDataString());

        Activity dialog = Robolectric.buildActivity(PushDialogActivity.class, startedDialog()).setup().get();
        dialog.findViewById(R.id.push_dialog_btn_open).performClick();
        view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(WEB, view.getDataString());
    }

    @Test
    public void aPushShowsNothingWithNotificationsOffOrWhenItRepeatsTheLastUrl() throws Exception {
        // With the notify preference false, handling shows no notification and starts no dialog.
        Global.setBoolData(app, "shareprImobileNotify", false);
        Robolectric.buildIntentService(GcmIntentService.class, receive("Summer sale", "New phones", WEB))
                .create().handleIntent();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        Global.setBoolData(app, "shareprImobileNotify", true);
        // Once notifications are on again, the first handling shows one notification and starts
        // the dialog. startedDialog consumes that start, so any second start would still be
        // visible afterwards.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class,
                receive("Summer sale", "New phones", WEB)).create().handleIntent().get();
        startedDialog();
        // Calls onHandleIntent again, through reflection, on the same service instance with the
        // same url. The test requires that no second notification and no further activity follow.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ClassParameter.from(Intent.class, receive("Summer sale", "New phones", WEB)));
        assertEquals(1, notifications.getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Sends a push to the app's receiver; returns the intent it starts GcmIntentService with. */
    private Intent receive(String title, String message, String url) {
        // The category is the app's own package name, so the broadcast is addressed to this app's
        // receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("message", message).putExtra("url", url)
                .putExtra("badge", "1").putExtra("image", IMAGE);
        // The ordered broadcast is only queued here; idling the main looper delivers it, and the
        // receiver must then have started GcmIntentService.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Consumes the next started activity and fails unless it is the push dialog.
     */
    private Intent startedDialog() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The food scheme push must open IClubListActivity with cat_id 114, titled with the
     * iclub_menu_title_004 string.
     */
    private void assertIClubFood(Intent intent) {
        assertEquals(IClubListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("114", intent.getStringExtra("cat_id"));
        assertEquals(app.getString(R.string.iclub_menu_title_004), intent.getStringExtra("title"));
    }
}
