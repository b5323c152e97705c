package com.braneno.imobile.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;

import java.util.HashMap;

/**
 * Sends the app-remove report when the system removes a package that was downloaded from the free
 * apps (DownloadAdapter remembers those as "freeapp_" + package name → app_id). An update, which
 * removes the package only to replace it, is not a removal.
 */
public class AppRemoveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return;
		}
		final String app_id = Global.getData(context, "freeapp_" + intent.getData().getSchemeSpecificPart(), "");
		if (app_id.isEmpty()) {
			return;
		}
		final HashMap<String, String> login = LoginHelper.getInstance(context).getRememberLogin();
		new Thread(new Runnable() {
			public void run() {
				Report.AppRemove(login.get("uid"), app_id, login.get("provider"), Build.BRAND, Global.getDeviceName(),
						Global.getVersionName(context), null, Global.getAndroidversionName());
			}
		}).start();
	}
}
