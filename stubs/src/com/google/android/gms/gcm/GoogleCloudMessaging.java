/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the push service can't be had
 * here): a registration id is made on the device from a per-install id and the sender, and a push is the broadcast
 * com.google.android.c2dm.intent.RECEIVE that the app's receiver gets with the message as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String KEY_INSTALL = "install_id";

    private static GoogleCloudMessaging instance;

    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getApplicationContext().getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The registration id of this install for the senders: the same for the same install and senders. */
    public synchronized String register(String... senderIds) throws IOException {
        String install = store.getString(KEY_INSTALL, null);
        if (install == null) {
            install = UUID.randomUUID().toString();
            store.edit().putString(KEY_INSTALL, install).commit();
        }
        return "APA91b-" + install + "-" + TextUtils.join("-", senderIds);
    }

    /** The type of a received push: its message_type extra, or a plain message. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
