package com.braneno.imobile.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyInfo {

    /**
     * The device IMEI, or "" when there is no telephony or no permission to read it.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
