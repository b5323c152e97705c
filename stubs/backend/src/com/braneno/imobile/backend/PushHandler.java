/*
 * Stand-in for the app's back-end: the push sign-up calls /api/imobile/noti/register (a device's registration id,
 * kept per device and app, answered with its subscribe_id) and /api/imobile/noti/terminate (drops the app's devices
 * of that e-mail), on the devices of data/push.json.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushHandler implements Backend.Handler {

    private static final String[] FIELDS = { "unique_udid", "udid", "appid", "appname", "type", "username", "email",
            "model_name", "appversionname", "appversioncode", "osversionname", "osversioncode" };

    @Override
    public void handle(Call call) throws Exception {
        JSONObject push = Backend.data("push");
        JSONArray devices = push.getJSONArray("devices");
        if (call.path().endsWith("/register")) {
            String udid = call.param("udid");
            if (udid == null || udid.isEmpty() || call.param("unique_udid") == null) {
                call.send(Backend.codeReply("400", "No device or registration id"));
                return;
            }
            JSONObject device = null;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject row = devices.getJSONObject(i);
                if (row.optString("unique_udid").equals(call.param("unique_udid"))
                        && row.optString("appid").equals(call.param("appid"))) {
                    device = row;
                }
            }
            if (device == null) {
                device = new JSONObject().put("subscribe_id", String.valueOf(push.getInt("next_subscribe_id")));
                push.put("next_subscribe_id", push.getInt("next_subscribe_id") + 1);
                devices.put(device);
            }
            for (String field : FIELDS) {
                device.put(field, String.valueOf(call.param(field)));
            }
            call.send(Backend.codeReply("200", "registered").put("status", "success")
                    .put("subscribe_id", device.getString("subscribe_id")));
        } else if (call.path().endsWith("/terminate")) {
            for (int i = devices.length() - 1; i >= 0; i--) {
                JSONObject row = devices.getJSONObject(i);
                if (row.optString("appid").equals(call.param("appid")) && row.optString("type").equals(call.param("type"))
                        && row.optString("email").equals(call.param("email"))) {
                    devices.remove(i);
                }
            }
            call.send(Backend.codeReply("200", "terminated").put("status", "success"));
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + call.path()));
        }
    }
}
