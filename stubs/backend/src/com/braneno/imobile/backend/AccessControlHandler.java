/*
 * Stand-in for the app's back-end: the access check (accesscontrol.example/api/accessControl), answered from the
 * app entries of data/accesscontrol.json and the package, key and build the app posts.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessControlHandler implements Backend.Handler {

    private static final String[] COPIED = {"appname", "ver-support", "ver-latest", "build-support", "build-latest",
            "enable", "carrier-allow", "mode", "download_url"};

    @Override
    public void handle(Call call) throws Exception {
        JSONObject app = Backend.find("accesscontrol", "apps", "package", String.valueOf(call.param("package")));
        if (app == null) {
            call.send(new JSONObject().put("code", "404").put("message", "Unknown package: " + call.param("package")));
            return;
        }
        if (!app.getString("key").equals(call.param("key"))) {
            call.send(new JSONObject().put("code", "401").put("message", "Invalid access key"));
            return;
        }
        int build = Integer.parseInt(call.param("current_ver"));
        String access;
        if (!"true".equals(app.getString("enable"))) {
            access = "disallow";
        } else if (build < app.getInt("build-support")) {
            access = "force";
        } else if (build < app.getInt("build-latest")) {
            access = "warn";
        } else {
            access = "allow";
        }
        JSONObject reply = new JSONObject().put("code", "200").put("message", "");
        for (String key : COPIED) {
            reply.put(key, app.getString(key));
        }
        reply.put("access", access)
                .put("access-msg", app.getJSONObject("access-msg").optString(access))
                .put("download_version", app.getString("ver-latest"));
        JSONArray news = app.optJSONArray("news");
        if (news != null && news.length() > 0) {
            reply.put("news", news);
        }
        call.send(reply);
    }

    /**
     * For tests: sets KEY of the app entry of package PKG in the loaded data (a value starting with [ or { is
     * JSON), e.g. build-latest "2" (a newer build exists: warn), build-support "2" (force), enable "false"
     * (disallow), package "other" (the app's package becomes unknown), news "[{...}]". Backend.reset() undoes it.
     */
    public static void set(String pkg, String key, String value) throws Exception {
        synchronized (Backend.class) {
            Backend.find("accesscontrol", "apps", "package", pkg).put(key,
                    value.startsWith("[") ? new JSONArray(value) : value.startsWith("{") ? new JSONObject(value) : value);
        }
    }
}
