/*
 * Shows a filtered and sorted privilege list using the same adapter callback flow as the category
 * list, without a search box. onCreate reads "title", "cat_id", "order" and "order_type" from the
 * intent, logs an analytics event and URL-decodes the title for display. init gives the
 * still-encoded title and the sort fields to a ListAdapterIClub_Filter and starts the first load.
 * The adapter then reports through OnIClubFeedListener to hide the spinner, toggle load-more on
 * scroll, and open a tapped entry's detail screen.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.ListAdapterIClub_Filter;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.net.URLDecoder;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class IClubListActivity_Filter extends Activity implements AbsListView.OnScrollListener, 
															   PullToRefreshAttacher.OnRefreshListener,
															   ListAdapterIClub_Filter.OnIClubFeedListener{

	private String title = "";
	private String category_id = "";
	/**
	 * Sort field and direction from the intent, passed unchanged to the adapter.
	 */
	private String order = "";
	private String order_type;
	/**
	 * Display form of title, filled in onCreate. It is used only for the action bar.
	 */
	String decodedTitle;
	private CacheObj cache;
	private ListView iclublist_listview;
	private ListAdapterIClub_Filter adapter;	
	private Bundle extras;
	public PullToRefreshLayout iclublist_pullrefresh;
	public LinearLayout iclub_error_page;
	private IMobileTextView iclub_warranty_error_msg;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private HashMap<String, String> rememberLoginObj;
	
	@Override
	public void onDestroy(){
    	super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes the screen; every key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}  
    	return false;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // The analytics session lasts from onStart to onStop.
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
		// Must come before setContentView so the indeterminate spinner can show during the first
		// load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_icub_list_filter);
		setProgressBarIndeterminateVisibility(true);
		
		cache = new CacheObj(this,getString(R.string.cache_name));
		// The launching intent must supply extras with "title", "cat_id", "order" and
		// "order_type".
		extras = getIntent().getExtras();
		title = extras.getString("title");
		category_id = extras.getString("cat_id");
		order = extras.getString("order");
		order_type = extras.getString("order_type");
		
		LoginHelper loginHelper = LoginHelper.getInstance(this);
		rememberLoginObj = loginHelper.getRememberLogin();
		
		HashMap<String, String> FlurryParam = new HashMap<String, String>();
		FlurryParam.put("cat", category_id);
		FlurryParam.put("provider", String.valueOf(rememberLoginObj.get("provider")));
		FlurryParam.put("username", String.valueOf(rememberLoginObj.get("username")));
		FlurryAgent.logEvent("privilages category show", FlurryParam);
		
		// Example: "a+b" or "a%20b" decodes to "a b". Any exception, such as a malformed % escape,
		// keeps the raw title instead.
		try {
			decodedTitle = URLDecoder.decode(title,"UTF-8");
		} catch (Exception e) {
			decodedTitle = title;
		}
		
		init();
	}
	
	private void init(){
		
		// style the platform's action bar title view
		final int ACTION_BAR_TITLE = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	    // The framework's title TextView is found by its runtime-resolved name and restyled.
	    TextView actionbar_title = (TextView) this.findViewById(ACTION_BAR_TITLE);
	    if (actionbar_title != null) {
		    actionbar_title.setTextColor(Color.WHITE);
		    actionbar_title.setTypeface(Global.setActionBarFont(this));
		    actionbar_title.setTextSize(17);
		    actionbar_title.setPadding(0, 10, 0, 0);
	    }
	    
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
	    // The bar shows the decoded title, while the adapter below receives the raw one.
	    getActionBar().setTitle(decodedTitle);
	    getActionBar().setIcon(R.drawable.btn_home);
		
		// The single attacher is shared by the layout, which calls back to this activity, and by
		// the adapter.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		iclublist_listview = (ListView) findViewById(R.id.iclublist_listview);
		iclublist_pullrefresh = (PullToRefreshLayout) findViewById(R.id.iclublist_pullrefresh);
		iclublist_pullrefresh.setPullToRefreshAttacher(mPullToRefreshAttacher, this);
		
		iclub_error_page = (LinearLayout) findViewById(R.id.iclub_error_page);
		iclub_warranty_error_msg = (IMobileTextView) findViewById(R.id.iclub_warranty_error_msg);
		
		// Both views start hidden and are handed to the adapter, which controls them from then on.
		iclub_error_page.setVisibility(View.GONE);
		iclublist_pullrefresh.setVisibility(View.GONE);
		
		// The adapter receives the raw, still-encoded title along with order and order_type. Its
		// category, listener and attacher are set before fetchingData(false) starts the first
		// load.
		adapter = new ListAdapterIClub_Filter(this, iclublist_listview, cache, 1, iclub_error_page, iclublist_pullrefresh, iclub_warranty_error_msg,title,order,order_type);
		adapter.setCategory(category_id);
		adapter.setListener(this);
		adapter.setActionPull2Refresh(mPullToRefreshAttacher);
		adapter.fetchingData(false);		
	}
	
	/**
	 * A pull gesture calls fetchingData(true) and shows the spinner, but only once the adapter
	 * exists.
	 */
	@Override
	public void onRefreshStarted(View view) {
		if(adapter!=null){
			adapter.fetchingData(true);
			onSetPRogressVisibility(true);
		}
	}

	/**
	 * Runs only while the adapter has attached this listener. When first plus visible equals the
	 * total, for example 12 + 8 = 20, the spinner shows and older posts are requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		switch (view.getId()) {
		case R.id.iclublist_listview:		
			if(adapter!=null){
				final int lastItem = firstVisibleItem + visibleItemCount;
	    		if(lastItem == totalItemCount) {
			        onSetPRogressVisibility(true);
			        adapter.getOlderPosts(false);	        
			    }
			}
			break;
			default:break;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	private void onSetPRogressVisibility(boolean enable){
		setProgressBarIndeterminateVisibility(enable);
	}

	/**
	 * The adapter calls this when a load ends, to hide the spinner.
	 */
	@Override
	public void onCloseLoadingFrame() {
		onSetPRogressVisibility(false);
	}

	/**
	 * The adapter switches load-more on scroll on or off here.
	 */
	@Override
	public void onSetListViewLastItem(boolean enable) {
		if(enable){
			iclublist_listview.setOnScrollListener(this);
		}else{
			iclublist_listview.setOnScrollListener(null);
		}	
		
	}
	
	/**
	 * Builds the subtitle as discount, a space, then detail, with "null" for a missing key, and
	 * opens the detail screen for the entry.
	 */
	@Override
	public void onFeedClick(HashMap<String, Object> obj) {
		String subtitle=String.valueOf(obj.get("privilege_discount")+" "+obj.get("privilege_detail"));
		String pri_type=String.valueOf(obj.get("privilege_type"));
		Global.openIClubDetailActivity(IClubListActivity_Filter.this, String.valueOf(obj.get("entry_id")), category_id, String.valueOf(obj.get("title")),subtitle,pri_type);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	 getMenuInflater().inflate(R.menu.main_activity_actions, menu);
    	 menu.findItem(R.id.home_btn_about).setVisible(false);
    	 return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * The user button logs a profile view and opens login; the about item does nothing and is
	 * hidden anyway; the up arrow finishes. Any other id goes to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean go = true;
		switch (item.getItemId()) {
        case R.id.home_btn_user:
        	HashMap<String, String> FlurryParam = new HashMap<String, String>();
			FlurryParam.put("page", "iclub.privilege.list");
			FlurryParam.put("provider", String.valueOf(rememberLoginObj.get("provider")));
			FlurryParam.put("username", String.valueOf(rememberLoginObj.get("username")));
			FlurryAgent.logEvent("view profile", FlurryParam);
        	Global.openLoginActivity(this);
            break;
        case R.id.home_btn_about:
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            go = super.onOptionsItemSelected(item);
            break;
    } 
 
    return go;
}
	
}
