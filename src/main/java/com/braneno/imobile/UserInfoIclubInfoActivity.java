/*
 * "My mobile", from the member's profile with the profile as "data": the phones registered to the
 * membership, from the back-end, listed through ListAdapterIClubInfoPhone.
 */
package com.braneno.imobile;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.imobile.adapter.ListAdapterIClubInfoPhone;
import com.renmerix.core.http.UtilHttpConnection;

import java.util.HashMap;
import java.util.List;

public class UserInfoIclubInfoActivity extends AccountActivity {

	private ListAdapterIClubInfoPhone phones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The member number comes from the remembered login's cust_id; a login without a
		// membership shows an empty number.
		init(R.layout.activity_userinfo_iclubinfo, R.string.userinfo_btn_mymobile);
		((TextView) findViewById(R.id.iclubinfo_member_no)).setText(
				getString(R.string.iclub_hint_member_no) + " " + rememberLoginObj.get("cust_id"));
		phones = new ListAdapterIClubInfoPhone(this, (ListView) findViewById(R.id.iclubinfo_phone_listview));
		// The remembered username and token go into the query as stored, without encoding; the
		// list stays empty until the answer arrives.
		send(UtilHttpConnection.METHOD_GET, "http://api.example/api/iclub/phone?accesstoken=YOUR_ACCESS_TOKEN"
				+ "&secret=YOUR_API_SECRET&username=" + rememberLoginObj.get("username")
				+ "&user_token=" + rememberLoginObj.get("user_token"));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSuccess(HashMap<String, Object> result) {
		// The answer's "data" list is handed to the adapter as is; anything other than a list of
		// maps fails on this cast.
		phones.setData((List<HashMap<String, Object>>) result.get("data"));
	}
}
