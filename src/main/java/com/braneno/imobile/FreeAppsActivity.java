/*
 * The free-apps screen opened from the home screen: three tabs over three grids, the apps, the
 * games and the recommended apps. Each grid has its own adapter and request; a tap on any app
 * opens its detail screen.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.GridViewAdapterFreeApps;
import com.braneno.imobile.adapter.GridViewAdapterFreeAppsRecomment;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

/**
 * One instance listens to the three tab views and to the feed callbacks of both adapter types.
 */
public class FreeAppsActivity extends Activity implements View.OnClickListener,
		GridViewAdapterFreeApps.OnFreeAppsFeedListener, GridViewAdapterFreeAppsRecomment.OnFreeAppsFeedListener {

	private CacheObj cache;
	/**
	 * One cache object and one timeout value are shared by all three adapters.
	 */
	private int cache_timeout;

	private IMobileTextView freeapps_tab_apps, freeapps_tab_games, freeapps_tab_recommended;
	private GridView freeapps_apps_gridview, freeapps_games_gridview;
	private FrameLayout freeapps_recommended_frame;

	private GridViewAdapterFreeApps adapter_apps, adapter_games;
	private GridViewAdapterFreeAppsRecomment adapter_recommended;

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
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_freeapps);

		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.main_menu_title_004));
		getActionBar().setIcon(R.drawable.btn_home);

		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1;

		freeapps_tab_apps = (IMobileTextView) findViewById(R.id.freeapps_tab_apps);
		freeapps_tab_games = (IMobileTextView) findViewById(R.id.freeapps_tab_games);
		freeapps_tab_recommended = (IMobileTextView) findViewById(R.id.freeapps_tab_recommended);
		freeapps_tab_apps.setOnClickListener(this);
		freeapps_tab_games.setOnClickListener(this);
		freeapps_tab_recommended.setOnClickListener(this);
		freeapps_apps_gridview = (GridView) findViewById(R.id.freeapps_apps_gridview);
		freeapps_games_gridview = (GridView) findViewById(R.id.freeapps_games_gridview);
		freeapps_recommended_frame = (FrameLayout) findViewById(R.id.freeapps_recommended_frame);

		// Each grid gets its own adapter and category type. All three call fetching(false) in
		// onCreate, before any tab is chosen, so every category is requested no matter which grid
		// is visible.
		adapter_apps = new GridViewAdapterFreeApps(this, freeapps_apps_gridview, cache, cache_timeout);
		adapter_apps.setCategoryType("apps");
		adapter_apps.setListener(this);
		adapter_apps.fetching(false);

		adapter_games = new GridViewAdapterFreeApps(this, freeapps_games_gridview, cache, cache_timeout);
		adapter_games.setCategoryType("games");
		adapter_games.setListener(this);
		adapter_games.fetching(false);

		// Only the recommended adapter gets the error page and the message view.
		adapter_recommended = new GridViewAdapterFreeAppsRecomment(this, (GridView) findViewById(R.id.freeapps_recommended_gridview),
				cache, cache_timeout, (LinearLayout) findViewById(R.id.freeapp_error_page), (IMobileTextView) findViewById(R.id.freeapp_error_msg));
		adapter_recommended.setCategoryType("recommended");
		adapter_recommended.setListener(this);
		adapter_recommended.fetching(false);

		// The spinner is shown after the three requests start. onCloseLoadingFrame hides it, and
		// the first call from any of the three adapters does so.
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onClick(View v) {
		// The clicked view is compared by identity, so exactly the matching content view is shown
		// and the other two are hidden. Only the three tabs are registered with this listener.
		freeapps_apps_gridview.setVisibility(v == freeapps_tab_apps ? View.VISIBLE : View.GONE);
		freeapps_games_gridview.setVisibility(v == freeapps_tab_games ? View.VISIBLE : View.GONE);
		freeapps_recommended_frame.setVisibility(v == freeapps_tab_recommended ? View.VISIBLE : View.GONE);
		for (IMobileTextView tab : new IMobileTextView[] { freeapps_tab_apps, freeapps_tab_games, freeapps_tab_recommended }) {
			tab.setBackgroundResource(tab == v ? R.color.freeapp_tab_selected_bg : R.color.freeapp_tab_bg);
			// The selected tab gets white text on the selected background. The others get dark
			// blue text, 0xFF0D47A1 as ARGB, on the normal background.
			tab.setTextColor(tab == v ? 0xFFFFFFFF : 0xFF0D47A1);
		}
	}

	@Override
	public void onFeedClick(HashMap<String, Object> datarow) {
		// Taps from all three grids open the same detail screen with the tapped row.
		Global.openFreeAppDetailActivity(this, datarow);
	}

	@Override
	public void onCloseLoadingFrame() {
		// This is called by whichever adapter reports first, and every later call hides the
		// spinner again.
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
