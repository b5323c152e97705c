/*
 * Shows one privilege, fetched by its entry id: picture, title, subtitle, dates and conditions.
 * The redeem button uses it for the logged-in iClub member: the server records the redeem and
 * returns the voucher, shown as the privilege history shows that privilege type. With no login
 * the login screen opens. refresh is set then, and by UserProfileActivity when the user comes back
 * from the profile; the login is read again on resume, before the next redeem.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

/**
 * One connection carries both the detail call and the redeem call. onHttpSuccess tells them apart
 * by their connection keys.
 */
public class IClubDetailActivity extends Activity implements UtilHttpConnection.OnHttpListener, View.OnClickListener {

	/**
	 * Static pointer that lets the login and profile screens set refresh here. onDestroy clears it
	 * only when it still points at this instance.
	 */
	public static IClubDetailActivity activity;

	/** Set when the login may have changed (login screen, profile); the login is read again on resume. */
	public boolean refresh = false;

	/**
	 * Taken from the extras and used in both the detail URL and the redeem URL.
	 */
	private String entry_id;
	/**
	 * The login that onClick checks before a redeem. It is read in onCreate and read again on
	 * resume when refresh is set.
	 */
	private HashMap<String, String> rememberLoginObj;
	private UtilHttpConnection connection;
	private Imageloader imgLoader;
	private ImageView iclub_detail_picture;
	private IMobileTextView iclub_detail_title, iclub_detail_subtitle, iclub_detail_date, iclub_detail_condition;
	/**
	 * The last voucher dialog shown. The dismiss listener closes whichever dialog this field holds
	 * when the button is tapped.
	 */
	private AlertDialog dialog;
	/**
	 * Created on the UI thread with the activity, so the runnable posted by onHttpError runs
	 * there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iclub_detail);
		activity = this;

		Bundle extras = getIntent().getExtras();
		// The extras must be present; there is no null check.
		entry_id = extras.getString("entry_id");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.main_menu_title_001));
		getActionBar().setIcon(R.drawable.btn_home);

		iclub_detail_picture = (ImageView) findViewById(R.id.iclub_detail_picture);
		iclub_detail_title = (IMobileTextView) findViewById(R.id.iclub_detail_title);
		iclub_detail_subtitle = (IMobileTextView) findViewById(R.id.iclub_detail_subtitle);
		iclub_detail_date = (IMobileTextView) findViewById(R.id.iclub_detail_date);
		iclub_detail_condition = (IMobileTextView) findViewById(R.id.iclub_detail_condition);
		findViewById(R.id.iclub_detail_btn_redeem).setOnClickListener(this);

		// The title and subtitle from the extras show at once. render overwrites them when the
		// detail reply arrives.
		iclub_detail_title.setText(extras.getString("title"));
		iclub_detail_subtitle.setText(extras.getString("subtitle"));

		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		imgLoader = new Imageloader(this, getString(R.string.cache_name));
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL("http://api.phone-club.example/iclub/detail?entry_id=" + entry_id, "iclub_detail");
		connection.send(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the login is re-read, so later resumes leave the login as it
		// is.
		if (refresh) {
			refresh = false;
			rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activity == this) {
			activity = null;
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

	/** The redeem button. */
	@Override
	public void onClick(View v) {
		// With no remembered username, the login screen opens and refresh is set. The user has to
		// tap redeem again after returning.
		if (rememberLoginObj.get("username") == null) {
			refresh = true;
			Global.openLoginActivity(this);
			return;
		}
		// The redeem query carries the username, user_token and entry_id of the remembered login.
		StringBuffer url = new StringBuffer();
		url.append("http://app-server.example/api/privilege/redeem");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_SECRET&");
		url.append("username=" + rememberLoginObj.get("username") + "&");
		url.append("user_token=" + rememberLoginObj.get("user_token") + "&");
		url.append("entry_id=" + entry_id);
		// The method is set again because this connection is shared with the detail call.
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL(url.toString(), "iclub_redeem");
		connection.send(false);
	}

	@Override
	public void onHttpError(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the exact no-internet text selects error_msg_01; every other failure shows
				// error_msg_02.
				if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
					showMessage(getString(R.string.error_msg_01));
				} else {
					showMessage(getString(R.string.error_msg_02));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> result = new JSONParser(IClubDetailActivity.this, data).convertJson2HashMap();
					// res-code is checked first for both calls. The detail reply's status sits
					// inside "header", while the redeem reply's "code" is at the top level. For
					// example, a detail reply with res-code "200" and a header code of "404" shows
					// the header's message.
					if (!String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						showMessage(String.valueOf(result.get("res-description")));
					} else if (connection_key.equalsIgnoreCase("iclub_detail")) {
						HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
						if (String.valueOf(header.get("code")).equalsIgnoreCase("200")) {
							render((HashMap<String, Object>) result.get("data"));
						} else {
							showMessage(String.valueOf(header.get("message")));
						}
					} else if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
						showVoucher((HashMap<String, Object>) result.get("data"));
					} else {
						showMessage(String.valueOf(result.get("message")));
					}
				} catch (Exception e) {
					// A parse failure, or a "header" or "data" value of the wrong type, ends here
					// with error_msg_20.
					showMessage(getString(R.string.error_msg_20));
				}
			}
		});
	}

	private void render(HashMap<String, Object> privilege) {
		iclub_detail_title.setText(String.valueOf(privilege.get("title")));
		// The discount and the detail are joined with a space, and a missing one reads "null".
		iclub_detail_subtitle.setText(privilege.get("privilege_discount") + " " + privilege.get("privilege_detail"));
		// Each date is trimmed before it is converted, and the two dates are joined with " - ".
		iclub_detail_date.setText(Global.convertDateTime(String.valueOf(privilege.get("startdate")).trim()) + " - "
				+ Global.convertDateTime(String.valueOf(privilege.get("enddate")).trim()));
		iclub_detail_condition.setText(String.valueOf(privilege.get("condition")));
		showImage(iclub_detail_picture, String.valueOf(privilege.get("picture")), R.drawable.iclub_thumbnail);
	}

	private void showImage(ImageView view, String url, int placeholder) {
		// The placeholder is shown first. With inJustDecodeBounds only its size is decoded,
		// without allocating a bitmap, and the remote image is requested at that size.
		view.setImageResource(placeholder);
		view.setTag(url);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), placeholder, size);
		imgLoader.DisplayImage(url, this, view, size.outWidth, size.outHeight, placeholder);
	}

	private void showMessage(String msg) {
		Global.openIClubDialogType_1(this, getString(R.string.main_menu_title_001), msg, getString(R.string.btn_ok));
	}

	/**
	 * Shows the redeemed voucher as UserInfoHistoryPrivilegeActivity shows that privilege type:
	 * the e-coupon, the member card, or the SMS or code message.
	 */
	private void showVoucher(HashMap<String, Object> redeemObj) {
		// The type is compared ignoring case. "e-coupon" and "show card" get their own layouts,
		// "sms" gets a fixed text, and any other type shows the detail and the voucher code.
		String type = String.valueOf(redeemObj.get("privilege_type"));
		View v;
		if (type.equalsIgnoreCase("e-coupon")) {
			v = getLayoutInflater().inflate(R.layout.dialog_show_ecoupon, null);
			((IMobileTextView) v.findViewById(R.id.privilge_ecoupon_code)).setText(String.valueOf(redeemObj.get("voucher_code")));
			showImage((ImageView) v.findViewById(R.id.privilge_ecoupon_top_url), String.valueOf(redeemObj.get("privilege_coupon_top_url")), R.drawable.preload_cou_top);
			showImage((ImageView) v.findViewById(R.id.privilge_ecoupon_bottom_url), String.valueOf(redeemObj.get("privilege_coupon_bottom_url")), R.drawable.preload_cou_bot);
		} else if (type.equalsIgnoreCase("show card")) {
			v = getLayoutInflater().inflate(R.layout.dialog_show_card, null);
			((IMobileTextView) v.findViewById(R.id.dialog_show_card_member_no)).setText(String.valueOf(rememberLoginObj.get("cust_id")));
			((ImageView) v.findViewById(R.id.dialog_show_card_thumbnail)).setImageResource(
					String.valueOf(rememberLoginObj.get("card_type")).equalsIgnoreCase("premium") ? R.drawable.popup_premium : R.drawable.popup_platinum);
			v.findViewById(R.id.dialog_show_card_btn_close).setOnClickListener(dismiss);
		} else {
			v = getLayoutInflater().inflate(R.layout.dialog_type_1, null);
			((IMobileTextView) v.findViewById(R.id.dialog_type_1_title)).setText(R.string.main_menu_title_001);
			IMobileTextView text = (IMobileTextView) v.findViewById(R.id.dialog_type_1_text);
			if (type.equalsIgnoreCase("sms")) {
				text.setText(R.string.dialog_show_sms);
			} else {
				text.setText(getString(R.string.dialog_show_code_1) + " \"" + redeemObj.get("privilege_detail") + "\"\n\r"
						+ getString(R.string.dialog_show_code_2) + " \"" + redeemObj.get("voucher_code") + "\"");
			}
			((IMobileTextView) v.findViewById(R.id.dialog_type_1_btn_text_ok)).setText(R.string.btn_ok);
			v.findViewById(R.id.dialog_type_1_btn_ok).setOnClickListener(dismiss);
		}
		// Each redeem creates a new dialog and overwrites the field.
		dialog = new AlertDialog.Builder(this).setView(v).create();
		dialog.show();
	}

	private final View.OnClickListener dismiss = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The field is read at click time, so this closes the most recently shown dialog.
			dialog.dismiss();
		}
	};
}
