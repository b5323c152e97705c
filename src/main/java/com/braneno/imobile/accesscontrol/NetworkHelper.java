package com.braneno.imobile.accesscontrol;

import android.content.Context;

import com.renmerix.core.http.UtilHttpConnection;

public class NetworkHelper {

    /**
     * True when a mobile or Wi-Fi network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        return UtilHttpConnection.chkNetworkConnect(context);
    }
}
