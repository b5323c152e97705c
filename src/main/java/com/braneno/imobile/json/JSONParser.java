/*
 * Parses the stored text as a JSON object and converts it recursively: toJava sends nested objects
 * to toHashMap and arrays to toArrayList, and those two call toJava for each of their values.
 */
package com.braneno.imobile.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * Turns a JSON object text into plain HashMap / ArrayList / String / Number / Boolean values
 * (JSON null becomes null), so every part can be Java-serialized. A parsed body gets
 * "res-code" = "200" unless the server sent its own.
 */
public class JSONParser {

    private Context context;
    private String json;

    public JSONParser(Context context, String json) {
        this.context = context;
        this.json = json;
    }

    public HashMap<String, Object> convertJson2HashMap() throws JSONException {
        // A null json becomes the text "null", which JSONObject rejects with a JSONException.
        HashMap<String, Object> result = toHashMap(new JSONObject(String.valueOf(json)));
        // A key the server sent is kept. For example, {"a":[1,null]} becomes {a=[1, null],
        // res-code=200}.
        if (!result.containsKey("res-code")) {
            result.put("res-code", "200");
        }
        return result;
    }

    private static HashMap<String, Object> toHashMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static ArrayList<Object> toArrayList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toHashMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toArrayList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans are returned as they are.
        return value;
    }
}
