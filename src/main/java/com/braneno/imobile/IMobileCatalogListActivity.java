/*
 * Shows a grid of entries for one category, whose title and id come from the launching intent's
 * extras. The grid data is fetched and paged by GridViewAdapterIMobile, and this activity acts as
 * its listener. The adapter switches end-of-grid paging on and off through onSetListViewLastItem,
 * hides the progress indicator through onCloseLoadingFrame, and reports taps through onFeedClick,
 * which opens the detail screen. Pull-to-refresh asks the adapter to fetch again with true.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.GridViewAdapterIMobile;
import com.braneno.imobile.util.Global;

import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class IMobileCatalogListActivity extends Activity implements AbsListView.OnScrollListener, PullToRefreshAttacher.OnRefreshListener, GridViewAdapterIMobile.OnIMobileFeedListener
{	

	/**
	 * Both are read from the intent extras in onCreate and used for the title, the analytics event
	 * and the adapter's category.
	 */
	private String title = "";
	private String category_id="";
	
	/* Pull to Refresh listview */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private PullToRefreshLayout imobilelist_pullrefresh;
	private GridView imobilelist_gridview;
			
	private GridViewAdapterIMobile adapter;
	
	/* Extras passed by the launching activity */
	private Bundle extras;	
	
	private CacheObj cache;
	
	@Override
	public void onDestroy()
	{
	
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				finish();
			break;
	
		}
		return false;
	}
	@Override
	protected void onStart() 
	{
		super.onStart(); 	
		FlurryAgent.onStartSession(this,getResources().getString(R.string.flurry_api_key));
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		/* Request for a progress bar */
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The window feature has to be requested before the content view is set, or Android
		// throws.
		setContentView(R.layout.activity_imobile_catalog_list);
				
		onSetPRogressVisibility(true);
				
		cache= new CacheObj(this,getString(R.string.cache_name));
				
		// The launching intent must carry extras holding "title" and "id"; without any extras, the
		// next line throws.
		extras = getIntent().getExtras();
			
		/* Recieve from last activity */
		title = extras.getString("title");
		category_id = extras.getString("id");

		/* Send event to flurry */
    	HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		map.put("id", category_id);
		FlurryAgent.logEvent("imobile by series", map);

    	
		init();

	}
	
	
	private void init()
	{		
	
		int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if(actionbar_title!=null)
		{
			actionbar_title.setTextColor(getResources().getColor(android.R.color.white));
			actionbar_title.setTypeface(Global.setActionBarFont(IMobileCatalogListActivity.this));
			actionbar_title.setTextSize(18);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(title);
		getActionBar().setIcon(R.drawable.btn_home);
		

		/* ***************************************************************************************
		 * Pull to Refresh
		 * ***************************************************************************************
		 */
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		
		imobilelist_gridview = (GridView) findViewById(R.id.imobilelist_gridview);
		imobilelist_pullrefresh = (PullToRefreshLayout) findViewById(R.id.imobilelist_pullrefresh);
		// Attaching the layout with this activity as the listener routes each pull gesture to
		// onRefreshStarted.
		imobilelist_pullrefresh.setPullToRefreshAttacher(mPullToRefreshAttacher, IMobileCatalogListActivity.this);
		
		// The adapter gets the grid, the shared cache and the value 1. Its category and listener
		// are set before the first fetchingData(false) call, so the first reply can already use
		// this activity.
		adapter = new GridViewAdapterIMobile(IMobileCatalogListActivity.this, imobilelist_gridview, cache, 1);
		adapter.setCategory(category_id);
		adapter.setListener(this);
		adapter.setActionPull2Refresh(mPullToRefreshAttacher);
		adapter.fetchingData(false);
		
	}
		
	
	@Override
	public void onRefreshStarted(View view)
	{
		if(adapter!=null)
		{
			// Refreshing passes true, unlike the initial load; the adapter receives the attacher
			// so it can handle the refresh state.
			adapter.fetchingData(true);
			onSetPRogressVisibility(true);
		}
	}
	
	/**
	 * Runs only while the adapter keeps this activity attached as the grid's scroll listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		switch(view.getId())
		{
			case R.id.imobilelist_gridview:
			
				if(adapter==null)return;
					
				/* Load older posts once the last item becomes visible */
				int lastItem = firstVisibleItem + visibleItemCount;
				// Loads more once the last item is on screen. Example: first 10, visible 6 and
				// total 16 give 16 == 16. An empty grid also matches (0 + 0 == 0), and the check
				// repeats on every scroll callback while the end stays visible.
				if(lastItem == totalItemCount)
				{
					onSetPRogressVisibility(true);
					adapter.getOlderPosts(false);
				}
		    
	    	break;
		 	
		}

	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}		
	/**
	 * Works only because onCreate requested the indeterminate progress feature.
	 */
	private void onSetPRogressVisibility(boolean enable)
	{
		setProgressBarIndeterminateVisibility(enable); 
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		menu.findItem(R.id.home_btn_about).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean consumed = true;

	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
			  /* App icon in action bar clicked; close this screen. */
			
				finish();
				
			break;
			
	         
			case R.id.home_btn_about:
	
			break;
	   
		   
		    case R.id.home_btn_user:
		    	
		    	/* Send event to flurry */
		    	HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", "imobile,listbyseries");
				FlurryAgent.logEvent("view profile", map);
				
		    	Global.openLoginActivity(IMobileCatalogListActivity.this);
	    	break; 
	    	
	        default:
	        consumed = super.onOptionsItemSelected(item);
	      break;
	    }

 	    return consumed;
	 }

	
	@Override
	public void onCloseLoadingFrame() 
	{
		onSetPRogressVisibility(false);
	}

	/**
	 * Attaching or detaching the scroll listener is the only switch for paging, since onScroll is
	 * the only caller of getOlderPosts.
	 */
	@Override
	public void onSetListViewLastItem(boolean enable) 
	{
		if(enable)
		{
			imobilelist_gridview.setOnScrollListener(this);
		}
		else
		{
			imobilelist_gridview.setOnScrollListener(null);
		}
	}
	
	@Override
	public void onFeedClick(HashMap<String, Object> obj) 
	{
		// Opens the detail screen with the entry's "entry_id" and "title"; missing keys are passed
		// on as the text "null".
		Global.openIMobileCatalogDetailActivity(IMobileCatalogListActivity.this, String.valueOf(obj.get("entry_id")), String.valueOf(obj.get("title")));
	}
	
}
