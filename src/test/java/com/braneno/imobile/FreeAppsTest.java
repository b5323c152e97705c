/*
 * Exercises the free-apps catalogue, the app detail screen, APK downloads with their
 * notifications, the download history and package-removal broadcasts under Robolectric, against
 * back-end state in FreeAppsHandler and UserHandler. Every test starts online with
 * FreeAppsHandler's reports and apks emptied, so it sees only the reports and APK downloads it
 * caused itself. Screens are built from the intents the previous screen started, and
 * TestPhone.waitFor polls until asynchronous loads fill adapters, notifications or reports. Some
 * tests take adapters out of a screen by field name with ReflectionHelpers and attach LoadingFrame
 * to record the loading frame's open and close calls.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braneno.imobile.adapter.GridViewAdapterFreeApps;
import com.braneno.imobile.adapter.GridViewAdapterFreeAppsRecomment;
import com.braneno.imobile.adapter.ListAdapterHistoryAllApps;
import com.braneno.imobile.adapter.ListAdapterHistoryInstallApps;
import com.braneno.imobile.backend.FreeAppsHandler;
import com.braneno.imobile.backend.UserHandler;
import com.braneno.imobile.imageloader.Constants;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.view.ViewFreeAppRecommended;
import com.renmerix.core.io.SerializerObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner loads the backend package outside the sandbox, so the static reports and apks lists
 * are the same objects the app's requests add to.
 */
@RunWith(AppTestRunner.class)
public class FreeAppsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestPhone.online();
        // Both lists are static and shared by every test in the JVM, so they are cleared here or
        // one test's reports would leak into the next.
        FreeAppsHandler.reports.clear();
        FreeAppsHandler.apks.clear();
    }

    @Test
    public void homeOpensTheFreeAppsWhoseGridsShowEachTheirOwnApps() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_btn_freeapps).performClick();
        Activity screen = Robolectric.buildActivity(FreeAppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final AdapterView<?> apps = screen.findViewById(R.id.freeapps_apps_gridview);
        final AdapterView<?> games = screen.findViewById(R.id.freeapps_games_gridview);
        final AdapterView<?> recommended = screen.findViewById(R.id.freeapps_recommended_gridview);
        // The wait covers all three grids, so the titles below are read only after each one holds
        // its rows.
        TestPhone.waitFor(() -> apps.getCount() == 3 && games.getCount() == 2 && recommended.getCount() == 3);

        assertEquals(Arrays.asList("Notes", "Weather Now", "Camera Plus"), titles(apps, R.id.row_freeapp_title));
        assertEquals(Arrays.asList("Puzzle Land", "Racer"), titles(games, R.id.row_freeapp_title));
        // Recommended mixes apps and games: Notes and Camera Plus from apps, Puzzle Land from
        // games.
        assertEquals(Arrays.asList("Notes", "Camera Plus", "Puzzle Land"), titles(recommended, R.id.row_freeapp_title));

        screen.findViewById(R.id.freeapps_tab_games).performClick();
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(View.VISIBLE, games.getVisibility());
        // The games tab hides the apps grid and the recommended frame, and shows only the games
        // grid.
        assertEquals(View.GONE, screen.findViewById(R.id.freeapps_recommended_frame).getVisibility());
    }

    @Test
    public void tappingAnAppShowsItsDetailGalleryAndRecommendedAndReportsIt() throws Exception {
        Activity screen = Robolectric.buildActivity(FreeAppsActivity.class).setup().get();
        final AdapterView<?> apps = screen.findViewById(R.id.freeapps_apps_gridview);
        TestPhone.waitFor(() -> apps.getCount() == 3);
        // The first row is built with getView and clicked directly, which opens that app's detail
        // screen.
        apps.getAdapter().getView(0, null, apps).performClick();
        final Activity detail = Robolectric.buildActivity(FreeAppDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        final ViewGroup gallery = detail.findViewById(R.id.freeapp_detail_gallery_frame);
        // The gallery fills asynchronously; three children mean the video and both pictures are in
        // place.
        TestPhone.waitFor(() -> gallery.getChildCount() == 3);

        assertEquals("Notes", TestPhone.text(detail, R.id.freeapp_detail_title));
        assertEquals("Example Co", TestPhone.text(detail, R.id.freeapp_detail_company_name));
        assertEquals("Version 4.7.0", TestPhone.text(detail, R.id.freeapp_detail_version));
        assertEquals("Write notes and lists, and keep them on the phone.", TestPhone.text(detail, R.id.freeapp_detail_description));
        // The button shows Download when no local copy of the app is known.
        assertEquals("Download", TestPhone.text(detail, R.id.freeapp_detail_btn_download));

        // the video opens its URL; the second picture opens the pager of the two pictures at 1
        ((ViewGroup) gallery.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(Uri.parse("http://video.example/watch/notes-tour"), shadowOf(detail).getNextStartedActivity().getData());
        ((ViewGroup) gallery.getChildAt(2)).getChildAt(0).performClick();
        Intent pager = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.braneno.imobile.imageloader.ImagePagerActivity", pager.getComponent().getClassName());
        // The pager's position counts pictures only, so the second picture is at 1 even though it
        // is the third gallery child.
        assertEquals(1, pager.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", -1));
        // The click sets the static Constants.IMAGES to just the two picture URLs, without the
        // video.
        assertEquals(Arrays.asList("http://freeapps-api.example/static/shot/77-1.png", "http://freeapps-api.example/static/shot/77-2.png"),
                Arrays.asList(Constants.IMAGES));

        ViewGroup recommended = detail.findViewById(R.id.freeapp_detail_recommended_frame);
        // Notes' detail shows two recommended rows.
        assertEquals(2, recommended.getChildCount());
        ((ViewGroup) recommended.getChildAt(1)).getChildAt(0).performClick();
        // The next detail screen gets its app as a serialized HashMap under "data", the same
        // encoding detailIntent uses.
        HashMap<?, ?> next = (HashMap<?, ?>) SerializerObject.deserializeObject(
                (byte[]) shadowOf(detail).getNextStartedActivity().getExtras().get("data"));
        assertEquals("Puzzle Land", next.get("app_name"));

        // Opening the detail alone makes an app-info report carrying the app's id and version.
        Map<String, String> report = waitForReport("app-info");
        assertEquals("77", report.get("app_id"));
        assertEquals("4.7.0", report.get("app_version"));
    }

    @Test
    public void downloadSavesTheApkOnceOpensTheInstallerAndReportsIt() throws Exception {
        // malee's uid, 1002, is looked up from the users data and must show up in the download
        // report.
        login("malee", "tk1002a");
        Activity detail = Robolectric.buildActivity(FreeAppDetailActivity.class, detailIntent(weather())).setup().get();
        View download = detail.findViewById(R.id.freeapp_detail_btn_download);
        download.performClick();
        // A second tap while the first download is running must not fetch the APK again; apks
        // asserts a single entry.
        download.performClick();
        Map<String, String> report = waitForReport("app-download");
        assertEquals("78", report.get("app_id"));
        assertEquals("1002", report.get("uid"));
        // apks lists the file name of each APK request the back-end served.
        assertEquals(Arrays.asList("weather_2.1.0.apk"), FreeAppsHandler.apks);

        File apk = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "weather_2.1.0.apk");
        // The file on disk has exactly the size the back-end served, so the whole body was
        // written.
        assertEquals(FreeAppsHandler.APK_SIZE, apk.length());
        // The installer is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Notification 0 is the one download, shown at 100 percent with its completed status.
        View status = notificationView(0);
        assertEquals("Download Completed!", ((TextView) status.findViewById(R.id.download_text_filesize)).getText().toString());
        assertEquals(100, ((ProgressBar) status.findViewById(R.id.download_progress_horizontal)).getProgress());

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The profile's dataObj loads asynchronously and is awaited before its history button is
        // tapped.
        TestPhone.waitFor(() -> profile.dataObj != null);
        profile.findViewById(R.id.userinfo_btn_history_app).performClick();
        Activity history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        history.findViewById(R.id.userinfo_historyapp_btn_all).performClick();
        final AdapterView<?> all = history.findViewById(R.id.userinfo_historyapp_all_listview);
        TestPhone.waitFor(() -> all.getCount() == 2);
        // The first row's title view is not visible, so titles reports an empty string for it.
        assertEquals(Arrays.asList("", "Weather Now"), titles(all, R.id.row_historyapp_title));
    }

    @Test
    public void aFailedDownloadShowsFailedKeepsNoFileAndCanBeTriedAgain() throws Exception {
        HashMap<String, Object> gone = weather(); // an app the back-end no longer has: its APK answers 404
        gone.put("app_id", "99");
        gone.put("app_file_name", "gone_1.0.apk");
        gone.put("download_url", "http://freeapps-api.example/apk/gone_1.0.apk");
        Activity detail = Robolectric.buildActivity(FreeAppDetailActivity.class, detailIntent(gone)).setup().get();
        View download = detail.findViewById(R.id.freeapp_detail_btn_download);
        download.performClick();
        // One notification ending in Download Failed! shows the 404 ended the download.
        TestPhone.waitFor(() -> statuses().equals(Arrays.asList("Download Failed!")));
        assertFalse(new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "gone_1.0.apk").exists());
        // No installer was started, and the only report is the app-info one the detail screen
        // makes; there is no app-download report.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitForReport("app-info");
        assertEquals(1, FreeAppsHandler.reports.size());

        // tried again: a tap, once the failed download has left the queue, downloads it anew
        TestPhone.waitFor(() -> {
            // Taps only while a single notification exists, so the poll keeps retrying until the
            // app accepts the new download and stops tapping once a second notification appears.
            if (statuses().size() == 1) {
                download.performClick();
            }
            return statuses().equals(Arrays.asList("Download Failed!", "Download Failed!"));
        });
    }

    @Test
    public void historyListsInstalledAppsMarksUpdatesAndUpdateAllQueuesThem() throws Exception {
        login("somchai", "tk1001a");
        // Installed versions: Notes and Puzzle Land are older than the server's 4.7.0 and 3.0.1,
        // while Weather matches 2.1.0.
        install("com.example.notes", "4.6.0");
        install("com.example.weather", "2.1.0");
        install("com.example.puzzleland", "3.0.0");
        Activity history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class).setup().get();
        final AdapterView<?> installed = history.findViewById(R.id.userinfo_historyapp_install_listview);
        // Five rows: two section headers plus the three installed apps.
        TestPhone.waitFor(() -> installed.getCount() == 5);

        assertEquals(Arrays.asList("Updates available", "Notes (v.4.7.0)", "Puzzle Land (v.3.0.1)", "Installed apps", "Weather Now (v.2.1.0)"),
                titles(installed, R.id.row_historyapp_title));
        // Header rows have no visible subcategory, so titles gives an empty string for them.
        assertEquals(Arrays.asList("", "Update", "Update", "", "Installed"), titles(installed, R.id.row_historyapp_subcategory));

        View header = installed.getAdapter().getView(0, null, installed);
        // The update-all button sits in row 0, the Updates available header.
        header.findViewById(R.id.row_historyapp_btn_update_all).performClick();
        TestPhone.waitFor(() -> FreeAppsHandler.apks.size() == 2);
        // Both outdated apps are fetched, in the order the list shows them.
        assertEquals(Arrays.asList("notes_4.7.0.apk", "puzzleland_3.0.1.apk"), FreeAppsHandler.apks);

        history.findViewById(R.id.userinfo_historyapp_btn_all).performClick();
        final AdapterView<?> all = history.findViewById(R.id.userinfo_historyapp_all_listview);
        TestPhone.waitFor(() -> all.getCount() == 5);
        // The first row of the all list shows the username in its subcategory view.
        assertEquals(Arrays.asList("somchai", "Update", "Installed", "Install", "Update"), titles(all, R.id.row_historyapp_subcategory));
        // Switching to the all tab hides the installed list.
        assertEquals(View.GONE, installed.getVisibility());
    }

    @Test
    public void historyRenewsAnExpiredTokenAndShowsTheServersMessageWhenEmpty() throws Exception {
        login("somchai", "tk1001a");
        // Expiring the token makes the history request fail first, so the app must renew the token
        // before the list can load.
        UserHandler.expire("somchai");
        Activity history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class).setup().get();
        history.findViewById(R.id.userinfo_historyapp_btn_all).performClick();
        final AdapterView<?> all = history.findViewById(R.id.userinfo_historyapp_all_listview);
        TestPhone.waitFor(() -> all.getCount() == 5);
        // The remembered token has been replaced by the renewed one.
        assertFalse("tk1001a".equals(LoginHelper.getInstance(context).getRememberLogin().get("user_token")));

        login("malee", "tk1002a");
        history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class).setup().get();
        final View frame = history.findViewById(R.id.user_error_frame);
        TestPhone.waitFor(() -> frame.getVisibility() == View.VISIBLE);
        // malee has no history, so the server's message appears in the installed tab's error
        // frame.
        assertEquals("No download history", TestPhone.text(history, R.id.user_error_msg));
        history.findViewById(R.id.userinfo_historyapp_btn_all).performClick();
        final View frameAll = history.findViewById(R.id.user_error_frame_all);
        TestPhone.waitFor(() -> frameAll.getVisibility() == View.VISIBLE);
        assertEquals("No download history", TestPhone.text(history, R.id.user_error_msg_all));
        // Showing the all tab's error frame sets the installed tab's frame to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void aRefetchEmptiesTheGridsAtOnceAndStaysEmptyWhenTheServerHasNoApps() throws Exception {
        Activity screen = Robolectric.buildActivity(FreeAppsActivity.class).setup().get();
        final AdapterView<?> apps = screen.findViewById(R.id.freeapps_apps_gridview);
        final AdapterView<?> recommended = screen.findViewById(R.id.freeapps_recommended_gridview);
        TestPhone.waitFor(() -> apps.getCount() == 3 && recommended.getCount() == 3);
        // LoadingFrame replaces the screen as listener of both feeds, so only this test's fetches
        // are recorded.
        final LoadingFrame frame = new LoadingFrame();
        GridViewAdapterFreeApps appsFeed = ReflectionHelpers.getField(screen, "adapter_apps");
        GridViewAdapterFreeAppsRecomment recommendedFeed = ReflectionHelpers.getField(screen, "adapter_recommended");
        appsFeed.setListener(frame);
        recommendedFeed.setListener(frame);
        // Category tools has no apps, so both refetches come back empty.
        appsFeed.setCategoryType("tools"); // no app of this category: the replies hold no items
        recommendedFeed.setCategoryType("tools");
        recommendedFeed.fetching(true);
        // The count is read right after fetching(true), before any reply can arrive, so the
        // adapter must have emptied itself already.
        assertEquals(0, recommended.getCount()); // told while the request is pending
        appsFeed.fetching(true);
        // Each feed reports its close through onCloseLoadingFrame, so two entries mean both
        // replies have been handled.
        TestPhone.waitFor(() -> frame.calls.size() == 2);
        assertEquals(0, apps.getCount());
        assertEquals(0, recommended.getCount());
    }

    @Test
    public void updateAllThatTheServerRefusesClosesTheLoadingFrame() throws Exception {
        login("somchai", "tk1001a");
        install("com.example.notes", "4.6.0");
        Activity history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class).setup().get();
        final AdapterView<?> installed = history.findViewById(R.id.userinfo_historyapp_install_listview);
        // Notes is the only installed package, so two rows are expected.
        TestPhone.waitFor(() -> installed.getCount() == 2);
        LoadingFrame frame = new LoadingFrame();
        ((ListAdapterHistoryInstallApps) ReflectionHelpers.getField(history, "adapter_install")).setListener(frame);
        // 77 is Notes' app id; once it is withdrawn, the server refuses the update-all request.
        FreeAppsHandler.withdraw("77");
        installed.getAdapter().getView(0, null, installed).findViewById(R.id.row_historyapp_btn_update_all).performClick();
        TestPhone.waitFor(() -> TestPhone.dialogText(R.id.dialog_common_type_1_text_msg) != null);
        assertEquals("These apps are no longer available", TestPhone.dialogText(R.id.dialog_common_type_1_text_msg));
        // The frame opens when update all starts and closes when the refusal arrives.
        assertEquals(Arrays.asList("open", "close"), frame.calls);
    }

    @Test
    public void refetchingAllAppsEmptiesTheListAtOnceAndARefusedTokenClosesTheLoadingFrame() throws Exception {
        login("somchai", "tk1001a");
        Activity history = Robolectric.buildActivity(UserInfoHistoryAppsActivity.class).setup().get();
        history.findViewById(R.id.userinfo_historyapp_btn_all).performClick();
        final AdapterView<?> all = history.findViewById(R.id.userinfo_historyapp_all_listview);
        TestPhone.waitFor(() -> all.getCount() == 5);
        ListAdapterHistoryAllApps allFeed = ReflectionHelpers.getField(history, "adapter_all");
        LoadingFrame frame = new LoadingFrame();
        allFeed.setListener(frame);
        // Only the remembered token changes; allFeed keeps its listener.
        login("somchai", "tk0999z"); // a token the server no longer accepts: the history answers 402, the renewal 401
        allFeed.fetching(true);
        // The list is emptied at once, before the refused reply arrives.
        assertEquals(0, all.getCount());
        TestPhone.waitFor(() -> TestPhone.dialogText(R.id.dialog_common_type_1_text_msg) != null);
        assertEquals("Invalid user token", TestPhone.dialogText(R.id.dialog_common_type_1_text_msg));
        // The all-apps listener has no open callback, so close is its only entry.
        assertEquals(Arrays.asList("close"), frame.calls);
    }

    @Test
    public void aRecommendedRowTakesTheMarginsItIsGiven() throws Exception {
        Activity screen = Robolectric.buildActivity(FreeAppDetailActivity.class, detailIntent(weather())).setup().get();
        ViewFreeAppRecommended row = new ViewFreeAppRecommended(screen, weather(), null);
        // Both values are dp and are turned into pixels by Global.convertDP2PX.
        row.setMargin(4, 20);
        RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) row.findViewById(R.id.row_freeapp_recommended_frame).getLayoutParams();
        assertEquals(Global.convertDP2PX(4), margins.leftMargin);
        assertEquals(Global.convertDP2PX(20), margins.rightMargin);
    }

    @Test
    public void removingADownloadedAppReportsItButNotAnUpdateOrAnotherApp() throws Exception {
        // The app id is kept under "freeapp_" plus the package name, which is how the removal is
        // linked back to app 82.
        Global.setStrData(context, "freeapp_com.example.racer", "82");
        Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer"));
        // EXTRA_REPLACING marks an update, which must not count as a removal.
        removed(update.putExtra(Intent.EXTRA_REPLACING, true));
        // A package without a stored app id gives no report.
        removed(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        removed(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer")));
        assertEquals("82", waitForReport("app-remove").get("app_id"));
        // Of the three broadcasts, only the plain removal of com.example.racer produced a report.
        assertEquals(1, FreeAppsHandler.reports.size());
    }

    /** The loading frame's open and close calls from the free-apps grids and the history lists. */
    private static class LoadingFrame implements GridViewAdapterFreeApps.OnFreeAppsFeedListener,
            GridViewAdapterFreeAppsRecomment.OnFreeAppsFeedListener, ListAdapterHistoryInstallApps.OnHistoryInstallAppsListener,
            ListAdapterHistoryAllApps.OnHistoryAllAppsListener {
        /**
         * Calls in arrival order; every close callback writes the same "close" entry, whichever
         * feed sent it.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Row clicks are ignored; the tests here track only the loading frame.
         */
        public void onFeedClick(HashMap<String, Object> row) { }
        public void onCloseLoadingFrame() { calls.add("close"); }
        public void onInstallAppFeedClick(HashMap<String, Object> row) { }
        public void onInstallAppFeedOpenLoadingFrame() { calls.add("open"); }
        public void onInstallAppFeedCloseLoadingFrame() { calls.add("close"); }
        public void onAllAppFeedClick(HashMap<String, Object> row) { }
        public void onAllAppFeedCloseLoadingFrame() { calls.add("close"); }
    }

    /** Delivers the broadcast to the receivers the manifest registers for it (Robolectric's filters hold no data scheme). */
    private void removed(Intent intent) {
        // Counts the receivers that took the intent.
        int delivered = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(intent.getAction())) {
                // onReceive is called directly with the test's context, bypassing Robolectric's
                // broadcast matching.
                receiver.getBroadcastReceiver().onReceive(context, intent);
                delivered++;
            }
        }
        // Exactly one manifest receiver may handle ACTION_PACKAGE_REMOVED, so each call reaches
        // the app once.
        assertEquals(1, delivered);
    }

    private HashMap<String, Object> weather() {
        // App 78, Weather Now, whose APK the back-end serves; other tests copy it and change
        // fields.
        HashMap<String, Object> app = new HashMap<String, Object>();
        app.put("app_id", "78");
        app.put("app_name", "Weather Now");
        app.put("package_name", "com.example.weather");
        app.put("app_download_version", "2.1.0");
        app.put("app_file_name", "weather_2.1.0.apk");
        app.put("download_url", "http://freeapps-api.example/apk/weather_2.1.0.apk");
        return app;
    }

    private Intent detailIntent(HashMap<String, Object> app) {
        // The app map is serialized into the byte-array extra "data", the form
        // FreeAppDetailActivity reads.
        return new Intent(context, FreeAppDetailActivity.class).putExtra("data", SerializerObject.serializeObject(app));
    }

    private void login(String username, String token) throws Exception {
        HashMap<String, String> login = new HashMap<String, String>();
        login.put("username", username);
        login.put("user_token", token);
        // uid and password are copied from the user of the same username in the users data, so the
        // token can be given freely, even an expired or refused one.
        JSONArray users = new JSONObject(UserHandler.data("users")).getJSONArray("users");
        // If no user matches, the login holds only username, token and provider.
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                login.put("uid", users.getJSONObject(i).getString("uid"));
                login.put("password", users.getJSONObject(i).getString("password"));
            }
        }
        login.put("provider", "imobile");
        LoginHelper.getInstance(context).setRememberLogin(login);
    }

    private void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registering the PackageInfo lets the app's package manager see the package as installed
        // with that versionName.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private View notificationView(int index) {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(index);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its views
        // can be read.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    /** The status line of each download notification. */
    private List<String> statuses() {
        // One entry per notification, in the order the notification manager returns them.
        List<String> statuses = new ArrayList<String>();
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            statuses.add(TestPhone.text(notification.contentView.apply(context, new FrameLayout(context)), R.id.download_text_filesize));
        }
        return statuses;
    }

    private static List<String> titles(AdapterView<?> list, int id) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh with a null convertView, so rows off screen are read as
            // well.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            // A hidden text view gives an empty string, so header rows keep their place in the
            // list.
            titles.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return titles;
    }

    private static Map<String, String> waitForReport(final String kind) throws Exception {
        // found is filled inside the poll; it stays empty until the pass that finds a match, so it
        // never holds reports from earlier passes.
        final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        TestPhone.waitFor(() -> {
            // Locks the reports list while it is walked.
            synchronized (FreeAppsHandler.reports) {
                for (Map<String, String> report : FreeAppsHandler.reports) {
                    if (report.get("report").equals(kind)) {
                        found.add(report);
                    }
                }
            }
            return !found.isEmpty();
        });
        // Gives the first matching report in list order.
        return found.get(0);
    }
}
