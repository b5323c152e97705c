/*
 * A new iClub membership, opened from the terms page with the profile as "data": the member's name,
 * ID card and phone number, and the interests picked in the list. The back-end creates the
 * membership for the login and this phone, and answers cust_id and card_type; the profile then
 * shows the member card.
 */
package com.braneno.imobile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.braneno.imobile.adapter.ListAdapterInterest;
import com.braneno.imobile.util.Global;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;

import java.util.HashMap;

public class UserInfoRegisterIClubActivity extends AccountActivity implements View.OnClickListener,
		ListAdapterInterest.OnInterestFeedListener {

	private EditText regis_iclub_edit_firstname;
	private EditText regis_iclub_edit_lastname;
	private EditText regis_iclub_edit_idcard;
	private EditText regis_iclub_edit_mobile;
	/** The ids of the interests picked. */
	private HashMap<String, String> selectedObj = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_userinfo_register_iclub, R.string.iclub_btn_register);
		regis_iclub_edit_firstname = (EditText) findViewById(R.id.regis_iclub_edit_firstname);
		regis_iclub_edit_lastname = (EditText) findViewById(R.id.regis_iclub_edit_lastname);
		regis_iclub_edit_idcard = (EditText) findViewById(R.id.regis_iclub_edit_idcard);
		regis_iclub_edit_mobile = (EditText) findViewById(R.id.regis_iclub_edit_mobile);
		// The names start from the profile, but the user may change them before sending.
		regis_iclub_edit_firstname.setText(Global.validateHashMapStrObj(dataObj, "first_name"));
		regis_iclub_edit_lastname.setText(Global.validateHashMapStrObj(dataObj, "last_name"));
		findViewById(R.id.regis_iclub_btn_submit).setOnClickListener(this);

		ListAdapterInterest interest = new ListAdapterInterest(this,
				(ListView) findViewById(R.id.regis_iclub_interest_listview),
				new CacheObj(this, getString(R.string.cache_name)), 1);
		// The adapter gets the same map this screen fills in onFeedClick, so the picks it shows
		// and the picks sent are one object.
		interest.setSelected(selectedObj);
		interest.setListener(this);
		// The spinner turned on here stays until the adapter calls onCloseLoadingFrame.
		interest.fetchingData(true);
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onFeedClick(String id, boolean isChecked) {
		// The map is used as a set of ids, with key and value both the id, so checking an id twice
		// keeps one entry and unchecking removes it.
		if (isChecked) {
			selectedObj.put(id, id);
		} else {
			selectedObj.remove(id);
		}
	}

	@Override
	public void onCloseLoadingFrame() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onClick(View v) {
		// The picked ids are joined with commas in HashMap order, which is unspecified, e.g. picks
		// "3" and "7" give "3,7" or "7,3", and no picks give "". The device name and IMEI are sent
		// along to tie the membership to this phone.
		send(UtilHttpConnection.METHOD_POST, "http://api.example/api/iclub/register",
				"accesstoken", "YOUR_ACCESS_TOKEN", "secret", "YOUR_API_SECRET",
				"username", String.valueOf(rememberLoginObj.get("username")),
				"user_token", String.valueOf(rememberLoginObj.get("user_token")),
				"first_name", regis_iclub_edit_firstname.getText().toString().trim(),
				"last_name", regis_iclub_edit_lastname.getText().toString().trim(),
				"id_card", regis_iclub_edit_idcard.getText().toString().trim(),
				"mobile", regis_iclub_edit_mobile.getText().toString().trim(),
				"interest", TextUtils.join(",", selectedObj.keySet()),
				"model_name", Global.getDeviceName(),
				"imei", Global.getImei(this));
	}

	/**
	 * The answer's "data" becomes the profile's "iclub" entry, the same key rememberLogin reads
	 * cust_id and card_type from.
	 */
	@Override
	protected void onSuccess(HashMap<String, Object> result) {
		refreshProfile("iclub", result.get("data"));
		finish();
	}
}
