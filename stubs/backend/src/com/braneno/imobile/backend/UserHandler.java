/*
 * Stand-in for the app's back-end: the user calls, from the users of data/users.json. /api/user/info (login with
 * username and password, issues the user_token), /api/user/retoken (a new user_token for the last one issued),
 * /api/user/register (sign-up) and /api/user/update (first and last name); the iClub membership of a user on
 * api.example (/api/iclub/register a new member, /api/iclub/mapping link an existing member of the "members" list by
 * member number and ID card number, /api/iclub/phone the member's registered phones); the interests a new member
 * picks from (interest-service.example/api/interest/list) and the terms page (app-host.example/api/rule_page,
 * data/rule_page.html). Every host that serves /api/user/retoken routes it here, so they share one token store.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Iterator;

public class UserHandler implements Backend.Handler {

    private static final SecureRandom random = new SecureRandom();

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path();
        if (path.equals("/api/rule_page")) {
            call.send(200, "text/html; charset=utf-8", Files.readAllBytes(
                    Paths.get(System.getProperty("backend.data", "stubs/backend/data"), "rule_page.html")));
            return;
        } else if (path.equals("/api/interest/list")) {
            call.send(Backend.codeReply("200", "success").put("data", Backend.data("users").getJSONArray("interests")));
            return;
        } else if (path.startsWith("/api/iclub/")) {
            iclub(call);
            return;
        }
        JSONObject user = Backend.find("users", "users", "username", String.valueOf(call.param("username")));
        if (path.endsWith("/info")) {
            if (user == null) {
                call.send(Backend.codeReply("404", "Username not found"));
            } else if (!user.getString("password").equals(call.param("password"))) {
                call.send(Backend.codeReply("401", "Incorrect password"));
            } else if (user.optBoolean("token_expired")) {
                call.send(Backend.codeReply("402", "Your session has expired"));
            } else {
                call.send(Backend.codeReply("200", "success").put("data", userData(user)));
            }
        } else if (path.endsWith("/retoken")) {
            if (user != null && user.optString("previous_token").equals(call.param("user_token"))) {
                // the token was renewed by another call that ran into the same expiry: that renewal's token
                call.send(Backend.codeReply("200", "success")
                        .put("data", new JSONObject().put("user_token", user.getString("user_token"))));
            } else if (user == null || !user.getString("user_token").equals(call.param("user_token"))) {
                call.send(Backend.codeReply("401", "Invalid user token"));
            } else {
                call.send(Backend.codeReply("200", "success")
                        .put("data", new JSONObject().put("user_token", newToken(user))));
            }
        } else if (path.endsWith("/register")) {
            JSONObject created = fields(call, "username", "password", "first_name", "last_name");
            if (created == null) {
                call.send(Backend.codeReply("400", "Please fill in every field"));
            } else if (user != null) {
                call.send(Backend.codeReply("409", "This username is already taken"));
            } else {
                JSONArray users = Backend.data("users").getJSONArray("users");
                created.put("uid", String.valueOf(1001 + users.length())).put("provider", "imobile")
                        .put("profile_image", "");
                newToken(created);
                users.put(created);
                call.send(Backend.codeReply("200", "success").put("data", userData(created)));
            }
        } else if (path.endsWith("/update")) {
            JSONObject name = fields(call, "first_name", "last_name");
            if ((user = user(call)) == null) {
                call.send(Backend.codeReply("402", "Your session has expired"));
            } else if (name == null) {
                call.send(Backend.codeReply("400", "Please fill in every field"));
            } else {
                user.put("first_name", name.get("first_name")).put("last_name", name.get("last_name"));
                call.send(Backend.codeReply("200", "success").put("data", name));
            }
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + call.path()));
        }
    }

    /** The calls of a user's iClub membership; the user's iclub is {cust_id, card_type} of one of the members. */
    private void iclub(Call call) throws Exception {
        JSONObject user = user(call);
        if (user == null) {
            call.send(Backend.codeReply("402", "Your session has expired"));
            return;
        }
        JSONArray members = Backend.data("users").getJSONArray("members");
        if (call.path().endsWith("/phone")) {
            JSONObject iclub = user.optJSONObject("iclub");
            JSONObject member = iclub == null ? null : Backend.find("users", "members", "cust_id", iclub.getString("cust_id"));
            if (member == null) {
                call.send(Backend.codeReply("403", "Only iClub members have registered phones"));
            } else {
                call.send(Backend.codeReply("200", "success").put("data", member.getJSONArray("phones")));
            }
        } else if (user.has("iclub")) {
            call.send(Backend.codeReply("409", "You are already an iClub member"));
        } else if (call.path().endsWith("/register")) {
            JSONObject member = fields(call, "first_name", "last_name", "id_card", "mobile");
            if (member == null) {
                call.send(Backend.codeReply("400", "Please fill in every field"));
            } else if (Backend.find("users", "members", "id_card", call.param("id_card")) != null) {
                call.send(Backend.codeReply("409", "This ID card number is already an iClub member"));
            } else {
                JSONArray phones = new JSONArray();
                if (!String.valueOf(call.param("model_name")).isEmpty()) {
                    phones.put(new JSONObject().put("iseries_text", call.param("model_name"))
                            .put("product_serial", String.valueOf(call.param("imei"))));
                }
                member.put("cust_id", String.format("C%06d", 1000 + members.length())).put("card_type", "standard")
                        .put("interest", String.valueOf(call.param("interest"))).put("phones", phones);
                members.put(member);
                link(call, user, member);
            }
        } else if (call.path().endsWith("/mapping")) {
            JSONObject member = Backend.find("users", "members", "cust_id", String.valueOf(call.param("cust_id")));
            if (member == null || !member.getString("id_card").equals(call.param("id_card"))) {
                call.send(Backend.codeReply("404", "The member number and ID card number do not match our records"));
            } else if (linked(member.getString("cust_id"))) {
                call.send(Backend.codeReply("409", "This membership is already linked to another account"));
            } else {
                link(call, user, member);
            }
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + call.path()));
        }
    }

    /** The user becomes the member: iclub {cust_id, card_type} in the user's data, which the reply carries. */
    private static void link(Call call, JSONObject user, JSONObject member) throws Exception {
        JSONObject iclub = new JSONObject().put("cust_id", member.getString("cust_id"))
                .put("card_type", member.getString("card_type"));
        user.put("iclub", iclub);
        call.send(Backend.codeReply("200", "success").put("data", iclub));
    }

    /** Whether a user is the member already. */
    private static boolean linked(String custId) throws Exception {
        JSONArray users = Backend.data("users").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject iclub = users.getJSONObject(i).optJSONObject("iclub");
            if (iclub != null && iclub.getString("cust_id").equals(custId)) {
                return true;
            }
        }
        return false;
    }

    /** The call's fields of these names, or null when one is missing or blank. */
    private static JSONObject fields(Call call, String... names) throws Exception {
        JSONObject fields = new JSONObject();
        for (String name : names) {
            String value = call.param(name);
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            fields.put(name, value.trim());
        }
        return fields;
    }

    /** What user/info answers of a user: everything but the password and the test flags. */
    private static JSONObject userData(JSONObject user) throws Exception {
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password") && !key.equals("token_expired") && !key.equals("previous_token")) {
                data.put(key, user.get(key));
            }
        }
        return data;
    }

    private static String newToken(JSONObject user) throws Exception {
        String token = "tk" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        if (user.has("user_token")) {
            user.put("previous_token", user.getString("user_token"));
        }
        user.put("user_token", token).remove("token_expired");
        return token;
    }

    /**
     * For the token calls of other areas: the user whose username and user_token the call sends, when that token is
     * the current one and has not expired; otherwise null, and the caller answers code "402".
     */
    public static JSONObject user(Call call) throws Exception {
        JSONObject user = Backend.find("users", "users", "username", String.valueOf(call.param("username")));
        if (user == null || user.optBoolean("token_expired")
                || !user.getString("user_token").equals(call.param("user_token"))) {
            return null;
        }
        return user;
    }

    /** For tests: the data file NAME as it stands now, as JSON text (its objects belong to this class loader). */
    public static String data(String name) throws Exception {
        synchronized (Backend.class) {
            return Backend.data(name).toString();
        }
    }

    /** For tests: the user's current token expires (data calls answer 402 until retoken). Backend.reset() undoes it. */
    public static void expire(String username) throws Exception {
        synchronized (Backend.class) {
            Backend.find("users", "users", "username", username).put("token_expired", true);
        }
    }
}
