package com.braneno.imobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.braneno.imobile.ContactActivity;
import com.braneno.imobile.FreeAppDetailActivity;
import com.braneno.imobile.FreeAppsActivity;
import com.braneno.imobile.IClubDetailActivity;
import com.braneno.imobile.IClubListActivity;
import com.braneno.imobile.IClubListActivity_Filter;
import com.braneno.imobile.IMobileCatalogDetailActivity;
import com.braneno.imobile.IMobileCatalogListActivity;
import com.braneno.imobile.LoginActivity;
import com.braneno.imobile.R;
import com.braneno.imobile.RegisterActivity;
import com.braneno.imobile.ServiceAboutActivity;
import com.braneno.imobile.ServiceShopDetailActivity;
import com.braneno.imobile.ServiceTipAndTrick2Activity;
import com.braneno.imobile.ServiceTipAndTrickActivity;
import com.braneno.imobile.ServiceTipAndTrickManualActivity;
import com.braneno.imobile.TermAndConditionActivity;
import com.braneno.imobile.UpdateUserProfileActivity;
import com.braneno.imobile.UserInfoHistoryAppsActivity;
import com.braneno.imobile.UserInfoHistoryPrivilegeActivity;
import com.braneno.imobile.UserInfoIclubInfoActivity;
import com.braneno.imobile.UserInfoMappingIClubActivity;
import com.braneno.imobile.UserInfoRegisterIClubActivity;
import com.braneno.imobile.UserProfileActivity;
import com.braneno.imobile.widget.IMobileTextView;
import com.renmerix.core.http.UtilHttpConnection;

/**
 * App-wide static helpers: dialogs, progress, logging, preferences, device and app info,
 * data formatting, and the screens the app opens.
 */
public class Global {

    /** One preference file for every context (activities and services alike). */
    private static final String PREF_NAME = "imobile_global";

    private static final String[] THAI_SHORT_MONTHS = { "ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค." };

    /** The app font (a platform typeface), shared by the action-bar titles and IMobileTextView. */
    private static Typeface appFont;

    /* ########## Dialogs, progress and logging ########## */

    /**
     * One-button message dialog; OK only dismisses it.
     */
    public static void openDialogCommonType_1(Context context, String title, String msg, String btn_text) {
        showDialogCommonType_1(context, title, msg, btn_text, false);
    }

    /**
     * The same dialog, not cancelable; OK dismisses it and finishes the Activity.
     */
    public static void openDialogCommonType_1_and_ForceClose(Context context, String title, String msg, String btn_text) {
        showDialogCommonType_1(context, title, msg, btn_text, true);
    }

    private static void showDialogCommonType_1(final Context context, String title, String msg, String btn_text,
            final boolean close) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_common_type_1, null);

        IMobileTextView dialog_common_type_1_title = (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_title);
        IMobileTextView dialog_common_type_1_text_msg = (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_text_msg);
        IMobileTextView dialog_common_type_1_btn_text_ok = (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_btn_text_ok);
        dialog_common_type_1_title.setText(title);
        dialog_common_type_1_text_msg.setText(String.valueOf(msg));
        dialog_common_type_1_btn_text_ok.setText(String.valueOf(btn_text));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setCancelable(!close);
        final AlertDialog dialog = builder.create();

        RelativeLayout dialog_common_type_1_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_1_btn_ok);
        dialog_common_type_1_btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (close) {
                    ((Activity) context).finish();
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * One-button dialog in the iClub style; OK only dismisses it.
     */
    public static void openIClubDialogType_1(Context context, String title, String msg, String btn_text) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_type_1, null);

        IMobileTextView dialog_type_1_title = (IMobileTextView) v.findViewById(R.id.dialog_type_1_title);
        IMobileTextView dialog_type_1_text = (IMobileTextView) v.findViewById(R.id.dialog_type_1_text);
        IMobileTextView dialog_type_1_btn_text_ok = (IMobileTextView) v.findViewById(R.id.dialog_type_1_btn_text_ok);
        dialog_type_1_title.setText(title);
        dialog_type_1_text.setText(String.valueOf(msg));
        dialog_type_1_btn_text_ok.setText(String.valueOf(btn_text));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        RelativeLayout dialog_type_1_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_type_1_btn_ok);
        dialog_type_1_btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the caller's progress dialog on the UI thread, from any thread.
     */
    public static void onSetProgressDialog(final Activity activity, final ProgressDialog progressDialog, final boolean show) {
        if (activity == null || progressDialog == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (show) {
                        if (!progressDialog.isShowing() && !activity.isFinishing()) {
                            progressDialog.show();
                        }
                    } else if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Writes msg to logcat under tag when enabled.
     */
    public static void printLog(String tag, String msg, boolean enabled) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * The app font for the action-bar title.
     */
    public static Typeface setActionBarFont(Context context) {
        if (appFont == null) {
            appFont = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return appFont;
    }

    /* ########## SharedPreferences ########## */

    private static SharedPreferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setStrData(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getData(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    public static void setBoolData(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolData(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    /* ########## Device and app info ########## */

    public static String getPackageNameApp(Context context) {
        return context.getPackageName();
    }

    /** The device IMEI, or "" when it cannot be read. */
    public static String getImei(Context context) {
        return TelephonyInfo.getImei(context);
    }

    /** The device model name, never null. */
    public static String getDeviceName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** The e-mail of the device's first account that has one, or "". */
    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAndroidversionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidversionCode() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static boolean isBuildVersionLOLIPOP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int convertDP2PX(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** True when the package is installed. */
    public static boolean isApplication(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Index 1 is the versionName of an installed package; "" where unknown. */
    public static String[] getApplicationInfo(Context context, String packageName) {
        String[] info = { "", "" };
        try {
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            info[1] = versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    public static boolean CheckConnectNetwork(Context context) {
        return UtilHttpConnection.chkNetworkConnect(context);
    }

    /* ########## Data helpers ########## */

    /** A download-queue item for an app. */
    public static HashMap<String, Object> getDownloadItem(String appName, String appFileName, String downloadUrl,
            String packageName) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("app_name", appName);
        item.put("app_file_name", appFileName);
        item.put("download_url", downloadUrl);
        item.put("package_name", packageName);
        return item;
    }

    /** The value as text, or "" when the key is absent or its value is null. */
    public static String validateHashMapStrObj(HashMap<String, Object> map, String key) {
        if (map == null || map.get(key) == null) {
            return "";
        }
        return String.valueOf(map.get(key));
    }

    /**
     * A server date "yyyy-MM-dd HH:mm:ss" as "d MMM yyyy" with Thai short months
     * and the Buddhist-era year; anything else comes back unchanged.
     */
    public static String convertDateTime(String serverDate) {
        if (serverDate == null) {
            return serverDate;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(serverDate.trim());
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            return calendar.get(Calendar.DAY_OF_MONTH) + " " + THAI_SHORT_MONTHS[calendar.get(Calendar.MONTH)]
                    + " " + (calendar.get(Calendar.YEAR) + 543);
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /* ########## Opening other apps ########## */

    /** Opens the dialer with the number. */
    public static void startCall(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /** Opens a link of the about page in the browser. */
    public static void openExternalLink(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the system location settings. */
    public static void openGPSSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** Opens a banner link in the browser. */
    public static void openWebView(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /* ########## Screens of the app ########## */

    // login
    /** The login screen, or the profile straight away when a login is remembered. */
    public static void openLoginActivity(Activity activity) {
        if (LoginHelper.getInstance(activity).getRememberLogin().get("username") != null) {
            activity.startActivity(new Intent(activity, UserProfileActivity.class));
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    // services
    public static void openServiceShopDetailActivity(Context context, String id, String title, String type) {
        Intent intent = new Intent(context, ServiceShopDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /** The about screen: the service contact-us page. */
    public static void openAboutActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ServiceAboutActivity.class));
    }

    // tips and tricks
    public static void openServiceTipAndTrickActivity(Context context, String entry_id, String title) {
        Intent intent = new Intent(context, ServiceTipAndTrickActivity.class);
        intent.putExtra("entry_id", entry_id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void openServiceTipAndTrick2Activity(Activity activity, String entry_id, String title, String cat_id) {
        Intent intent = new Intent(activity, ServiceTipAndTrick2Activity.class);
        intent.putExtra("entry_id", entry_id);
        intent.putExtra("title", title);
        intent.putExtra("cat_id", cat_id);
        activity.startActivity(intent);
    }

    public static void openServiceTipAndTrickManualActivity(Activity activity, String id, String title) {
        Intent intent = new Intent(activity, ServiceTipAndTrickManualActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    // catalog
    public static void openIMobileCatalogListActivity(Activity activity, String categoryId, String categoryName) {
        Intent intent = new Intent(activity, IMobileCatalogListActivity.class);
        intent.putExtra("id", categoryId);
        intent.putExtra("title", categoryName);
        activity.startActivity(intent);
    }

    /** The Context of the catalog views is their Activity. */
    public static void openIMobileCatalogDetailActivity(Context context, String entryId, String title) {
        Intent intent = new Intent(context, IMobileCatalogDetailActivity.class);
        intent.putExtra("id", entryId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    // iClub

    /** The privilege list of one category. */
    public static void openIClubListActivity(Activity activity, String title, String catId) {
        Intent intent = new Intent(activity, IClubListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("cat_id", catId);
        activity.startActivity(intent);
    }

    /** The search result list; title is the URL-encoded search text. */
    public static void openIClubListActivity_Filter(Activity activity, String catId, String title, String order,
            String orderType) {
        Intent intent = new Intent(activity, IClubListActivity_Filter.class);
        intent.putExtra("cat_id", catId);
        intent.putExtra("title", title);
        intent.putExtra("order", order);
        intent.putExtra("order_type", orderType);
        activity.startActivity(intent);
    }

    /** One privilege, with the redeem. */
    public static void openIClubDetailActivity(Activity activity, String entryId, String catId, String title,
            String subtitle, String privilegeType) {
        Intent intent = new Intent(activity, IClubDetailActivity.class);
        intent.putExtra("entry_id", entryId);
        intent.putExtra("cat_id", catId);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("privilege_type", privilegeType);
        activity.startActivity(intent);
    }

    /** The member's privilege history; data is the user profile (profile_image, first_name, last_name). */
    public static void openUserInfoHistoryPrivilegeActivity(Activity activity, HashMap<String, Object> data) {
        openWithData(activity, UserInfoHistoryPrivilegeActivity.class, data);
    }

    // free apps
    public static void openFreeAppsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FreeAppsActivity.class));
    }

    public static void openFreeAppDetailActivity(Activity activity, HashMap<String, Object> app) {
        openWithData(activity, FreeAppDetailActivity.class, app);
    }

    // contacts
    public static void openContactActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ContactActivity.class));
    }

    // push messages
    /**
     * Whether the push service (Google Play services) is there to register with; the caller tells
     * the user when it is not, so requestCode (for a resolution dialog) goes unused.
     */
    public static boolean checkPlayServices(Activity activity, int requestCode) {
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
                == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    // account
    /** The terms page; on accept it opens the screen nextpage names, with data (null for "new_register"). */
    public static void openTermAndConditionActivity(Activity activity, String nextpage, HashMap<String, Object> data) {
        Intent intent = new Intent(activity, TermAndConditionActivity.class);
        intent.putExtra("nextpage", nextpage);
        if (data != null) {
            intent.putExtra("data", com.renmerix.core.io.SerializerObject.serializeObject(data));
        }
        activity.startActivity(intent);
    }

    public static void openRegisterActivity(Activity activity) {
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }

    /** Links an existing iClub membership; data is the user profile. */
    public static void openUserInfoMappingIClubActivity(Activity activity, HashMap<String, Object> data) {
        openWithData(activity, UserInfoMappingIClubActivity.class, data);
    }

    /** A new iClub membership; data is the user profile. */
    public static void openUserInfoRegisterIClubActivity(Activity activity, HashMap<String, Object> data) {
        openWithData(activity, UserInfoRegisterIClubActivity.class, data);
    }

    /** The member's registered phones ("my mobile"); data is the user profile. */
    public static void openUserInfoIclubInfoActivity(Activity activity, HashMap<String, Object> data) {
        openWithData(activity, UserInfoIclubInfoActivity.class, data);
    }

    /** Edits the first and last name; data is the user profile. */
    public static void openUpdateUserProfileActivity(Activity activity, HashMap<String, Object> data) {
        openWithData(activity, UpdateUserProfileActivity.class, data);
    }

    public static void openUserInfoHistoryAppsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, UserInfoHistoryAppsActivity.class));
    }

    /** Opens the screen with "data" = the serialized map, as the screens read it. */
    private static void openWithData(Activity activity, Class<?> screen, HashMap<String, Object> data) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("data", com.renmerix.core.io.SerializerObject.serializeObject(data));
        activity.startActivity(intent);
    }
}
