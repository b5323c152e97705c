package com.renmerix.core.util;

import android.content.Context;

import com.renmerix.core.http.UtilHttpConnection;

public class UtilNetwork {

    /** @return true when a MOBILE or WIFI network is connected */
    public static boolean chkNetworkConnect(Context ctx) {
        return UtilHttpConnection.chkNetworkConnect(ctx);
    }
}
