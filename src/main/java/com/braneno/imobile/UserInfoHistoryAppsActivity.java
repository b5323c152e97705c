/*
 * Shows the user's app history as two tabs, installed apps and all apps, switched by two image
 * buttons above two stacked lists. onCreate styles the action bar, opens the shared cache and
 * reads the remembered login, then init wires the views and starts the install list's adapter at
 * once. The all-apps adapter is built only on the first tap of its tab. Both adapters call back
 * through listener methods that turn the window's indeterminate progress spinner off and pass row
 * taps to the app detail screen. onResume retries any list whose error frame is currently showing.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.ListAdapterHistoryAllApps;
import com.braneno.imobile.adapter.ListAdapterHistoryAllApps.OnHistoryAllAppsListener;
import com.braneno.imobile.adapter.ListAdapterHistoryInstallApps;
import com.braneno.imobile.adapter.ListAdapterHistoryInstallApps.OnHistoryInstallAppsListener;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class UserInfoHistoryAppsActivity extends Activity implements OnClickListener, OnHistoryAllAppsListener, OnHistoryInstallAppsListener{
	
	private CacheObj cache;
	/**
	 * Set to 1 in onCreate and passed unchanged to both adapters' constructors together with the
	 * cache.
	 */
	private int cache_timeout;
	private HashMap<String, String> rememberLoginObj = null;
	private AlertDialog dialog = null;
	private Builder builder = null;
	
	/* User Install History */
	private ImageView userinfo_historyapp_btn_install, userinfo_historyapp_btn_all;
	private ListView userinfo_historyapp_install_listview;
	private ListAdapterHistoryInstallApps adapter_install;
	
	/* User All History */
	private ListView userinfo_historyapp_all_listview;
	private ListAdapterHistoryAllApps adapter_all;
	/* Error in list feed*/
	public LinearLayout user_error_frame, user_error_frame_all;
	public IMobileTextView user_error_msg, user_error_msg_all;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			
			finish();
		}
		
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature must be requested before setContentView, because Android rejects
		// window features once content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_userinfo_history_app);
		
		setProgressBarIndeterminateVisibility(false);
		FlurryAgent.logEvent("user view app history");
		
		// Finds the platform's own action bar title view by looking up the resource name
		// "action_bar_title" in the android package, so its colour, font, size and padding can be
		// restyled.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(0xFFFFFFFF);
		
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
			
		/* Show home button */
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.userinfo_text_05));
		getActionBar().setIcon(R.drawable.btn_home);
			
		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1;
		
		// Loaded here but not read anywhere else in this class.
		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		
		// Runs after the cache and timeout are set, because init passes both to the install
		// adapter.
		init();
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* Resume install apps feed */
		if(user_error_frame.getVisibility() == LinearLayout.VISIBLE){
			
			if(adapter_install != null){
				
				adapter_install.fetching(true);
			}
		}
		
		/* Resume all apps feed */
		if(user_error_frame_all.getVisibility() == LinearLayout.VISIBLE){
			
			if(adapter_all != null){
				
				// The all-apps list is retried with refresh() rather than fetching, and only if
				// its adapter has already been built by a tap on its tab.
				adapter_all.refresh();
			}
		}
		
	}
	
	private void init(){
		
		userinfo_historyapp_btn_install = (ImageView) findViewById(R.id.userinfo_historyapp_btn_install);
		userinfo_historyapp_btn_all = (ImageView) findViewById(R.id.userinfo_historyapp_btn_all);
		userinfo_historyapp_install_listview = (ListView) findViewById(R.id.userinfo_historyapp_install_listview);
		userinfo_historyapp_all_listview = (ListView) findViewById(R.id.userinfo_historyapp_all_listview);
		// Hiding the all-apps list makes the install tab the default view.
		userinfo_historyapp_all_listview.setVisibility(ListView.GONE);
		
		/* User Install Error Frame */
		user_error_frame = (LinearLayout) findViewById(R.id.user_error_frame);
		// Both error frames start GONE; onClick never changes a GONE frame, so a frame appears
		// only after its adapter shows it.
		user_error_frame.setVisibility(LinearLayout.GONE);
		user_error_msg = (IMobileTextView) findViewById(R.id.user_error_msg);
		
		/* User All Error Frame */
		user_error_frame_all = (LinearLayout) findViewById(R.id.user_error_frame_all);
		user_error_frame_all.setVisibility(LinearLayout.GONE);
		user_error_msg_all = (IMobileTextView) findViewById(R.id.user_error_msg_all);
		
		userinfo_historyapp_btn_install.setOnClickListener(this);
		userinfo_historyapp_btn_all.setOnClickListener(this);
		
		// Always null on a fresh activity, so the install feed starts loading as soon as the
		// screen opens.
		if(adapter_install == null){
			
			adapter_install = new ListAdapterHistoryInstallApps(this, userinfo_historyapp_install_listview,cache, cache_timeout, user_error_frame, user_error_msg);
			adapter_install.setListener(this);
			adapter_install.fetching(false);
			
			// The spinner stays on until the adapter calls onInstallAppFeedCloseLoadingFrame.
			onSetPRogressVisibility(true);
		}
		
	}
	
	@Override
	public void onClick(final View v) {
		// Swaps the button images and list visibility, then moves the error frames: the leaving
		// tab's frame goes from VISIBLE to INVISIBLE and the arriving tab's frame goes from
		// INVISIBLE back to VISIBLE. For example, if the install load failed and the user taps
		// "all" and then "install", that error frame is hidden and then shown again.
		switch (v.getId()) {
			case R.id.userinfo_historyapp_btn_install:
				
				userinfo_historyapp_btn_install.setImageResource(R.drawable.btn_install_select);
				userinfo_historyapp_btn_all.setImageResource(R.drawable.btn_freeapp_all);
				
				userinfo_historyapp_install_listview.setVisibility(ListView.VISIBLE);
				userinfo_historyapp_all_listview.setVisibility(ListView.GONE);
				
				if(user_error_frame.getVisibility() == LinearLayout.INVISIBLE){
					
					user_error_frame.setVisibility(LinearLayout.VISIBLE);
				}
				
				if(user_error_frame_all.getVisibility() == LinearLayout.VISIBLE){
					
					user_error_frame_all.setVisibility(LinearLayout.INVISIBLE);
				}
				
			break;
			case R.id.userinfo_historyapp_btn_all:
				userinfo_historyapp_btn_install.setImageResource(R.drawable.btn_freeapp_install);
				userinfo_historyapp_btn_all.setImageResource(R.drawable.btn_all_select);
				
				userinfo_historyapp_install_listview.setVisibility(ListView.GONE);
				userinfo_historyapp_all_listview.setVisibility(ListView.VISIBLE);
				
				if(user_error_frame.getVisibility() == LinearLayout.VISIBLE){
					
					user_error_frame.setVisibility(LinearLayout.INVISIBLE);
				}
				
				if(user_error_frame_all.getVisibility() == LinearLayout.INVISIBLE){
					
					user_error_frame_all.setVisibility(LinearLayout.VISIBLE);
				}
				
				// The all-apps adapter is created on the first tap only; later taps just switch
				// visibility and keep the list already loaded.
				if(adapter_all == null){
					
					adapter_all = new ListAdapterHistoryAllApps(this, userinfo_historyapp_all_listview,cache, cache_timeout, user_error_frame_all, user_error_msg_all);
					adapter_all.setListener(this);
					adapter_all.fetching(false);
					onSetPRogressVisibility(true);
					
				}
				
			break;
		}
	}

	@Override
	public void onAllAppFeedCloseLoadingFrame() {
		
		onSetPRogressVisibility(false);
	}

	@Override
	public void onAllAppFeedClick(HashMap<String, Object> obj) {
		
		// A tap in the all-apps list logs the history event with cat "all"; the install side logs
		// the same event name when its loading finishes, not when a row is tapped.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cat", "all");
		FlurryAgent.logEvent("user install app history", map);
		
		Global.openFreeAppDetailActivity(this, obj);
	}
	
	private void onSetPRogressVisibility(boolean enable){
		setProgressBarIndeterminateVisibility(enable);
	}

	@Override
	public void onInstallAppFeedCloseLoadingFrame() {
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cat", "install");
		FlurryAgent.logEvent("user install app history", map);
		
		onSetPRogressVisibility(false);
	}

	@Override
	public void onInstallAppFeedClick(HashMap<String, Object> obj) {
		
		Global.openFreeAppDetailActivity(this, obj);
	}

	/**
	 * Only the install adapter reports the start of a load; the all-apps spinner is turned on here
	 * in onClick instead.
	 */
	@Override
	public void onInstallAppFeedOpenLoadingFrame() {
		
		onSetPRogressVisibility(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		boolean returnValue = false;
		
		switch(item.getItemId()){
			case android.R.id.home:
				
				finish();
				
			returnValue = true;
			break;
			default:
				
				returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}
	
}
