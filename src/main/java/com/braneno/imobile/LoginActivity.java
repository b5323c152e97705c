/*
 * Login with username and password: checks them with the back-end's user/info call, remembers
 * the login in LoginHelper and opens the profile. Its sign-up button leads through the terms page
 * to the sign-up screen.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.SerializerObject;

import java.net.URLEncoder;
import java.util.HashMap;

public class LoginActivity extends Activity implements View.OnClickListener, UtilHttpConnection.OnHttpListener {

	/**
	 * Sent as the provider in the user/info query and stored under "provider" by rememberLogin,
	 * which RegisterActivity also calls.
	 */
	private static final String PROVIDER = "imobile";

	private EditText login_edit_username;
	private EditText login_edit_password;
	private UtilHttpConnection connection;
	/**
	 * Kept from onClick so that onHttpSuccess stores exactly the values that were sent, not
	 * whatever the fields hold when the answer arrives.
	 */
	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; the spinner is shown while
		// a request is pending.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_login);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setIcon(R.drawable.btn_home);
		getActionBar().setTitle(getString(R.string.login_title));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(getResources().getColor(android.R.color.white));
			actionbar_title.setTypeface(Global.setActionBarFont(this));
		}

		login_edit_username = (EditText) findViewById(R.id.login_edit_username);
		login_edit_password = (EditText) findViewById(R.id.login_edit_password);
		findViewById(R.id.login_btn_login).setOnClickListener(this);
		findViewById(R.id.login_btn_register).setOnClickListener(this);

		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		// Hidden until onClick sends a request; both callbacks hide it again.
		setProgressBarIndeterminateVisibility(false);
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
	public void onClick(View v) {
		// One listener serves both buttons: the register button goes to the terms page with
		// "new_register" and finishes this screen, and every other view is taken as the login
		// button.
		if (v.getId() == R.id.login_btn_register) {
			Global.openTermAndConditionActivity(this, "new_register", null);
			finish();
			return;
		}
		// Only the username is trimmed, so " bob " is sent as "bob", while spaces in the password
		// are kept.
		username = login_edit_username.getText().toString().trim();
		password = login_edit_password.getText().toString();
		// Checked after trimming, so a username of blanks alone counts as empty and no request is
		// sent.
		if (username.equals("") || password.equals("")) {
			Global.openDialogCommonType_1(this, getString(R.string.main_menu_title_005),
					getString(R.string.login_error_empty), getString(R.string.btn_ok));
			return;
		}
		// Both values are URL-encoded so characters such as "&" or "=" (e.g. "a&b" becomes
		// "a%26b") can't break the query; UTF-8 is always supported, so the catch is only reached
		// in theory and sends nothing.
		try {
			connection.setMethod(UtilHttpConnection.METHOD_GET);
			connection.setURL("https://api.example/api/user/info?accesstoken=YOUR_ACCESS_TOKEN&secret=YOUR_API_SECRET"
					+ "&provider=" + PROVIDER
					+ "&username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8"), "login");
		} catch (java.io.UnsupportedEncodingException e) {
			return;
		}
		connection.send(false);
		// Turned on only after the request is sent; the empty-field return above leaves it off.
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Any "code" other than "200" shows the server's "message"; on "200" the user is remembered,
	 * the profile is opened, HomeActivity's refresh flag is set when an instance is registered,
	 * and this screen finishes. A malformed answer or a "data" that is not a map falls into the
	 * catch with error_msg_15.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onHttpSuccess(final String data, String connect_key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				try {
					HashMap<String, Object> result = new JSONParser(LoginActivity.this, data).convertJson2HashMap();
					if (!String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
						Global.openDialogCommonType_1(LoginActivity.this, getString(R.string.main_menu_title_005),
								String.valueOf(result.get("message")), getString(R.string.btn_ok));
						return;
					}
					rememberLogin(LoginActivity.this, username, password, (HashMap<String, Object>) result.get("data"));
					if (HomeActivity.activity != null) {
						HomeActivity.activity.refresh = true;
					}
					finish();
				} catch (Exception e) {
					Global.openDialogCommonType_1(LoginActivity.this, getString(R.string.main_menu_title_005),
							getString(R.string.error_msg_15), getString(R.string.btn_ok));
				}
			}
		});
	}

	/**
	 * Remembers the user the back-end answered with (user/info or sign-up) and opens the profile with
	 * that data.
	 */
	@SuppressWarnings("unchecked")
	static void rememberLogin(Activity activity, String username, String password, HashMap<String, Object> user) {
		// The remembered login holds seven string keys: provider, username, password, uid,
		// user_token, cust_id and card_type.
		HashMap<String, String> login = new HashMap<String, String>();
		login.put("provider", PROVIDER);
		login.put("username", username);
		login.put("password", password);
		login.put("uid", Global.validateHashMapStrObj(user, "uid"));
		login.put("user_token", Global.validateHashMapStrObj(user, "user_token"));
		// A user without an "iclub" map gets "" for cust_id and card_type; a present but non-map
		// "iclub" would throw on the cast.
		HashMap<String, Object> iclub = (HashMap<String, Object>) user.get("iclub");
		login.put("cust_id", iclub == null ? "" : Global.validateHashMapStrObj(iclub, "cust_id"));
		login.put("card_type", iclub == null ? "" : Global.validateHashMapStrObj(iclub, "card_type"));
		LoginHelper.getInstance(activity).setRememberLogin(login);
		LoginHelper.getInstance(activity).setName(Global.validateHashMapStrObj(user, "first_name"),
				Global.validateHashMapStrObj(user, "last_name"));
		LoginHelper.getInstance(activity).setProfileImage(Global.validateHashMapStrObj(user, "profile_image"));
		Intent intent = new Intent(activity, UserProfileActivity.class);
		// The whole user map goes to the profile serialized as the "data" extra; startActivity
		// runs before the caller's finish, so the profile replaces the login screen.
		intent.putExtra("data", SerializerObject.serializeObject(user));
		activity.startActivity(intent);
	}

	@Override
	public void onHttpError(final String message) {
		// Every error opens a dialog: the exact no-internet message, compared ignoring case, maps
		// to error_msg_01, and any other message maps to error_msg_02.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Global.openDialogCommonType_1(LoginActivity.this, getString(R.string.main_menu_title_005),
						message.equalsIgnoreCase("Please, Connect the internet!") ? getString(R.string.error_msg_01)
								: getString(R.string.error_msg_02), getString(R.string.btn_ok));
			}
		});
	}
}
