/*
 * An existing iClub member links the membership to the login, opened from the terms page with the
 * profile as "data": the member number and the ID card number, which the back-end checks against its
 * member data. The profile then shows the member card.
 */
package com.braneno.imobile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renmerix.core.http.UtilHttpConnection;

import java.util.HashMap;

public class UserInfoMappingIClubActivity extends AccountActivity implements View.OnClickListener {

	private EditText mapping_edit_member_no;
	private EditText mapping_edit_idcard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_userinfo_mapping_iclub, R.string.iclub_btn_register);
		mapping_edit_member_no = (EditText) findViewById(R.id.mapping_edit_member_no);
		mapping_edit_idcard = (EditText) findViewById(R.id.mapping_edit_idcard);
		findViewById(R.id.mapping_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		send(UtilHttpConnection.METHOD_POST, "http://api.example/api/iclub/mapping",
				"accesstoken", "YOUR_ACCESS_TOKEN", "secret", "YOUR_API_SECRET",
				"username", String.valueOf(rememberLoginObj.get("username")),
				"user_token", String.valueOf(rememberLoginObj.get("user_token")),
				"cust_id", mapping_edit_member_no.getText().toString().trim(),
				"id_card", mapping_edit_idcard.getText().toString().trim());
	}

	@Override
	protected void onSuccess(HashMap<String, Object> result) {
		refreshProfile("iclub", result.get("data"));
		finish();
	}
}
