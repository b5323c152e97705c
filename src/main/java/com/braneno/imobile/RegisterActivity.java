/*
 * Sign-up, opened from the terms page: username, password, first and last name. The back-end creates
 * the user (or says why not); the new login is then remembered and the profile opens, as after a login.
 */
package com.braneno.imobile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renmerix.core.http.UtilHttpConnection;

import java.util.HashMap;

public class RegisterActivity extends AccountActivity implements View.OnClickListener {

	private EditText register_edit_username;
	private EditText register_edit_password;
	private EditText register_edit_firstname;
	private EditText register_edit_lastname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_register, R.string.register_title);
		register_edit_username = (EditText) findViewById(R.id.register_edit_username);
		register_edit_password = (EditText) findViewById(R.id.register_edit_password);
		register_edit_firstname = (EditText) findViewById(R.id.register_edit_firstname);
		register_edit_lastname = (EditText) findViewById(R.id.register_edit_lastname);
		findViewById(R.id.register_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Nothing is checked locally; the arguments after the URL alternate field names and
		// values, with the username and names trimmed and the password sent as typed.
		send(UtilHttpConnection.METHOD_POST, "http://api.example/api/user/register",
				"accesstoken", "YOUR_ACCESS_TOKEN", "secret", "YOUR_API_SECRET",
				"username", register_edit_username.getText().toString().trim(),
				"password", register_edit_password.getText().toString(),
				"first_name", register_edit_firstname.getText().toString().trim(),
				"last_name", register_edit_lastname.getText().toString().trim());
	}

	/**
	 * The fields are read again when the answer arrives, trimmed the same way as in onClick, so
	 * the stored login equals what was sent unless the user edited the fields meanwhile.
	 * rememberLogin opens the profile before this screen finishes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onSuccess(HashMap<String, Object> result) {
		LoginActivity.rememberLogin(this, register_edit_username.getText().toString().trim(),
				register_edit_password.getText().toString(), (HashMap<String, Object>) result.get("data"));
		finish();
	}
}
