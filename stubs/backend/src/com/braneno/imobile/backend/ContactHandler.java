/*
 * Stand-in for the app's back-end: the contact backup calls, from data/contacts.json. A backup
 * (backup-service.example/api/contact/backup: multipart vCard of a known user, stored in memory under a new name),
 * the user's backups (api.example/api/contact/list, paged, newest first for order=desc), the delete
 * (api.example/api/contact/delete) and the stored vCard files (api.example/files/vcard/NAME, the vcard_download URL).
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ContactHandler implements Backend.Handler {

    @Override
    public void handle(Call call) throws Exception {
        JSONObject contacts = Backend.data("contacts");
        JSONArray backups = contacts.getJSONArray("backups");
        String path = call.path();
        if (path.equals("/api/contact/backup")) {
            byte[] file = call.file("vcard_file");
            String userId = String.valueOf(call.param("user_id"));
            if (Backend.find("users", "users", "uid", userId) == null) {
                call.send(Backend.codeReply("401", "Please log in to back up your contacts"));
            } else if (file == null || file.length == 0) {
                call.send(Backend.codeReply("400", "No contact file was received"));
            } else {
                Date now = new Date();
                String name = userId + "_" + now.getTime() / 1000 + ".vcf";
                for (int n = 2; contacts.getJSONObject("files").has(name); n++) {
                    name = userId + "_" + now.getTime() / 1000 + "_" + n + ".vcf";
                }
                SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
                date.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
                contacts.getJSONObject("files").put(name, new String(file, "UTF-8"));
                backups.put(new JSONObject().put("user_id", userId).put("device_name", call.param("device_name"))
                        .put("contact_amount", call.param("contact_amount")).put("created_date", date.format(now))
                        .put("imei", call.param("imei")).put("vcard_name", name)
                        .put("vcard_download", "https://api.example/files/vcard/" + name));
                call.send(Backend.codeReply("200", "Backed up " + call.param("contact_amount") + " contacts"));
            }
        } else if (path.equals("/api/contact/list")) {
            JSONArray rows = new JSONArray();
            boolean desc = "desc".equals(call.param("order"));
            for (int i = 0; i < backups.length(); i++) {
                JSONObject row = backups.getJSONObject(desc ? backups.length() - 1 - i : i);
                if (row.getString("user_id").equals(call.param("user_id"))) {
                    rows.put(row);
                }
            }
            if (rows.length() == 0) {
                call.send(Backend.codeReply("404", "You have no contact backup yet"));
                return;
            }
            int limit = call.number("limit", 10);
            call.send(Backend.codeReply("200", "success").put("total_page", String.valueOf(Backend.totalPages(rows, limit)))
                    .put("data", Backend.page(rows, call.number("page", 1), limit)));
        } else if (path.equals("/api/contact/delete")) {
            for (int i = 0; i < backups.length(); i++) {
                JSONObject row = backups.getJSONObject(i);
                if (row.getString("user_id").equals(call.param("user_id"))
                        && row.getString("vcard_name").equals(call.param("vcard_name"))) {
                    backups.remove(i);
                    contacts.getJSONObject("files").remove(row.getString("vcard_name"));
                    call.send(Backend.codeReply("200", "Deleted"));
                    return;
                }
            }
            call.send(Backend.codeReply("404", "Backup not found"));
        } else if (path.startsWith("/files/vcard/") && contacts.getJSONObject("files").has(path.substring(13))) {
            call.send(200, "text/x-vcard; charset=utf-8",
                    contacts.getJSONObject("files").getString(path.substring(13)).getBytes("UTF-8"));
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + path));
        }
    }
}
