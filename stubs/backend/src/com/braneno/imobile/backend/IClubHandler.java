/*
 * Stand-in for the app's back-end: the iClub privilege calls, from data/iclub.json. The privileges of a category
 * (api.phone-club.example/iclub, paged), one privilege (/iclub/detail), the search (api.vendor.example/iclub/search:
 * title contains the text, sorted), and on app-server.example the member's redeem (/api/privilege/redeem, recorded
 * in memory) and redeem history (/api/privilege/history); both check the user token of UserHandler.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IClubHandler implements Backend.Handler {

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path();
        if (path.equals("/iclub")) {
            JSONArray rows = privileges(call.param("cat"), "", null, null);
            if (rows.length() == 0) {
                call.send(Backend.headerReply("204", "No privilege in this category"));
                return;
            }
            int limit = call.number("limit", 10);
            JSONObject item = new JSONObject().put("total_page", String.valueOf(Backend.totalPages(rows, limit)))
                    .put("rows", Backend.page(rows, call.number("page", 1), limit));
            call.send(Backend.headerReply("200", "success").put("data", new JSONArray().put(new JSONObject().put("item", item))));
        } else if (path.equals("/iclub/detail")) {
            JSONObject privilege = Backend.find("iclub", "privileges", "entry_id", String.valueOf(call.param("entry_id")));
            if (privilege == null) {
                call.send(Backend.headerReply("404", "Privilege not found"));
            } else {
                call.send(Backend.headerReply("200", "success").put("data", privilege));
            }
        } else if (path.equals("/iclub/search")) {
            JSONArray rows = privileges(call.param("catID"), String.valueOf(call.param("txt")), call.param("order"),
                    call.param("order_type"));
            if (rows.length() == 0) {
                call.send(Backend.headerReply("204", "No privilege matches your search"));
                return;
            }
            int limit = call.number("limit", 10);
            call.send(Backend.headerReply("200", "success").put("data", new JSONObject()
                    .put("total_page", String.valueOf(Backend.totalPages(rows, limit)))
                    .put("items", Backend.page(rows, call.number("page", 1), limit))));
        } else if (path.equals("/api/privilege/history") || path.equals("/api/privilege/redeem")) {
            JSONObject user = UserHandler.user(call);
            if (user == null) {
                call.send(Backend.codeReply("402", "Your session has expired"));
            } else if (path.endsWith("/history")) {
                JSONArray history = new JSONArray();
                JSONArray redeems = Backend.data("iclub").getJSONArray("redeems");
                for (int i = 0; i < redeems.length(); i++) {
                    if (redeems.getJSONObject(i).getString("username").equals(user.getString("username"))) {
                        history.put(historyRow(redeems.getJSONObject(i)));
                    }
                }
                call.send(Backend.codeReply("200", "success").put("data", history));
            } else {
                redeem(call, user);
            }
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + path));
        }
    }

    /** Records the redeem of privilege entry_id under the member and answers its voucher (a history row). */
    private void redeem(Call call, JSONObject user) throws Exception {
        JSONObject privilege = Backend.find("iclub", "privileges", "entry_id", String.valueOf(call.param("entry_id")));
        if (user.optJSONObject("iclub") == null) {
            call.send(Backend.codeReply("403", "Only iClub members can use this privilege"));
        } else if (privilege == null) {
            call.send(Backend.codeReply("404", "Privilege not found"));
        } else {
            JSONArray redeems = Backend.data("iclub").getJSONArray("redeems");
            JSONObject redeem = new JSONObject().put("username", user.getString("username"))
                    .put("entry_id", privilege.getString("entry_id"))
                    .put("redeem_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                    .put("voucher_code", "V" + privilege.getString("entry_id") + (redeems.length() + 1));
            redeems.put(redeem);
            call.send(Backend.codeReply("200", "success").put("data", historyRow(redeem)));
        }
    }

    private static JSONObject historyRow(JSONObject redeem) throws Exception {
        JSONObject privilege = Backend.find("iclub", "privileges", "entry_id", redeem.getString("entry_id"));
        return new JSONObject().put("privilege_title", privilege.getString("title"))
                .put("privilege_image", privilege.getString("thumbnail"))
                .put("redeem_date", redeem.getString("redeem_date"))
                .put("privilege_type", privilege.getString("privilege_type"))
                .put("privilege_detail", privilege.getString("privilege_detail"))
                .put("voucher_code", redeem.getString("voucher_code"))
                .put("privilege_coupon_top_url", privilege.optString("privilege_coupon_top_url"))
                .put("privilege_coupon_bottom_url", privilege.optString("privilege_coupon_bottom_url"));
    }

    /** The privileges of category cat whose title contains text (any case), sorted by order when given. */
    private static JSONArray privileges(String cat, String text, final String order, String orderType) throws Exception {
        JSONArray all = Backend.data("iclub").getJSONArray("privileges");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.getString("cat_id").equals(cat)
                    && row.getString("title").toLowerCase().contains(text.toLowerCase())) {
                rows.add(row);
            }
        }
        if (order != null && !order.isEmpty()) {
            final int sign = "DESC".equalsIgnoreCase(orderType) ? -1 : 1;
            rows.sort((a, b) -> sign * a.optString(order).compareToIgnoreCase(b.optString(order)));
        }
        return new JSONArray(rows);
    }
}
