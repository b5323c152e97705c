/*
 * Persists a few user details and news bookkeeping values in a private SharedPreferences file
 * named after this class, reached through a lazily created singleton bound to the application
 * context. Each setter writes one key and commits synchronously. String getters fall back to an
 * empty string and integer getters to 0 when a key is absent. cleanData clears just the three news
 * id keys in one commit.
 */
package com.braneno.imobile.accesscontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceNews {

	private SharedPreferences pref;
	private static PreferenceNews instant;
	private static final String TAG = PreferenceNews.class.getName();

	// Details
	private static final String FIRST_NAME = "mFirstName";
	private static final String LAST_NAME = "mLastName";
	private static final String AGE = "mAge";
	// News
	private static final String NEWS_ID = "newsID";
	private static final String NEWS_ID1 = "newsID1";
	private static final String NEWS_ID2 = "newsID2";
	private static final String INDEX = "index";

	private PreferenceNews(Context appContext) {
		pref = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * The context of the first call decides the instance. An Application is used as is, and any
	 * other context is swapped for its application context, so no activity is kept alive by the
	 * singleton.
	 */
	public static PreferenceNews getInstance(Context mContext) {
		if (instant == null) {
			if (mContext instanceof Application) {
				instant = new PreferenceNews(mContext);
			} else {
				instant = new PreferenceNews(mContext.getApplicationContext());
			}
		}
		return instant;
	}

	public String getmFirstName() {
		return pref.getString(FIRST_NAME, "");
	}

	public void setmFirstName(String mFirstName) {
		saveString(FIRST_NAME, mFirstName);
	}

	public String getmLastName() {
		return pref.getString(LAST_NAME, "");
	}

	public void setmLastName(String mLastName) {
		saveString(LAST_NAME, mLastName);
	}

	public Integer getmAge() {
		return pref.getInt(AGE, 0);
	}

	public void setmAge(Integer mAge) {
		saveInt(AGE, mAge);
	}

	public Integer getIndex() {
		return pref.getInt(INDEX, 0);
	}

	public void setIndex(Integer index) {
		saveInt(INDEX, index);
	}

	public String getNewsID() {
		return pref.getString(NEWS_ID, "");
	}

	public void setNewsID(String newsID) {
		saveString(NEWS_ID, newsID);
	}

	public String getNewsID1() {
		return pref.getString(NEWS_ID1, "");
	}

	public void setNewsID1(String newsID) {
		saveString(NEWS_ID1, newsID);
	}

	public String getNewsID2() {
		return pref.getString(NEWS_ID2, "");
	}

	public void setNewsID2(String newsID) {
		saveString(NEWS_ID2, newsID);
	}

	private void saveString(String key, String value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The Integer is unboxed for putInt, so a null value throws NullPointerException before
	 * anything is written.
	 */
	private void saveInt(String key, Integer value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * The name, age and index keys survive this call.
	 */
	public void cleanData() {
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(NEWS_ID);
		editor.remove(NEWS_ID1);
		editor.remove(NEWS_ID2);
		editor.commit();
	}

}
