/*
 * What the account screens (sign-up, profile edit, iClub membership, my mobile) share: the action
 * bar, the "data" extra (the user profile), the remembered login, and one back-end call at a time
 * whose failure is shown in a dialog.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.SerializerObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Subclasses must call init before anything else, since it creates the connection that send uses,
 * and it reads the profile and the login that subclasses use.
 */
abstract class AccountActivity extends Activity implements UtilHttpConnection.OnHttpListener {

	/**
	 * The user profile deserialized from the "data" extra; it stays null when the intent carries
	 * no such extra, so subclasses have to check it.
	 */
	protected HashMap<String, Object> dataObj;
	/**
	 * Read once in init and not refreshed by this class afterwards.
	 */
	protected HashMap<String, String> rememberLoginObj;
	private UtilHttpConnection connection;

	@SuppressWarnings("unchecked")
	protected void init(int layout, int title) {
		// This has to come before setContentView. It turns on the action-bar spinner that send
		// shows and the listeners hide.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setIcon(R.drawable.btn_home);
		getActionBar().setTitle(getString(title));
		// The platform's action-bar title is found by its resource name. The lookup can yield no
		// view, so the colour and font are applied only when one is found.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(getResources().getColor(android.R.color.white));
			actionbar_title.setTypeface(Global.setActionBarFont(this));
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("data")) {
			dataObj = (HashMap<String, Object>) SerializerObject.deserializeObject((byte[]) extras.get("data"));
		}
		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		// The spinner starts hidden. Each send shows it, and each reply or error hides it again.
		setProgressBarIndeterminateVisibility(false);
	}

	/** Calls the back-end: a GET of url, or a POST of url with the fields name, value, name, value... */
	protected void send(String method, String url, String... fields) {
		try {
			connection.setMethod(method);
			connection.setURL(url, "account");
			// The fields are read as name/value pairs, so i steps by 2. For example, ("email",
			// "a", "pw", "b") adds email=a and pw=b. An odd count makes fields[i + 1] run past the
			// end of the array.
			for (int i = 0; i < fields.length; i += 2) {
				connection.addField(fields[i], fields[i + 1]);
			}
		} catch (UnsupportedEncodingException e) {
			// When a field can't be encoded, nothing is sent and the spinner stays hidden.
			return;
		}
		connection.send(false);
		setProgressBarIndeterminateVisibility(true);
	}

	/** The reply of a call whose code is 200. */
	protected abstract void onSuccess(HashMap<String, Object> result);

	/** Puts the value into the open profile's data, which shows it again when it resumes. */
	protected static void refreshProfile(String key, Object value) {
		// UserProfileActivity.activity points at the open profile screen. With no profile open, or
		// with no data in it, the value is dropped.
		if (UserProfileActivity.activity != null && UserProfileActivity.activity.dataObj != null) {
			UserProfileActivity.activity.dataObj.put(key, value);
			UserProfileActivity.activity.refresh = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHttpSuccess(final String data, String connect_key) {
		// The reply is handled on the UI thread because it touches views and opens dialogs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				try {
					HashMap<String, Object> result = new JSONParser(AccountActivity.this, data).convertJson2HashMap();
					// The result must pass two checks in turn: res-code, then code. Only when both
					// are "200" does onSuccess run. A missing key becomes "null" through
					// String.valueOf, fails the check, and its message text is shown.
					if (!String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						showMessage(String.valueOf(result.get("res-description")));
					} else if (!String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
						showMessage(String.valueOf(result.get("message")));
					} else {
						onSuccess(result);
					}
				} catch (Exception e) {
					// A parse failure, or an exception thrown inside a subclass's onSuccess, ends
					// here with the generic error text.
					showMessage(getString(R.string.error_msg_15));
				}
			}
		});
	}

	@Override
	public void onHttpError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				// Only the exact no-internet text, in any case, selects error_msg_01. Every other
				// error shows error_msg_02.
				showMessage(String.valueOf(message).equalsIgnoreCase("Please, Connect the internet!")
						? getString(R.string.error_msg_01) : getString(R.string.error_msg_02));
			}
		});
	}

	private void showMessage(String message) {
		// The dialog is titled with the action-bar title that init set.
		Global.openDialogCommonType_1(this, String.valueOf(getActionBar().getTitle()), message, getString(R.string.btn_ok));
	}
}
