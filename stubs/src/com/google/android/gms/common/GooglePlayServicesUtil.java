/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil availability check. The
 * push service here is the GoogleCloudMessaging stand-in, which reaches the app through its receiver of
 * com.google.android.c2dm.intent.RECEIVE; it is available when the app declares that receiver.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(push, 0).isEmpty()
                ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
