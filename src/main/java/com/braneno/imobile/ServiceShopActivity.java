/*
 * Shows a list of shops that can be filtered by two drop-downs, group and area, plus the device
 * position. onCreate builds two HTTP connections that share one cache, and the first onResume
 * calls init, which sends both requests. Each successful reply is parsed and fills one spinner.
 * When both lists exist, the search button is wired up and the list adapter is created and loads
 * its first page. After that, the search button, pull-to-refresh and scrolling to the end of the
 * list all go through the adapter. Location coordinates arrive by broadcast while the screen is in
 * the foreground.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.ListAdapterShop;
import com.braneno.imobile.adapter.SpinnerAdapter;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.service.LocationService;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ServiceShopActivity extends Activity implements View.OnClickListener,
		UtilHttpConnection.OnHttpListener, PullToRefreshAttacher.OnRefreshListener,
		ListAdapterShop.OnShopFeedListener, AbsListView.OnScrollListener {

	/**
	 * One cache object is shared by both spinner connections and by the list adapter, all of them
	 * under the same cache name string.
	 */
	private CacheObj cache = null;
	/**
	 * This same value goes to both connections and to the adapter as their cache timeout; onCreate
	 * sets it again to 1.
	 */
	private int cache_timeout = 1;

	private UtilHttpConnection connection_group;
	private UtilHttpConnection connection_area;
	private Spinner service_shop_spinner_shop, service_shop_spinner_area;
	private SpinnerAdapter adapter_group_spinner, adapter_area_spinner;
	/**
	 * Both lists stay null until their reply is parsed, so "both non-null" means both spinners are
	 * built; renderSprinner and onClick check for exactly that. Element 0 of each list is a local
	 * prompt entry with id "0".
	 */
	private List<HashMap<String, Object>> area_arr = null,
			group_arr = null;
	private String[] area_arr_str, group_arr_str;
	private ListView service_shop_listview;
	private ListAdapterShop adapter = null;
	private PullToRefreshLayout service_shop_pullrefresh;
	private LinearLayout service_shop_error_frame;
	public IMobileTextView service_shop_error_msg;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private JSONParser json;
	private HashMap<String, Object> result;
	/**
	 * These start empty and are only updated by the location broadcast; onClick hands them to the
	 * adapter on each search.
	 */
	private String latitude = "", longitude = "";
	private Intent intent_service;
	/**
	 * These are spinner positions, and position 0 is the prompt, so each index is also the
	 * element's position in area_arr or group_arr.
	 */
	private int spinner_area_current_index = 0, spinner_group_current_index = 0;
	private ImageView service_shop_btn_search;

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it covers the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	Handler handler = new Handler();
	private final boolean LOGGER = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly; false is returned for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An indeterminate progress feature has to be requested before setContentView, or later
		// calls that show the spinner have nothing to show.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_service_shop);

		HashMap<String, String> map = new HashMap<String, String>();
	    map.put("service", "shop");
	    FlurryAgent.logEvent("service open", map);
	    
		// The indicator is hidden now; init switches it on when it sends the requests.
		setProgressBarIndeterminateVisibility(false);

		intent_service = new Intent(this, LocationService.class);
		
		// ----------- Connect either from local cache or web-service.
		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1;

		// On a new instance the adapter is still null, so both connections are always created
		// here, before onResume's call to init uses them.
		if (adapter == null) {
			connection_area = new UtilHttpConnection(this);
			connection_area.setOnHttpListener(this);

			if (cache != null) {
				connection_area.setCache(cache, getString(R.string.cache_name),
						cache_timeout);
			}

			connection_group = new UtilHttpConnection(this);
			connection_group.setOnHttpListener(this);

			if (cache != null) {
				connection_group.setCache(cache,
						getString(R.string.cache_name), cache_timeout);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The location service is started on every resume. The receiver is registered here and
		// unregistered in onPause, so location updates only arrive while the screen is in the
		// foreground.
		startService(intent_service);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.braneno.imobile.service.location_tracker"));
		// mPullToRefreshAttacher is only assigned inside init, so the spinner requests are sent on
		// the first resume only and not again when the user returns.
		if (mPullToRefreshAttacher == null) {
			init();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(broadcastReceiver);
	}

	private void init() {

		// The system action bar title view is found by resource name; it may not exist on some
		// builds, so a null result just skips the styling.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.service_menu_002_navbar));
		getActionBar().setIcon((R.drawable.btn_home));

		service_shop_error_frame = (LinearLayout) findViewById(R.id.service_shop_error_frame);
		service_shop_error_msg = (IMobileTextView) findViewById(R.id.service_shop_error_msg);
		service_shop_error_frame.setVisibility(View.GONE);

		// ---------- Pull down to update --------------------
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		// -----------------------------------

		connection_group.clearCache(false);
		connection_group.setMethod(UtilHttpConnection.METHOD_GET);
		connection_group.setURL(
				"http://api.service-host.example/service/group",
				"service_group");
		// The key passed to setURL comes back with the reply in onHttpSuccess and decides which
		// spinner is built; the two requests are independent, so either may answer first.
		connection_group.send(false);

		connection_area.clearCache(false);
		connection_area.setMethod(UtilHttpConnection.METHOD_GET);
		connection_area
				.setURL("http://api.service-host.example/service/area",
						"service_area");
		connection_area.send(false);

		// Progress stays on until a reply or an error hides it.
		onSetPRogressVisibility(true);

	}

	/**
	 * This is called only once both spinner lists exist. It builds the adapter with empty area,
	 * group, type and location values; these are the same empty strings onClick sends when a
	 * spinner is left on its prompt.
	 */
	private void renderListView() {
		Log.e("renderListView", "renderListView");

		// ----------- fetching data from cache n web-service.
		service_shop_listview = (ListView) findViewById(R.id.service_shop_listview);
		service_shop_pullrefresh = (PullToRefreshLayout) findViewById(R.id.service_shop_pullrefresh);
		// Pull gestures on this layout call back into onRefreshStarted.
		service_shop_pullrefresh.setPullToRefreshAttacher(
				mPullToRefreshAttacher, this);

		// The adapter also gets the error frame and message view, so it can show its own errors in
		// the same place.
		adapter = new ListAdapterShop(this, service_shop_listview, cache,
				cache_timeout, service_shop_error_frame, service_shop_error_msg);
		adapter.setListener(this);
		adapter.setActionPull2Refresh(mPullToRefreshAttacher);
		adapter.setArea("");
		adapter.setGroup("");
		adapter.setType("");
		adapter.setLocation("","");
		adapter.fetchingData(false);
		// --------------------------------------------
		
	}

	/**
	 * Builds the spinner that matches the connection key. A key that matches neither branch builds
	 * nothing but still reaches the final both-lists check.
	 */
	private void renderSprinner(List<HashMap<String, Object>> data, String connection_key) {

		// ======= group-data ========
		if(connection_key.equalsIgnoreCase("service_group")) {
			
			// The prompt entry is put first so that spinner position and list index line up. For
			// example, 3 groups from the server give 4 entries, and position 2 selects the
			// server's second group.
			group_arr = new ArrayList<HashMap<String, Object>>();
			
			HashMap<String, Object> fake = new HashMap<String, Object>();
			fake.put("id", "0");
			fake.put("name", getString(R.string.service_shop_01_spinner_promt));
			group_arr.add(fake);
					
			for(int i = 0; i < data.size(); i++) {
				group_arr.add(data.get(i));
			}
	
			// String.valueOf turns a missing name into the text "null" rather than failing.
			group_arr_str = new String[group_arr.size()];
			for(int i = 0; i < group_arr.size(); i++) {
				HashMap<String, Object> item = group_arr.get(i);
				group_arr_str[i] = String.valueOf(item.get("name"));
			}
	
			service_shop_spinner_shop = (Spinner) findViewById(R.id.service_shop_spinner_shop);
			adapter_group_spinner = new SpinnerAdapter(this,
					R.layout.row_spinner, group_arr_str);
	
			adapter_group_spinner
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			service_shop_spinner_shop.setAdapter(adapter_group_spinner);
	
			service_shop_spinner_shop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					
					// Only the position is stored; the filter is not applied until the search
					// button is clicked.
					spinner_group_current_index = pos;
					
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		// ======= END group-data ========

		// ======= area-data =============
		else if(connection_key.equalsIgnoreCase("service_area")) {
			area_arr = new ArrayList<HashMap<String, Object>>();
			
			HashMap<String, Object> fake = new HashMap<String, Object>();
			fake.put("id", "0");
			// The prompt uses its own string, different from the group spinner's prompt.
			fake.put("name", getString(R.string.service_shop_02_spinner_promt));
			area_arr.add(fake);
			
			for(int i = 0; i < data.size(); i++) {
				area_arr.add(data.get(i));
			}
			
			area_arr_str = new String[area_arr.size()];
			for(int i = 0; i < area_arr.size(); i++) {
				HashMap<String, Object> item = area_arr.get(i);
				area_arr_str[i] = String.valueOf(item.get("name"));
			}

			service_shop_spinner_area = (Spinner) findViewById(R.id.service_shop_spinner_area);
			adapter_area_spinner = new SpinnerAdapter(this,
					R.layout.row_spinner, area_arr_str);
	
			adapter_area_spinner
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			service_shop_spinner_area.setAdapter(adapter_area_spinner);
	
			service_shop_spinner_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					spinner_area_current_index = pos;
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		// ================================

		if(area_arr != null && group_arr != null) {
			
			onSetPRogressVisibility(false);

			service_shop_btn_search = (ImageView) findViewById(R.id.service_shop_btn_search);
			service_shop_btn_search.setOnClickListener(this);
			
			//------- list-view -----
			renderListView();
		}

	}

	@Override
	public void onHttpError(final String msg) {

		// The Handler was created with the activity on the main thread, so the dialog is shown on
		// the UI thread. Only the two exact messages checked here open a dialog; any other message
		// just hides progress.
		handler.post(new Runnable() {
			public void run() {

				onSetPRogressVisibility(false);

				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openDialogCommonType_1(ServiceShopActivity.this,
							getString(R.string.main_menu_title_002),
							getString(R.string.error_msg_01),
							getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openDialogCommonType_1(ServiceShopActivity.this,
							getString(R.string.main_menu_title_002),
							getString(R.string.error_msg_02),
							getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data,final String connection_key) {
		// The reply is handled on the UI thread because it builds spinners and dialogs.
		ServiceShopActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				try {

					try {
						
						json = new JSONParser(ServiceShopActivity.this, data);
						result = json.convertJson2HashMap();

						// Two checks must both pass: the outer res-code and then the header code,
						// each compared to the text "200". String.valueOf makes a missing value
						// read "null", so it fails the check instead of throwing.
						if (String.valueOf(result.get("res-code")).equalsIgnoreCase(
										"200")) {

							HashMap<String, Object> header = (HashMap<String, Object>) result
									.get("header");

							if (String.valueOf(header.get("code"))
									.equalsIgnoreCase("200")) {

								// This cast expects "data" to be a list of maps; any other shape
								// throws, and the general catch below handles it.
								List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) result
										.get("data");

								 renderSprinner(dataList,connection_key);
								 
							} else {
								Global.openDialogCommonType_1(
										ServiceShopActivity.this, getString(R.string.main_menu_title_002),
										String.valueOf(header.get("message")),
										getString(R.string.btn_ok));
							
								// The error frame is made visible only when the header code fails,
								// not when the outer res-code fails.
								service_shop_error_frame.setVisibility(View.VISIBLE);
							}

						} else {
							Global.openDialogCommonType_1(ServiceShopActivity.this,
									getString(R.string.main_menu_title_002),
									String.valueOf(result.get("res-description")),
									getString(R.string.btn_ok));
						}

					} catch (JSONException e) {
						Global.openDialogCommonType_1(ServiceShopActivity.this,
								getString(R.string.main_menu_title_002),
								getString(R.string.error_msg_15),
								getString(R.string.btn_ok));
					}

				} catch (Exception e) {
					Global.openDialogCommonType_1(ServiceShopActivity.this,
							getString(R.string.main_menu_title_002),
							getString(R.string.error_msg_15),
							getString(R.string.btn_ok));
				}

				// This runs after every reply, success or failure, so it also runs after the first
				// of the two spinner replies.
				onSetPRogressVisibility(false);
			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.service_shop_btn_search:
			onSetPRogressVisibility(true);
			service_shop_error_frame.setVisibility(View.GONE);

			HashMap<String, String> map = new HashMap<String, String>();
			
			// The search only runs once both spinners and the adapter exist.
			if (area_arr != null && group_arr != null && adapter != null) {

				// Index 0 is the prompt entry, so an empty area means no area filter.
				if (spinner_area_current_index == 0) {
					adapter.setArea("");
				} else {
					HashMap<String, Object> areaObj = area_arr
							.get(spinner_area_current_index);
					adapter.setArea(String.valueOf(areaObj.get("id")));
					 
					map.put("area", String.valueOf(areaObj.get("id")));
					map.put("title", String.valueOf(areaObj.get("name")));
					
					Log.d("test", "title " + areaObj.get("name"));
				}

				if (spinner_group_current_index == 0) {
					adapter.setGroup("");
				} else {
					HashMap<String, Object> groupObj = group_arr
							.get(spinner_group_current_index);
					
					adapter.setGroup(String.valueOf(groupObj.get("id")));
					
					map.put("group", String.valueOf(groupObj.get("id")));
					// If both an area and a group are chosen, the group name overwrites the area
					// name under "title" in the logged event.
					map.put("title", String.valueOf(groupObj.get("name")));
					
					Log.d("test", "title " + groupObj.get("name"));
				}
				
				FlurryAgent.logEvent("shop search", map);
				Log.d("test", "title " + map);
				// The coordinates are "" if no broadcast has come yet. They are the text "null" if
				// a broadcast came without those extras, because String.valueOf was applied to a
				// null String.
				adapter.setLocation(latitude, longitude);
				adapter.fetchingData(false);
			}

			break;
		default:
			break;
		}
	}

	private void onSetPRogressVisibility(boolean enable) {
		setProgressBarIndeterminateVisibility(enable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// The about item is hidden on this screen; selecting it is handled as a no-op below.
		menu.findItem(R.id.home_btn_about).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The up button in the action bar finishes the screen, the same as back.
		case android.R.id.home:
			finish();
			break;
		case R.id.home_btn_user:
			HashMap<String, String> map = new HashMap<String, String>();
	        map.put("page", "service.shop");
	        FlurryAgent.logEvent("view profile", map);
			
			Global.openLoginActivity(this);
			break;
		case R.id.home_btn_about:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull before the adapter exists is ignored, and the progress indicator is not shown.
		if (adapter != null) {
			adapter.fetchingData(true);
			onSetPRogressVisibility(true);
		}
	}

	@Override
	public void onCloseLoadingFrame() {
		onSetPRogressVisibility(false);
	}

	@Override
	public void onSetListViewLastItem(boolean enable) {
		// The adapter decides whether reaching the end of the list should load more, by attaching
		// or removing this scroll listener.
		if (enable)
			service_shop_listview.setOnScrollListener(this);
		else
			service_shop_listview.setOnScrollListener(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onFeedClick(HashMap<String, Object> obj, String type) {
		Global.openServiceShopDetailActivity(this, String.valueOf(obj.get("entry_id")), String.valueOf(obj.get("title")), type);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		switch (view.getId()) {
		case R.id.service_shop_listview:
			if (adapter != null) {
				// Reaching the end means the last row is visible. For example, first visible 10
				// plus 5 visible equals a total of 15, so older posts are requested.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount) {
					onSetPRogressVisibility(true);
					adapter.getOlderPosts(false);
				}
			}
			break;
		default:
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A broadcast either asks for the GPS settings to be opened or carries new
			// coordinates, never both.
			if ("com.braneno.imobile.service.location_tracker".equalsIgnoreCase(intent
					.getAction())) {
				if (intent.hasExtra("opensetting")
						&& intent.getBooleanExtra("opensetting", false)) {
					Global.openGPSSetting(ServiceShopActivity.this);
				}else {
					if(adapter != null) {
						adapter.setLocation(String.valueOf(intent.getStringExtra("latitude")), String.valueOf(intent.getStringExtra("longitude")));
					}
					// The coordinates are stored even when the adapter does not exist yet, so the
					// first search still sends them.
					latitude = String.valueOf(intent.getStringExtra("latitude"));
					longitude = String.valueOf(intent.getStringExtra("longitude"));
				}
			}
		}
	};

}
