/*
 * Holds a single mode string in a private SharedPreferences file named after this class, behind a
 * lazily built singleton tied to the application context. setMODE commits the value and only then
 * notifies the one static ModeCallBack, so a listener that reads getMode sees the new value.
 * getMode returns an empty string until a mode is saved.
 */
package com.braneno.imobile.accesscontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class GetMode {

	private SharedPreferences pref;
	private static GetMode instant;
	private static final String TAG = GetMode.class.getName();

	// Mode
	private static final String MODE = "mode";

	public static ModeCallBack modeCallBack = null;

	private GetMode(Context appContext) {
		pref = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public static GetMode getInstance(Context mContext) {
		if (instant == null) {
			if (mContext instanceof Application) {
				instant = new GetMode(mContext);
			} else {
				instant = new GetMode(mContext.getApplicationContext());
			}
		}
		return instant;
	}
	
	public String getMode() {
		return pref.getString(MODE, "");
	}

	public void setMODE(String mode) {
		saveString(MODE, mode);
		if (modeCallBack != null) {
			modeCallBack.setModeCallBack();
		}
	}

	private void saveString(String key, String value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public interface ModeCallBack {
		void setModeCallBack();
	}

}
