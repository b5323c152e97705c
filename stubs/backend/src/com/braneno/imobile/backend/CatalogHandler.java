/*
 * Stand-in for the app's back-end: the iMobile catalog calls, answered from data/imobile_catalog.json. The
 * categories with their first rows (/product/), the products of one category page by page (/product/?cat=&page=
 * &limit=), one product by id (/product/{id}) and the banner page (/api/ads).
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class CatalogHandler implements Backend.Handler {

    @Override
    public void handle(Call call) throws Exception {
        JSONObject catalog = Backend.data("imobile_catalog");
        if (call.path().startsWith("/api/ads")) {
            call.send(200, "text/html; charset=utf-8", catalog.getString("banner").getBytes("UTF-8"));
            return;
        }
        String id = call.path().replaceFirst("^/product/?", "");
        if (!id.isEmpty()) {
            JSONObject product = Backend.find("imobile_catalog", "products", "entry_id", id);
            if (product == null) {
                call.send(Backend.headerReply("404", "Product " + id + " is not in the catalog"));
            } else {
                call.send(Backend.headerReply("200", "success").put("data", product));
            }
            return;
        }

        JSONArray categories = catalog.getJSONArray("categories");
        String cat = call.param("cat");
        if (cat == null) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                JSONArray rows = Backend.page(products(catalog, category.getString("categoryId")), 1,
                        catalog.getInt("first_rows"));
                data.put(new JSONObject(category.toString()).put("item", new JSONObject().put("rows", rows)));
            }
            call.send(Backend.headerReply("200", "success").put("data", data));
            return;
        }

        JSONArray rows = products(catalog, cat);
        if (rows.length() == 0) {
            call.send(Backend.headerReply("204", "No products in this category"));
            return;
        }
        int limit = Integer.parseInt(call.param("limit"));
        JSONObject item = new JSONObject()
                .put("total_page", String.valueOf(Backend.totalPages(rows, limit)))
                .put("rows", Backend.page(rows, Integer.parseInt(call.param("page")), limit));
        call.send(Backend.headerReply("200", "success")
                .put("data", new JSONArray().put(new JSONObject().put("item", item))));
    }

    /** The products of category CAT, in the order of the data. */
    private static JSONArray products(JSONObject catalog, String cat) throws Exception {
        JSONArray all = catalog.getJSONArray("products");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("cat").equals(cat)) {
                rows.put(all.getJSONObject(i));
            }
        }
        return rows;
    }
}
