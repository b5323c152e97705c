/*
 * Stand-in for the app's back-end: the user calls /api/user/info (login with username and password, issues the
 * user_token) and /api/user/retoken (a new user_token for the last one issued), from the users of
 * data/users.json. Every host that serves /api/user/retoken routes it here, so they share one token store.
 */
package com.braneno.imobile.backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;

public class UserHandler implements Backend.Handler {

    private static final SecureRandom random = new SecureRandom();

    @Override
    public void handle(Call call) throws Exception {
        JSONObject user = Backend.find("users", "users", "username", String.valueOf(call.param("username")));
        if (call.path().endsWith("/info")) {
            if (user == null) {
                call.send(Backend.codeReply("404", "Username not found"));
            } else if (!user.getString("password").equals(call.param("password"))) {
                call.send(Backend.codeReply("401", "Incorrect password"));
            } else {
                if (user.optBoolean("token_expired")) {
                    newToken(user);
                }
                JSONObject data = new JSONObject();
                for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("password") && !key.equals("token_expired")) {
                        data.put(key, user.get(key));
                    }
                }
                call.send(Backend.codeReply("200", "success").put("data", data));
            }
        } else if (call.path().endsWith("/retoken")) {
            if (user == null || !user.getString("user_token").equals(call.param("user_token"))) {
                call.send(Backend.codeReply("401", "Invalid user token"));
            } else {
                call.send(Backend.codeReply("200", "success")
                        .put("data", new JSONObject().put("user_token", newToken(user))));
            }
        } else {
            call.send(404, Backend.codeReply("404", "No such call: " + call.path()));
        }
    }

    private static String newToken(JSONObject user) throws Exception {
        String token = "tk" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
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

    /** For tests: the user's current token expires (data calls answer 402 until retoken). Backend.reset() undoes it. */
    public static void expire(String username) throws Exception {
        synchronized (Backend.class) {
            Backend.find("users", "users", "username", username).put("token_expired", true);
        }
    }
}
