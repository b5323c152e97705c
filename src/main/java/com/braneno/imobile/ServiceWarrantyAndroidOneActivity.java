/*
 * Fetches warranty text over HTTP and shows it as styled HTML in a text view, under a
 * custom-styled action bar. onCreate sets up the cache and the UtilHttpConnection with this
 * activity as listener. init styles the action bar and calls connectionWarrantyDetail, which sends
 * a GET request tagged "warranty_detail" and shows the title-bar spinner. The connection then
 * calls back onHttpSuccess or onHttpError, and both move their UI work onto the main thread. The
 * static activity field holds the current instance and is the context for JSON parsing and error
 * dialogs in those callbacks.
 */
package com.braneno.imobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.htmlhandler.MyTagHandler;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class ServiceWarrantyAndroidOneActivity extends Activity implements
		UtilHttpConnection.OnHttpListener {

	// Created when the activity is constructed on the main thread, so runnables posted to it in
	// onHttpError run on the UI thread.
	Handler handler = new Handler();

	// Connection
	private CacheObj cache;
	private int cache_timeout;
	private UtilHttpConnection connection;
	// Passed as the last argument to every Global.printLog call in this class.
	private final boolean LOGGER = true;
	private JSONParser json;
	// Replaced on every successful response; only read inside onHttpSuccess.
	private HashMap<String, Object> result;
	// Set in onCreate and cleared only by the back key; the up button and the other exit paths
	// leave it pointing at this instance.
	static ServiceWarrantyAndroidOneActivity activity;

	// UI Application
	IMobileTextView service_warranty_detail;

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is acted on; false is returned for every key, so none is reported as
		// consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			activity = null;
			finish();
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, getResources().getString(
				R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	@SuppressLint({ "NewApi", "NewApi", "InlinedApi" })
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create Progress Bar @ Action Bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_warranty_imobileone);
		// Assigned before init so the HTTP callbacks triggered from init already have a context
		// for dialogs and parsing.
		activity = this;

		// Connection
		cache = new CacheObj(this, getString(R.string.cache_name));
		// Passed to setCache together with the cache name; the connection decides how it is used.
		cache_timeout = 1;
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		if (cache != null)
			connection.setCache(cache, getString(R.string.cache_name),
					cache_timeout);

		// Runs last because it sends the request, which needs the connection and its listener
		// already configured.
		init();
	}

	private void init() {
		// Custom action bar title
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		TextView actionbar_title = ((TextView) findViewById(titleId));
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources()
						.getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.service_menu_008)); // Warranty
		getActionBar().setIcon(R.drawable.btn_home);

		// Must be assigned before the request is sent, because onHttpSuccess writes the result
		// into this view.
		service_warranty_detail = (IMobileTextView) findViewById(R.id.service_warranty_detail);

		// Load warranty detail
		connectionWarrantyDetail();

	}

	// The cache is cleared before each request, so every call goes to the network. The
	// "warranty_detail" key passed to setURL is the value onHttpSuccess compares against to route
	// the response.
	public void connectionWarrantyDetail() {
		// clear Connection
		connection.clearCache(false);

		// Method
		connection.setMethod(UtilHttpConnection.METHOD_GET);

		// language
		String language = (Locale.getDefault().getDisplayLanguage()
				.equalsIgnoreCase(getString(R.string.thai_language))) ? "th"
				: "en";

		// url
		StringBuffer url = new StringBuffer();
		url.append("http://app-host.example/api/one/warranty");
		url.append("?");
		// Language is "th" only when the device's display language name equals the thai_language
		// string, ignoring case; any other language gives "en", so the query ends in "ln=en".
		url.append("ln=" + language);

		// URL
		connection.setURL(url.toString(), "warranty_detail");

		// Request
		connection.send(true);

		// print Log
		Global.printLog("warranty",
				String.valueOf("url_warranty:" + url.toString()), LOGGER);

		// Show Progress
		onSetPRogressVisibility(true);

	}

	/*
	 * ===========================================================================
	 * ================ ACTION BAR EVENT <START>
	 * ============================
	 * =============================================
	 * ===========================
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// The about item is hidden, and selecting it would do nothing anyway, since its case only
		// returns true.
		menu.findItem(R.id.home_btn_about).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.home_btn_about:
			return true;
		// Logs a "view profile" event with a page parameter before opening the login screen.
		case R.id.home_btn_user:

			// Flurry
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", "imobile,detail");
			FlurryAgent.logEvent("view profile", params);

			Global.openLoginActivity(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * ===========================================================================
	 * ================ ACTION BAR EVENT <END> ==============================
	 * =======================================================
	 * ===========================
	 */

	// ========================================<Connection Event
	// START>===================================================//

	@Override
	public void onHttpError(final String msg) {
		// The message is matched against fixed texts. Only the no-internet text gets error_msg_01;
		// the not-responding branch and the fallback show the same error_msg_02.
		handler.post(new Runnable() {

			@Override
			public void run() {
				onSetPRogressVisibility(false);
				// String.valueOf turns a null message into "null", so the comparison cannot throw,
				// and a null message falls through to the last branch.
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!"))
					Global.openDialogCommonType_1(activity,
							getString(R.string.main_menu_title_001),
							getString(R.string.error_msg_01),
							getString(R.string.btn_ok));
				else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding."))
					Global.openDialogCommonType_1(activity,
							getString(R.string.main_menu_title_001),
							getString(R.string.error_msg_02),
							getString(R.string.btn_ok));
				else
					Global.openDialogCommonType_1(activity,
							getString(R.string.main_menu_title_001),
							getString(R.string.error_msg_02),
							getString(R.string.btn_ok));
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Global.printLog(connection_key + ":Data",
							String.valueOf(data), LOGGER);
					json = new JSONParser(activity, data);
					// Two checks must pass before anything is shown: the top-level "res-code" must
					// read "200", and then "code" must read "200". A missing key becomes "null"
					// through String.valueOf and counts as a failure.
					result = json.convertJson2HashMap();

					Log.e("result", " " + String.valueOf(result));

					// Check Result
					if (String.valueOf(result.get("res-code")).equalsIgnoreCase(
							"200")) {

						// warranty_detail
						if (connection_key.equalsIgnoreCase("warranty_detail")) {
							if (String
									.valueOf(result.get("code"))
									.equalsIgnoreCase("200")) {
								// The image getter is null, so img tags are not loaded;
								// MyTagHandler receives the tags that Html does not handle itself.
								service_warranty_detail.setText(
										Html.fromHtml(
												String.valueOf(result
														.get("warranty_detail")),
												null, new MyTagHandler()));
							} else {
								Global.printLog(
										"ServiceWarrantyActivity:warranty_detail",
										String.valueOf(result.get("message")),
										LOGGER);
								// An absent message and the literal text "null" are treated the
								// same and replaced with the generic error_msg_20.
								if (String.valueOf(result.get("message"))
										.equalsIgnoreCase("null"))
									Global.openDialogCommonType_1(
											activity,
											getString(R.string.main_menu_title_002),
											getString(R.string.error_msg_20),
											getString(R.string.btn_ok));
								else
									Global.openDialogCommonType_1(
											activity,
											getString(R.string.main_menu_title_002),
											String.valueOf(result
													.get("message")),
											getString(R.string.btn_ok));
							}

							// The spinner is hidden only inside the "warranty_detail" branch; a
							// successful response with any other key leaves it as it is.
							onSetPRogressVisibility(false);

						}

					} else {

						// A non-200 res-code shows res-description, or error_msg_20 when that is
						// missing.
						Global.printLog(
								"IClubDetailActivity:Res-Description",
								String.valueOf(result.get("res-description")),
								LOGGER);
						if (String.valueOf(result.get("res-description"))
								.equalsIgnoreCase("null"))
							Global.openDialogCommonType_1(activity,
									getString(R.string.main_menu_title_002),
									getString(R.string.error_msg_20),
									getString(R.string.btn_ok));
						else
							Global.openDialogCommonType_1(activity,
									getString(R.string.main_menu_title_002),
									String.valueOf(result
											.get("res-description")),
									getString(R.string.btn_ok));

						onSetPRogressVisibility(false);
					}

				} catch (JSONException e) {
					// Parse failures and any other exception, including one thrown while setting
					// the text, end the same way: error_msg_15 and a hidden spinner.
					e.printStackTrace();
					Global.openDialogCommonType_1(activity,
							getString(R.string.main_menu_title_002),
							getString(R.string.error_msg_15),
							getString(R.string.btn_ok));

					onSetPRogressVisibility(false);
				} catch (Exception e) {
					e.printStackTrace();
					Global.openDialogCommonType_1(activity,
							getString(R.string.main_menu_title_002),
							getString(R.string.error_msg_15),
							getString(R.string.btn_ok));

					onSetPRogressVisibility(false);
				}
			}
		});

	}

	// ========================================<Connection Event
	// END>===================================================//

	// ========================================<PRIVATE FUNCTION
	// START>===================================================//

	private void onSetPRogressVisibility(boolean enable) {
		// Only has an effect because onCreate requested FEATURE_INDETERMINATE_PROGRESS before
		// setting the content.
		setProgressBarIndeterminateVisibility(enable);
	}

	// ========================================<PRIVATE FUNCTION
	// END>===================================================//

}
