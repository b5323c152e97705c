/*
 * Keeps one boolean flag, under the key "Check", in the app's default SharedPreferences, which are
 * fetched once and cached in a static field. setStatus writes the flag synchronously with commit,
 * and getStatus returns false until something has been stored.
 */
package com.braneno.imobile.accesscontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A collection of utility functions
 */
public class CheckStatus {

    private static SharedPreferences instance;
    static final String checkAccessControl = "Check";
    static final boolean status = false;

    public static SharedPreferences getSharedPreferences(Context context) {
        assert context.getApplicationContext() != null;

        // The first caller's context fixes the cached instance, and later contexts are not used
        // for lookup.
        if (instance == null)
            instance = PreferenceManager.getDefaultSharedPreferences(context);

        return instance;
    }
    
    public static void setStatus(Context context,boolean stat) {
    	SharedPreferences.Editor edit = getSharedPreferences(context).edit();
    	edit.putBoolean(checkAccessControl, stat);
    	edit.commit();
    }
    
    public static boolean getStatus(Context context){
    	return getSharedPreferences(context).getBoolean(checkAccessControl, status);
    }
    
}
