/*
 * Keeps one remembered login as string key-value pairs in a private SharedPreferences file,
 * reached through one shared instance tied to the application context. setRememberLogin replaces
 * the whole stored set. Each single-field setter overwrites only its own keys, getRememberLogin
 * reads every key back as text, and deleteRememberLogin empties the file. Every write uses commit,
 * so it reaches storage before the method returns.
 */
package com.braneno.imobile.util;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The remembered login (provider, username, password, identifier, uid, user_token, cust_id,
 * card_type, profile_image, first_name, last_name), kept in SharedPreferences.
 */
public class LoginHelper {

    /**
     * Every key in this file belongs to the login, which is why clearing the file forgets the
     * whole login.
     */
    private static final String PREF_NAME = "imobile_login";

    private static LoginHelper instance;

    private final Context context;

    private final SharedPreferences preferences;

    private LoginHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LoginHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // The instance is rebuilt whenever the resolved context differs from the one it holds, so
        // it always reads the preferences of the latest context given.
        if (instance == null || instance.context != app) {
            instance = new LoginHelper(app);
        }
        return instance;
    }

    /** Remembers a new login, replacing the one before. */
    public void setRememberLogin(HashMap<String, String> login) {
        // clear() and the puts share one editor and one commit, so keys absent from the new map
        // are dropped rather than left over from the previous login.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : login.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /** Every remembered value; empty when nobody is logged in. */
    public HashMap<String, String> getRememberLogin() {
        HashMap<String, String> login = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // String.valueOf turns each stored value into text, so callers get strings even for a
            // non-string entry.
            login.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return login;
    }

    public void deleteRememberLogin() {
        preferences.edit().clear().commit();
    }

    public void setAccessToken(String token) {
        preferences.edit().putString("user_token", token).commit();
    }

    public void setCustomerID(String custId) {
        preferences.edit().putString("cust_id", custId).commit();
    }

    public void setCustomerType(String cardType) {
        preferences.edit().putString("card_type", cardType).commit();
    }

    public void setProfileImage(String url) {
        preferences.edit().putString("profile_image", url).commit();
    }

    public void setName(String firstName, String lastName) {
        // Both names are written in one commit, so they are never stored half-updated.
        preferences.edit().putString("first_name", firstName).putString("last_name", lastName).commit();
    }
}
