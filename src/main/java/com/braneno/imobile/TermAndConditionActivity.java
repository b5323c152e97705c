/*
 * Shows the terms page in a WebView and, when the user taps accept, opens the next screen named by
 * the "nextpage" intent extra. onCreate reads that extra and, for any value other than
 * "new_register", deserializes the "data" extra into dataObj so it can be forwarded. init styles
 * the action bar, configures the WebView and its two clients, and starts loading the page. A
 * horizontal progress bar tracks the load. If nextpage matches none of the three known values,
 * tapping accept does nothing and the screen stays open.
 */
package com.braneno.imobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmerix.core.io.SerializerObject;
import com.braneno.imobile.util.Global;

import java.util.HashMap;

public class TermAndConditionActivity extends Activity implements
		View.OnClickListener {

	// UI
	private RelativeLayout term_btn_accept;
	private WebView term_webview;
	private ProgressBar term_progress_horizontal;

	// variable
	private Bundle extras;
	/**
	 * Compared ignoring case in both onCreate and onClick.
	 */
	private String nextpage = "";
	/**
	 * Stays null for "new_register"; otherwise holds the deserialized map that is handed to the
	 * iClub screens.
	 */
	public HashMap<String, Object> dataObj = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back finishes the screen without any routing; false is still returned for every key.
			finish();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request progress bar @ action bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_term_and_condition);

		// The title-bar spinner is hidden because this screen reports loading through its own
		// horizontal progress bar.
		setProgressBarIndeterminateVisibility(false);

		// Intent Extras
		extras = getIntent().getExtras();
		// The intent must carry extras with a "nextpage" string; the code reads both without a
		// null check.
		nextpage = extras.getString("nextpage");

		// For every other value, "data" must hold a byte array that deserializes to a HashMap,
		// since the cast is unchecked.
		if (!nextpage.equalsIgnoreCase("new_register"))
			dataObj = (HashMap<String, Object>) SerializerObject
					.deserializeObject((byte[]) extras.get("data"));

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
			actionbar_title.setTextSize(18);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources()
						.getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.main_menu_title_007));
		getActionBar().setIcon(R.drawable.btn_home);

		term_webview = (WebView) findViewById(R.id.term_webview);
		term_btn_accept = (RelativeLayout) findViewById(R.id.term_btn_accept);
		term_progress_horizontal = (ProgressBar) findViewById(R.id.term_progress_horizontal);

		// Webview
		term_webview.clearCache(true);
		term_webview.getSettings().setJavaScriptEnabled(true);
		term_webview.getSettings().setDefaultTextEncodingName("UTF-8");
		term_webview.getSettings().setLoadWithOverviewMode(true);
		term_webview.setVerticalScrollBarEnabled(true);
		term_webview.setVerticalScrollbarOverlay(true);
		term_webview.setScrollContainer(true);
		term_webview.setBackgroundColor(Color.TRANSPARENT);
		term_webview.setWebViewClient(getWebViewClient());
		term_webview.setWebChromeClient(getWebChromeClient());

		// Reset and shown before the load starts; it is hidden again by onProgressChanged at 100
		// or by onPageFinished.
		term_progress_horizontal.setProgress(0);
		term_progress_horizontal.setVisibility(View.VISIBLE);

		term_webview.loadUrl("http://app-host.example/api/rule_page");

		term_btn_accept.setOnClickListener(this);
	}

	private WebViewClient getWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				term_progress_horizontal.setProgress(0);
				term_progress_horizontal.setVisibility(View.VISIBLE);
				term_webview.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (view.getId() == term_webview.getId()) {
					term_progress_horizontal.setVisibility(View.GONE);
					// Switches from the transparent background set in init to white once the page
					// has finished loading.
					term_webview.setBackgroundColor(Color.WHITE);
				}
			}
		};
	}

	private WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				term_progress_horizontal.setProgress(progress);
				// At 100 the load is complete, so the bar is hidden even if onPageFinished has not
				// yet been called.
				if (progress == 100) {
					term_progress_horizontal.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Each JavaScript alert is cancelled, and returning true means the WebView shows
				// no dialog for it.
				result.cancel();
				return true;
			}
		};
	}

	/*
	 * ===========================================================================
	 * ================ BUTTON EVENT <START> ================================
	 * =======================================================
	 * ===========================
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.term_btn_accept:
			// Each matching route opens its screen and finishes this one, so back does not return
			// to the terms page; the two iClub routes pass dataObj along.
			if (nextpage.equalsIgnoreCase("new_register")) {
				Global.openRegisterActivity(this);
				finish();
			} else if (nextpage.equalsIgnoreCase("iclub_register_oldmember")) {
				Global.openUserInfoMappingIClubActivity(this, dataObj);
				finish();
			} else if (nextpage.equalsIgnoreCase("iclub_register_newmember")) {
				Global.openUserInfoRegisterIClubActivity(this, dataObj);
				finish();
			}
			break;

		default:
			break;
		}
	}

	/*
	 * ===========================================================================
	 * ================ BUTTON EVENT <END> ==================================
	 * =======================================================
	 * ===========================
	 */

	/*
	 * ===========================================================================
	 * ================ ACTION BAR EVENT <START>
	 * ============================
	 * =============================================
	 * ===========================
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button leaves exactly as the back key does, without opening any next screen.
			finish();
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

}
