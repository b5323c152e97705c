/*
 * Stand-in for the app's back-end: the free-apps calls, answered from data/freeapps.json. The lists and detail
 * (freeapps-api.example/api/freeapps/list and /detail), the APK files (/apk/NAME, small placeholder bodies), the
 * member's history (api-server.example and appserver.example /api/freeapps/history, token-checked) and update-all
 * (appserver.example/api/freeapps/updateall, 404 when it serves none of the apps), and the three reports (reports.example/api/reports/...), which it
 * records in {@link #reports}; an app-download report of a listed app adds it to the history of the member with
 * its uid, once.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeAppsHandler implements Backend.Handler {

    /** Size of each placeholder APK, several read buffers so the download shows progress. */
    public static final int APK_SIZE = 40000;

    /** The reports received, in order: "report" (app-info, app-download or app-remove) and the eight fields. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** The APK files served, by file name, in order. */
    public static final List<String> apks = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path();
        if (path.startsWith("/api/reports/")) {
            Map<String, String> report = new HashMap<String, String>();
            report.put("report", path.substring("/api/reports/".length()));
            for (String field : new String[] {"uid", "app_id", "provider", "brand", "model", "portal_version",
                    "app_version", "android_version"}) {
                report.put(field, String.valueOf(call.param(field)));
            }
            reports.add(report);
            JSONObject user = Backend.find("users", "users", "uid", report.get("uid"));
            if (report.get("report").equals("app-download") && user != null
                    && Backend.find("freeapps", "apps", "app_id", report.get("app_id")) != null) {
                JSONObject history = Backend.data("freeapps").getJSONObject("history");
                JSONArray apps = history.optJSONArray(user.getString("username"));
                if (apps == null) {
                    history.put(user.getString("username"), apps = new JSONArray());
                }
                if (!ids(apps).contains(report.get("app_id"))) {
                    apps.put(report.get("app_id"));
                }
            }
            call.send(new JSONObject().put("code", "200").put("message", "ok"));
        } else if (path.startsWith("/apk/")) {
            String name = path.substring("/apk/".length());
            if (Backend.find("freeapps", "apps", "app_file_name", name) == null) {
                call.send(404, "text/plain", "no such file".getBytes("UTF-8"));
            } else {
                apks.add(name);
                byte[] apk = new byte[APK_SIZE];
                apk[0] = 'P';
                apk[1] = 'K';
                call.send(200, "application/vnd.android.package-archive", apk);
            }
        } else if (path.equals("/api/freeapps/list")) {
            String category = String.valueOf(call.param("category_type"));
            JSONArray apps = Backend.data("freeapps").getJSONArray("apps");
            List<String> recommended = ids(Backend.data("freeapps").getJSONArray("recommended"));
            JSONArray items = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (category.equals("recommended") ? recommended.contains(app.getString("app_id"))
                        : category.equals(app.getString("category_type"))) {
                    items.put(row(app));
                }
            }
            call.send(Backend.codeReply("200", "success").put("data", new JSONObject().put("items", items)));
        } else if (path.equals("/api/freeapps/detail")) {
            JSONObject app = Backend.find("freeapps", "apps", "app_id", String.valueOf(call.param("app_id")));
            if (app == null) {
                call.send(Backend.codeReply("404", "This app is no longer available"));
                return;
            }
            JSONObject data = row(app).put("description", app.getString("description"))
                    .put("gallery", app.getJSONArray("gallery"));
            JSONArray recommended = new JSONArray();
            for (String id : ids(app.getJSONArray("related"))) {
                recommended.put(row(Backend.find("freeapps", "apps", "app_id", id)));
            }
            call.send(Backend.codeReply("200", "success").put("data", data.put("recommended", recommended)));
        } else if (UserHandler.user(call) == null) {
            call.send(Backend.codeReply("402", "Token expired"));
        } else if (path.equals("/api/freeapps/history")) {
            JSONArray items = new JSONArray();
            JSONArray history = Backend.data("freeapps").getJSONObject("history").optJSONArray(call.param("username"));
            for (String id : history == null ? new ArrayList<String>() : ids(history)) {
                items.put(row(Backend.find("freeapps", "apps", "app_id", id)));
            }
            call.send(items.length() == 0 ? Backend.codeReply("204", "No download history")
                    : Backend.codeReply("200", "success").put("data", new JSONObject().put("items", items)));
        } else if (path.equals("/api/freeapps/updateall")) {
            JSONArray download = new JSONArray();
            for (String id : String.valueOf(call.param("app_list")).split(",")) {
                JSONObject app = Backend.find("freeapps", "apps", "app_id", id);
                if (app != null && !app.optBoolean("withdrawn")) {
                    download.put(new JSONObject().put("app_name", app.getString("app_name"))
                            .put("app_file_name", app.getString("app_file_name"))
                            .put("download_url", app.getString("download_url"))
                            .put("package_name", app.getString("package_name")));
                }
            }
            call.send(download.length() == 0 ? Backend.codeReply("404", "These apps are no longer available")
                    : Backend.codeReply("200", "success").put("data", new JSONObject().put("download_items", download)));
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + path));
        }
    }

    /** For tests: the app leaves the store (update-all no longer serves it). Backend.reset() undoes it. */
    public static void withdraw(String appId) throws Exception {
        synchronized (Backend.class) {
            Backend.find("freeapps", "apps", "app_id", appId).put("withdrawn", true);
        }
    }

    /** An app as the lists send it: the record without the detail's own fields. */
    private static JSONObject row(JSONObject app) throws Exception {
        JSONObject row = new JSONObject(app.toString());
        row.remove("description");
        row.remove("gallery");
        row.remove("related");
        return row;
    }

    private static List<String> ids(JSONArray array) throws Exception {
        String[] ids = new String[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getString(i);
        }
        return Arrays.asList(ids);
    }
}
