/*
 * Screen that looks up the repair status of a claim id typed by the user and shows either the
 * claim details or an error. onCreate starts analytics, builds a cache-backed UtilHttpConnection
 * that reports to this activity, then init binds the views and hides the result panels. The check
 * button sends a GET request. onHttpSuccess and onHttpError bring the reply back to the UI thread,
 * parse the nested JSON and either call render or show an error. A Flurry session is opened in
 * onStart and closed in onStop.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

import org.json.JSONException;

public class ServiceRepairActivity extends Activity implements View.OnClickListener, UtilHttpConnection.OnHttpListener {

	// Variables
	Handler handler = new Handler();
	private final boolean LOGGER = false;
	/**
	 * Holds the most recently parsed map; onHttpSuccess overwrites it twice, first with the outer
	 * envelope and then with the inner status object.
	 */
	private HashMap<String, Object> result = null;
	private CacheObj cache = null;
	private UtilHttpConnection connection;
	private int cache_timeout = 0;
	private JSONParser json;

	// Life Cycle

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly, and false is returned for every key, so no key is
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period of the screen is one analytics
		// session.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_service_repair);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", "claim");
		FlurryAgent.logEvent("service open", map);
		// Status
		setProgressBarIndeterminateVisibility(false);
		// Cache
		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1;
		// HTTP
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		if (cache != null) {
			connection.setCache(cache, getString(R.string.cache_name), cache_timeout);
		}
		// Runs after the connection is configured, because init wires the check button, which
		// sends through the connection.
		init();
	}

	// UI

	private LinearLayout service_repair_error_frame;
	private RelativeLayout service_repair_body_frame, service_repair_btn_contact;
	private ImageView service_repair_bar, service_repair_btn_check;
	private IMobileTextView service_repair_text_code;
	private IMobileTextView service_repair_text_phone;
	private IMobileTextView service_repair_text_status;
	private IMobileTextView service_repair_text_date;
	private IMobileTextView service_repair_text_brance;
	private IMobileTextView service_repair_error_text;
	private EditText service_repair_edit_txt;

	/**
	 * Styles the platform action bar title, found through its "action_bar_title" id in the android
	 * package. Bar, body and error frames start hidden until a response arrives. Only the check
	 * button gets this activity as its click listener here.
	 */
	private void init() {
		// Actionbar
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17.0F);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.service_menu_001));
		getActionBar().setIcon(R.drawable.btn_home);
		// Views
		service_repair_edit_txt = (EditText) findViewById(R.id.service_repair_edit_txt);
		service_repair_bar = (ImageView) findViewById(R.id.service_repair_bar);
		service_repair_btn_check = (ImageView) findViewById(R.id.service_repair_btn_check);
		service_repair_btn_contact = (RelativeLayout) findViewById(R.id.service_repair_btn_contact);
		service_repair_body_frame = (RelativeLayout) findViewById(R.id.service_repair_body_frame);
		service_repair_error_frame = (LinearLayout) findViewById(R.id.service_repair_error_frame);
		service_repair_bar.setVisibility(View.GONE);
		service_repair_body_frame.setVisibility(View.GONE);
		service_repair_error_frame.setVisibility(View.GONE);
		service_repair_text_code = (IMobileTextView) findViewById(R.id.service_repair_text_code);
		service_repair_text_phone = (IMobileTextView) findViewById(R.id.service_repair_text_phone);
		service_repair_text_status = (IMobileTextView) findViewById(R.id.service_repair_text_status);
		service_repair_text_date = (IMobileTextView) findViewById(R.id.service_repair_text_date);
		service_repair_text_brance = (IMobileTextView) findViewById(R.id.service_repair_text_brance);
		service_repair_error_text = (IMobileTextView) findViewById(R.id.service_repair_error_text);
		service_repair_btn_check.setOnClickListener(this);
	}

	/**
	 * Reused in turn for each of the four labelled detail lines built in render.
	 */
	private Spannable wordtoSpan;

	/**
	 * Builds each detail line as label, a space, then the value, and greys everything from the
	 * label's length to the end. For example, label "Status:" (7 chars) with value "Done" gives
	 * "Status: Done" (12 chars); the span covers 7..12, so only " Done" is grey. A missing key
	 * shows as the text "null".
	 */
	public void render(final HashMap<String, Object> data) {
		onSetPRogressVisibility(false);
		service_repair_bar.setVisibility(View.VISIBLE);
		service_repair_body_frame.setVisibility(View.VISIBLE);
		service_repair_error_frame.setVisibility(View.GONE);
		service_repair_text_code.setText(String.valueOf(data.get("sod_code")));
		wordtoSpan =  new SpannableString(getString(R.string.service_repair_03)+" "+data.get("series"));
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text later inserted at
		// either edge of the span.
		wordtoSpan.setSpan(new ForegroundColorSpan(0xff858585), getString(R.string.service_repair_03).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_repair_text_phone.setText(wordtoSpan);
		wordtoSpan =  new SpannableString(getString(R.string.service_repair_04)+" "+data.get("status"));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xff858585), getString(R.string.service_repair_04).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_repair_text_status.setText(wordtoSpan);
		wordtoSpan =  new SpannableString(getString(R.string.service_repair_05)+" "+Global.convertDateTime(String.valueOf(data.get("sodapdate"))));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xff858585), getString(R.string.service_repair_05).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_repair_text_date.setText(wordtoSpan);
		wordtoSpan =  new SpannableString(getString(R.string.service_repair_06)+" "+data.get("branch_name"));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xff858585), getString(R.string.service_repair_06).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_repair_text_brance.setText(wordtoSpan);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("model", String.valueOf(data.get("series")));
		map.put("status", String.valueOf(data.get("status")));
		FlurryAgent.logEvent("claim info", map);
		// A new listener is set on every render, capturing this call's data, so the contact button
		// always opens the branch from the latest result.
		service_repair_btn_contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.openServiceShopDetailActivity(ServiceRepairActivity.this, String.valueOf(data.get("branch_code")), String.valueOf(data.get("branch_name")), getString(R.string.service_repair_08));
			}
		});
	}

	// HTTP Response
	public void onHttpError(final String msg) {
		// The handler was created with the activity on the main thread, so posting here runs the
		// UI work there. Only these two exact messages (case-insensitive) open a dialog; any other
		// message just stops the spinner.
		handler.post(new Runnable() {
			public void run() {
				onSetPRogressVisibility(false);
				if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
					Global.openDialogCommonType_1(ServiceRepairActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_01), getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
					Global.openDialogCommonType_1(ServiceRepairActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_02), getString(R.string.btn_ok));
				}
			}
		});
	}

	/**
	 * Parses twice. The outer envelope must have res-code "200"; its STATUSResult value is then
	 * parsed again as JSON, and inner code "200" renders the details. A non-200 inner code shows
	 * its description in the error frame. A non-200 outer code shows res-description in a dialog.
	 * Exceptions show the error dialog.
	 */
	public void onHttpSuccess(final String data, final String connection_key) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					try {
						json = new JSONParser(ServiceRepairActivity.this, data);
						result = json.convertJson2HashMap();
						Log.d("test", "result 1:" + String.valueOf(result));
						// String.valueOf turns a missing key into "null", so a reply without
						// res-code falls to the dialog branch instead of throwing.
						if (String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
							String statusJson = String.valueOf(result.get("STATUSResult"));
							json = new JSONParser(ServiceRepairActivity.this, statusJson);
							result = json.convertJson2HashMap();
							Log.d("test", "result 2:" + String.valueOf(result));
							if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
								render(result);
							} else {
								Log.d("test", "repaire:" + String.valueOf(result.get("description")));
								// Error frame replaces the body so details from an earlier lookup
								// are not left on screen beside the error.
								service_repair_error_frame.setVisibility(View.VISIBLE);
								service_repair_body_frame.setVisibility(View.GONE);
								service_repair_error_text.setText(String.valueOf(result.get("description")));
							}
						} else {
							Global.openDialogCommonType_1(ServiceRepairActivity.this, getString(R.string.main_menu_title_002), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
						}
					} catch (JSONException e) {
						Global.openDialogCommonType_1(ServiceRepairActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
					}
				} catch (Exception e) {
					Global.openDialogCommonType_1(ServiceRepairActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
				}
				// Placed after both catch blocks, so the spinner stops even when parsing fails.
				onSetPRogressVisibility(false);
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_repair_btn_check:
			// A blank or whitespace-only id sends nothing and shows a dialog instead.
			if (!String.valueOf(service_repair_edit_txt.getText()).trim().equalsIgnoreCase("")) {
				connection.clearCache(false);
				connection.setMethod(UtilHttpConnection.METHOD_GET);
				// Uri.encode percent-encodes the trimmed id, so spaces or slashes stay within the
				// single last path segment; "service_repair" is passed as the request key.
				connection.setURL("http://www.service-portal.example/RestServiceImpL.svc/statusid/" + Uri.encode(String.valueOf(service_repair_edit_txt.getText()).trim()), "service_repair");
				connection.send(false);
				service_repair_error_frame.setVisibility(View.GONE);
				// The spinner started here is stopped by whichever callback, success or error,
				// handles the reply.
				onSetPRogressVisibility(true);
			} else {
				Global.openDialogCommonType_1(this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_03), getString(R.string.btn_ok));
			}
			// The keyboard is hidden whether or not a request was sent.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(service_repair_edit_txt.getWindowToken(), 0);
			break;
		case R.id.service_repair_error_text:
			Global.startCall(this, getString(R.string.call_center));
			break;
		}
	}

	private void onSetPRogressVisibility(boolean enable) {
		setProgressBarIndeterminateVisibility(enable);
	}

	

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// The about item is hidden on this screen; selecting it in onOptionsItemSelected does
		// nothing but return true.
		menu.findItem(R.id.home_btn_about).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home/up button closes the screen the same way Back does.
		case android.R.id.home:
			finish();
			break;
		case R.id.home_btn_about:
			return true;
		case R.id.home_btn_user:
			// Records which page the profile was opened from before starting the login screen.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", "service.claim");
			FlurryAgent.logEvent("view profile", map);
			Global.openLoginActivity(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
