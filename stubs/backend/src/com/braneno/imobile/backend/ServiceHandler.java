/*
 * Stand-in for the app's back-end: the service calls (shop groups and areas, the shop list and a shop's detail,
 * repair status by claim number, warranty by IMEI, the iMobile One warranty text, contact us) and their images
 * (shop covers, the contact-us logo, the Google static map), answered from data/service/*.json.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServiceHandler implements Backend.Handler {

    /** Host and path of each call this handler answers. */
    static final String[][] ROUTES = {
            {"api.service-host.example", "/service"},
            {"api.shopfeed.example", "/service/shop"},
            {"api.shopservice.example", "/service/shop"},
            {"www.service-portal.example", "/RestServiceImpL.svc/statusid"},
            {"www.warranty-service.example", "/RestServiceImpL.svc/gswarr"},
            {"app-host.example", "/api/one/warranty"},
            {"api.phonevendor.example", "/service/contactus"},
            {"app-host.example", "/static/shop"},
            {"app-host.example", "/static/logo.png"},
            {"maps.googleapis.com", "/maps/api/staticmap"},
    };

    private static final String[] ROW_KEYS = {"entry_id", "title", "cat_name", "cover"};
    private static final String[] DETAIL_KEYS = {"entry_id", "title", "cat_name", "cover", "address", "time", "tel",
            "latitude", "longitude"};
    private static final int NEARME = 3;

    @Override
    public void handle(Call call) throws Exception {
        String host = call.host();
        String path = call.path();
        if (host.equals("api.service-host.example") && path.equals("/service/group")) {
            call.send(Backend.headerReply("200", "success").put("data", shops().getJSONArray("groups")));
        } else if (host.equals("api.service-host.example") && path.equals("/service/area")) {
            call.send(Backend.headerReply("200", "success").put("data", shops().getJSONArray("areas")));
        } else if (host.equals("api.shopfeed.example") && path.equals("/service/shop")) {
            shopList(call);
        } else if (host.equals("api.shopservice.example") && path.startsWith("/service/shop/")) {
            shopDetail(call, lastSegment(path));
        } else if (host.equals("www.service-portal.example")) {
            wcf(call, "STATUSResult", Backend.data("service/repair"), "claims", lastSegment(path));
        } else if (host.equals("www.warranty-service.example")) {
            wcf(call, "GWARRANTYResult", Backend.data("service/warranty"), "imeis", lastSegment(path));
        } else if (host.equals("app-host.example") && path.equals("/api/one/warranty")) {
            String ln = "th".equals(call.param("ln")) ? "th" : "en";
            call.send(Backend.codeReply("200", "success")
                    .put("warranty_detail", Backend.data("service/warranty_one").getString(ln)));
        } else if (host.equals("api.phonevendor.example")) {
            call.send(Backend.headerReply("200", "success").put("data", Backend.data("service/contactus")));
        } else if (host.equals("maps.googleapis.com")) {
            // This stub reads only the size parameter here, and a size that is not two whole
            // numbers joined by "x" throws. Google's Static Maps API also draws the map that
            // center, zoom and markers ask for.
            String[] size = String.valueOf(call.param("size")).split("x");
            Images.png(call, Integer.parseInt(size[0]), Integer.parseInt(size[1]), 0xC8E6C9);
        } else if (path.startsWith("/static/shop/")) {
            Images.png(call, 120, 90, 0x5C6BC0);
        } else if (path.equals("/static/logo.png")) {
            Images.png(call, 200, 80, 0x1565C0);
        } else {
            call.send(404, Backend.headerReply("404", "No such call: " + host + path));
        }
    }

    /** For tests: sets KEY of the loaded data file NAME to VALUE, e.g. "service/warranty" "not_found". Backend.reset() undoes it. */
    public static void set(String name, String key, String value) throws Exception {
        synchronized (Backend.class) {
            Backend.data(name).put(key, value);
        }
    }

    private static JSONObject shops() throws Exception {
        return Backend.data("service/shops");
    }

    private static String lastSegment(String path) throws Exception {
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
    }

    /** Shops of the area and group ("" for all), nearest first when lat/lng are given, LIMIT a page; a message if none. */
    private static void shopList(Call call) throws Exception {
        String area = String.valueOf(call.param("area"));
        String group = String.valueOf(call.param("group"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = shops().getJSONArray("shops");
        for (int i = 0; i < all.length(); i++) {
            JSONObject shop = all.getJSONObject(i);
            if ((area.isEmpty() || area.equals("null") || shop.getString("area").equals(area))
                    && (group.isEmpty() || group.equals("null") || shop.getString("group").equals(group))) {
                found.add(shop);
            }
        }
        double[] here = point(call.param("lat"), call.param("lng"));
        if (here != null) {
            byDistance(found, here);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject shop : found) {
            rows.put(copy(shop, ROW_KEYS));
        }
        int limit = call.number("limit", 10);
        call.send(Backend.headerReply("200", "success").put("message", rows.length() == 0 ? shops().getString("none") : "")
                .put("data", new JSONObject().put("total_page", String.valueOf(Backend.totalPages(rows, limit)))
                        .put("rows", Backend.page(rows, call.number("page", 1), limit))));
    }

    /** One shop and the shops nearest to it; no rows for a shop it doesn't know. */
    private static void shopDetail(Call call, String id) throws Exception {
        JSONObject shop = Backend.find("service/shops", "shops", "entry_id", id);
        if (shop == null) {
            call.send(Backend.headerReply("200", "success").put("data", new JSONObject().put("rows", new JSONArray())));
            return;
        }
        JSONObject data = new JSONObject().put("rows", new JSONArray().put(copy(shop, DETAIL_KEYS)));
        double[] here = point(shop.getString("latitude"), shop.getString("longitude"));
        if (here != null) {
            List<JSONObject> others = new ArrayList<JSONObject>();
            JSONArray all = shops().getJSONArray("shops");
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                if (!other.getString("entry_id").equals(id)
                        && point(other.getString("latitude"), other.getString("longitude")) != null) {
                    others.add(other);
                }
            }
            byDistance(others, here);
            JSONArray nearme = new JSONArray();
            for (int i = 0; i < others.size() && i < NEARME; i++) {
                nearme.put(copy(others.get(i), ROW_KEYS));
            }
            data.put("nearme", nearme);
        }
        call.send(Backend.headerReply("200", "success").put("data", data));
    }

    /** A WCF-style reply: the record of KEY in LIST as a JSON string with code 200, else the data's not_found. */
    private static void wcf(Call call, String result, JSONObject data, String list, String key) throws Exception {
        JSONObject record = data.getJSONObject(list).optJSONObject(key);
        JSONObject inner = record == null
                ? new JSONObject().put("code", "404").put("description", data.getString("not_found"))
                : new JSONObject(record.toString()).put("code", "200");
        call.send(new JSONObject().put("res-code", "200").put("res-description", "OK").put(result, inner.toString()));
    }

    private static JSONObject copy(JSONObject from, String[] keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.getString(key));
        }
        return to;
    }

    private static double[] point(String lat, String lng) {
        try {
            return new double[] {Double.parseDouble(lat), Double.parseDouble(lng)};
        } catch (Exception e) {
            return null;
        }
    }

    /** Sorts by distance from here; shops without a position go last. */
    private static void byDistance(List<JSONObject> shops, final double[] here) {
        Collections.sort(shops, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance(a, here), distance(b, here));
            }
        });
    }

    private static double distance(JSONObject shop, double[] here) {
        double[] p = point(shop.optString("latitude"), shop.optString("longitude"));
        if (p == null) {
            return Double.MAX_VALUE;
        }
        double dLat = p[0] - here[0];
        double dLng = (p[1] - here[1]) * Math.cos(Math.toRadians(here[0]));
        return dLat * dLat + dLng * dLng;
    }
}
