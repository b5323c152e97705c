/*
 * Profile edit, from the profile's menu with the profile as "data": the first and last name. They
 * are saved on the back-end, and the profile shows them when it resumes.
 */
package com.braneno.imobile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.braneno.imobile.util.Global;
import com.renmerix.core.http.UtilHttpConnection;

import java.util.HashMap;

public class UpdateUserProfileActivity extends AccountActivity implements View.OnClickListener {

	private EditText update_edit_firstname;
	private EditText update_edit_lastname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_update_userprofile, R.string.update_title);
		update_edit_firstname = (EditText) findViewById(R.id.update_edit_firstname);
		update_edit_lastname = (EditText) findViewById(R.id.update_edit_lastname);
		// Both fields start from the current profile, so saving unchanged fields sends back the
		// same names.
		update_edit_firstname.setText(Global.validateHashMapStrObj(dataObj, "first_name"));
		update_edit_lastname.setText(Global.validateHashMapStrObj(dataObj, "last_name"));
		findViewById(R.id.update_btn_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The user is identified by the remembered username and token; a key missing from the
		// remembered login is sent as the text "null".
		send(UtilHttpConnection.METHOD_POST, "http://api.example/api/user/update",
				"accesstoken", "YOUR_ACCESS_TOKEN", "secret", "YOUR_API_SECRET",
				"username", String.valueOf(rememberLoginObj.get("username")),
				"user_token", String.valueOf(rememberLoginObj.get("user_token")),
				"first_name", update_edit_firstname.getText().toString().trim(),
				"last_name", update_edit_lastname.getText().toString().trim());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSuccess(HashMap<String, Object> result) {
		// The names shown in the profile come from the answer's "data", not from the typed fields,
		// so the profile shows what the back-end stored.
		HashMap<String, Object> user = (HashMap<String, Object>) result.get("data");
		refreshProfile("first_name", user.get("first_name"));
		refreshProfile("last_name", user.get("last_name"));
		finish();
	}
}
