/*
 * Stand-in for the app's back-end: the tips and tricks calls, from data/tipandtrick.json. POST tipandtrick/model
 * finds the catalog entries whose title holds the model sent (case and spaces ignored), GET
 * tipandtrick/menu/{entry_id} answers an entry's categories with their items, GET tipandtrick/manual/{id} one
 * manual (text, pdf, video, gallery).
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipAndTrickHandler implements Backend.Handler {

    @Override
    public void handle(Call call) throws Exception {
        JSONObject tips = Backend.data("tipandtrick");
        String path = call.path();
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/tipandtrick/model")) {
            model(call, tips.getJSONArray("catalog"));
        } else if (path.contains("/tipandtrick/menu/") && tips.getJSONObject("menus").has(id)) {
            call.send(Backend.headerReply("200", "success").put("data", tips.getJSONObject("menus").get(id)));
        } else if (path.contains("/tipandtrick/manual/") && tips.getJSONObject("manuals").has(id)) {
            call.send(Backend.headerReply("200", "success").put("data", tips.getJSONObject("manuals").get(id)));
        } else {
            call.send(Backend.headerReply("404", "No tips and tricks found."));
        }
    }

    /**
     * The catalog groups cut down to the rows that match the model; the first group says whether the model is one
     * entry's own title (found), which the app then opens directly.
     */
    private static void model(Call call, JSONArray catalog) throws Exception {
        String model = plain(String.valueOf(call.param("model")));
        if (call.param("model") == null || model.isEmpty()) {
            call.send(Backend.headerReply("400", "Please give a phone model to search."));
            return;
        }
        JSONArray data = new JSONArray();
        JSONObject found = null;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject group = catalog.getJSONObject(i);
            JSONArray rows = group.getJSONObject("item").getJSONArray("rows");
            JSONArray matched = new JSONArray();
            for (int j = 0; j < rows.length(); j++) {
                String title = plain(rows.getJSONObject(j).getString("title"));
                if (title.contains(model)) {
                    matched.put(rows.getJSONObject(j));
                }
                if (title.equals(model)) {
                    found = rows.getJSONObject(j);
                }
            }
            if (matched.length() > 0) {
                data.put(new JSONObject().put("categoryName", group.getString("categoryName"))
                        .put("item", new JSONObject().put("rows", matched)));
            }
        }
        if (data.length() == 0) {
            call.send(Backend.headerReply("404", "No tips and tricks for the model " + call.param("model") + "."));
            return;
        }
        data.getJSONObject(0).put("found", String.valueOf(found != null))
                .put("entry_id", found == null ? "" : found.getString("entry_id"))
                .put("title", found == null ? "" : found.getString("title"));
        call.send(Backend.headerReply("200", "success").put("data", data));
    }

    private static String plain(String text) {
        return text.replace(" ", "").toLowerCase();
    }
}
