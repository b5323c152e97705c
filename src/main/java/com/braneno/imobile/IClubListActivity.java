/*
 * Shows the privilege list for one category. onCreate reads the title and category id from the
 * launching intent, logs an analytics event and calls init. init hands the list view,
 * pull-to-refresh layout and error views to a ListAdapterIClub and asks it for the first load. The
 * adapter reports back through OnIClubFeedListener: it hides the progress spinner, switches the
 * scroll listener on or off, and passes on row taps. Pressing Enter in the search box opens
 * IClubListActivity_Filter with the URL-encoded text, sorted as the spinner says: newest first
 * (start date descending) or by title ascending.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.ListAdapterIClub;
import com.braneno.imobile.adapter.SpinnerAdapter;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.net.URLEncoder;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class IClubListActivity extends Activity implements AbsListView.OnScrollListener, 
															   PullToRefreshAttacher.OnRefreshListener,
															   ListAdapterIClub.OnIClubFeedListener,
															   View.OnKeyListener{

	/**
	 * Both values are replaced in onCreate from the "title" and "cat_id" extras, so the empty
	 * defaults are only seen before that.
	 */
	private String title = "";
	private String category_id = "";
	private CacheObj cache;
	private ListView iclublist_listview;
	private ListAdapterIClub adapter;	
	private Bundle extras;
	public PullToRefreshLayout iclublist_pullrefresh;
	public LinearLayout iclub_error_page;
	private IMobileTextView iclub_warranty_error_msg;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private EditText search_privilege;
	private Spinner iclub_spinner_search;
	/**
	 * Spinner labels loaded from a string-array resource in init.
	 */
	private String search_str[];
	private SpinnerAdapter adapter_iclub_spinner_search;
	/**
	 * Holds the spinner's current position: it starts at 1 in init, and the selection listener
	 * updates it.
	 */
	private int spinner_search_current_index=0;
	/**
	 * Remembered login data from LoginHelper. It is read only for "provider" and "username" in
	 * analytics events, and String.valueOf turns a missing entry into the text "null".
	 */
	private HashMap<String, String> rememberLoginObj;
	
	@Override
	public void onDestroy(){
    	super.onDestroy();
	}
	
	/**
	 * Back finishes the activity. Every key, Back included, returns false, so the event is
	 * reported as not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}  
    	return false;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session with the API key from string resources; onStop closes it, so
        // the two stay paired with the visible lifetime.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onResume(){
   	 super.onResume();
   	 // Clears any typed query each time the screen resumes, so returning from a search shows an
   	 // empty box.
   	 if(search_privilege!=null){
   		 search_privilege.setText("");
   	 }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which is why it comes first.
		// The spinner is then shown at once while the first load runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_icub_list);
		setProgressBarIndeterminateVisibility(true);
		
		cache = new CacheObj(this,getString(R.string.cache_name));
		// The launching intent must carry extras with "title" and "cat_id". Both are read before
		// init, which uses them.
		extras = getIntent().getExtras();
		title = extras.getString("title");
		category_id = extras.getString("cat_id");
		Log.d("GCM","category_id:"+category_id);
		
		LoginHelper loginHelper = LoginHelper.getInstance(this);
		rememberLoginObj = loginHelper.getRememberLogin();
		
		// One event per screen open, keyed by category and the remembered provider and username.
		HashMap<String, String> FlurryParam = new HashMap<String, String>();
		FlurryParam.put("cat", category_id);
		FlurryParam.put("provider", String.valueOf(rememberLoginObj.get("provider")));
		FlurryParam.put("username", String.valueOf(rememberLoginObj.get("username")));
		FlurryAgent.logEvent("privilages category show", FlurryParam);
		
		init();
	}
	
	private void init(){
		
		// style the platform's action bar title view
		final int ACTION_BAR_TITLE = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	    // The title TextView is found through a framework id resolved by name at runtime. It is
	    // then restyled with white text, the app's action-bar font, size 17 and 10 px top padding.
	    TextView actionbar_title = (TextView) this.findViewById(ACTION_BAR_TITLE);
	    if (actionbar_title != null) {
	    	actionbar_title.setTextColor(Color.WHITE);
	    	actionbar_title.setTypeface(Global.setActionBarFont(this));
	    	actionbar_title.setTextSize(17);
	    	actionbar_title.setPadding(0, 10, 0, 0);
	    }
	    
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
	    getActionBar().setTitle(title);
	    getActionBar().setIcon(R.drawable.btn_home);
		
		// One attacher is shared: the layout receives it with this activity as refresh listener,
		// and the adapter receives it too.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		iclublist_listview = (ListView) findViewById(R.id.iclublist_listview);
		iclublist_pullrefresh = (PullToRefreshLayout) findViewById(R.id.iclublist_pullrefresh);
		iclublist_pullrefresh.setPullToRefreshAttacher(mPullToRefreshAttacher, this);
		
		iclub_error_page = (LinearLayout) findViewById(R.id.iclub_error_page);
		iclub_warranty_error_msg = (IMobileTextView) findViewById(R.id.iclub_warranty_error_msg);
		
		// The error page and the list both start hidden. The adapter receives both views below, so
		// it is the code that can make them visible.
		iclub_error_page.setVisibility(View.GONE);
		iclublist_pullrefresh.setVisibility(View.GONE);
		
		// The adapter gets its category, listener and attacher before fetchingData(false) starts
		// the first load; a pull-to-refresh later calls fetchingData(true).
		adapter = new ListAdapterIClub(this, iclublist_listview, cache, 1,iclub_error_page,iclublist_pullrefresh,iclub_warranty_error_msg);
		adapter.setCategory(category_id);
		adapter.setListener(this);		
		adapter.setActionPull2Refresh(mPullToRefreshAttacher);
		adapter.fetchingData(false);
		
		search_privilege = (EditText) findViewById(R.id.search_privilege);
		search_privilege.setOnKeyListener(this);
		
		// Position 1 is preselected, so the array is expected to hold at least two labels.
		search_str = getResources().getStringArray(R.array.iclub_spinner_search_array);
		spinner_search_current_index = 1;

		iclub_spinner_search = (Spinner) findViewById(R.id.iclub_spinner_search);
		adapter_iclub_spinner_search = new SpinnerAdapter(this,R.layout.row_spinner, search_str);
		adapter_iclub_spinner_search.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iclub_spinner_search.setAdapter(adapter_iclub_spinner_search);
		iclub_spinner_search.setSelection(spinner_search_current_index);

		// Selection only records the position; it triggers no search by itself.
		iclub_spinner_search.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinner_search_current_index = position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * A pull gesture reloads through fetchingData(true) and shows the spinner; with no adapter
	 * yet, nothing happens.
	 */
	@Override
	public void onRefreshStarted(View view) {
		if(adapter!=null){
			adapter.fetchingData(true);
			onSetPRogressVisibility(true);
		}
	}

	/**
	 * This runs only while the adapter has enabled it through onSetListViewLastItem. Example: with
	 * first 15, visible 5 and total 20, lastItem is 20, which equals the total, so the spinner
	 * shows and older posts are requested. With first 10 it would be 15 and nothing happens.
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
	 * Called by the adapter when a load finishes, hiding the spinner that was shown on create,
	 * refresh or scroll.
	 */
	@Override
	public void onCloseLoadingFrame() {
		onSetPRogressVisibility(false);
	}

	/**
	 * Lets the adapter turn load-more on scroll on or off by attaching or removing this activity
	 * as the list's scroll listener.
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
	 * The subtitle is discount, a space, then detail; for example "10%" and "drinks" give "10%
	 * drinks", and a missing key becomes "null". The entry id, category, row title, subtitle and
	 * privilege type are passed on to the detail screen.
	 */
	@Override
	public void onFeedClick(HashMap<String, Object> obj) {
		String subtitle=String.valueOf(obj.get("privilege_discount")+" "+obj.get("privilege_detail"));
		String pri_type=String.valueOf(obj.get("privilege_type"));
		Global.openIClubDetailActivity(IClubListActivity.this, String.valueOf(obj.get("entry_id")), category_id, String.valueOf(obj.get("title")),subtitle,pri_type);
	}
	
	/**
	 * Uses the shared action menu but hides the about item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	 getMenuInflater().inflate(R.menu.main_activity_actions, menu);
    	 menu.findItem(R.id.home_btn_about).setVisible(false);
    	 return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Returns true for the three known ids and defers to the superclass otherwise. The user button
	 * logs a profile view and opens login, and the up arrow (android.R.id.home) closes this
	 * screen.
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
	
	/**
	 * Only a key-down Enter on the search box is handled. Blank or whitespace-only text opens
	 * nothing, but the keyboard is still hidden and the key is consumed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId()==R.id.search_privilege && event.getAction() == KeyEvent.ACTION_DOWN) {
           switch (keyCode) {
        	   case KeyEvent.KEYCODE_ENTER: 
        	   		if(!String.valueOf(search_privilege.getText()).trim().equalsIgnoreCase("")){
	        	   		String textSearch = String.valueOf(search_privilege.getText());
	        	   		try {
	        	   			// The query is URL-encoded as UTF-8, so "a b" becomes "a+b"; if
	        	   			// encoding throws, the raw text is sent unchanged.
	        	   			textSearch = URLEncoder.encode(textSearch,"UTF-8");
						} catch (Exception e) {}
	        	   		Global.openIClubListActivity_Filter(this, category_id, textSearch, spinner_search_current_index == 0 ? "startdate" : "title", spinner_search_current_index == 0 ? "DESC" : "ASC");
        	   		}
	        	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	    imm.hideSoftInputFromWindow(search_privilege.getWindowToken(), 0);
           		return true;
           }
        }
		return false;
	}

	
}
