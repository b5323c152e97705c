/*
 * Shows a category catalog screen. onCreate builds a cached HTTP connection, and init hides the
 * content and sends a GET for the categories. onHttpSuccess parses the reply on the UI thread, and
 * on success render fills a spinner with a prompt plus one name per category, shows the frames,
 * loads a banner into a WebView and adds one ViewIMobileCatalogList row per category. Picking a
 * category opens the list screen for its id, then the spinner resets to the prompt. Failed
 * requests and bad replies end in a dialog, and every path hides the title-bar progress indicator.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.SpinnerAdapter;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.view.ViewIMobileCatalogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class IMobileCatalogActivity extends Activity implements UtilHttpConnection.OnHttpListener
{	

	/**
	 * Banner view and its load bar are only looked up in render, so they stay null until a
	 * successful reply arrives.
	 */
	private WebView imobile_banner_webview;
	private ProgressBar imobile_banner_progress_horizontal;

	
	
	private UtilHttpConnection connection;
	private CacheObj cache;
	/**
	 * Passed to the connection's setCache together with the cache name; onCreate sets it to 1.
	 */
	private int cache_timeout;
	/**
	 * Holds only the most recently created row; every row is kept in view_list.
	 */
	private ViewIMobileCatalogList list;
	
	private LinearLayout imobile_catalog_top_frame;
	private LinearLayout imobile_catalog_body_frame;
	private Spinner imobile_catalog_spinner;
	private SpinnerAdapter adapter_spinner;
	private String[] catalog_str;
	
	
	/**
	 * Category maps taken from the reply's "data" list; null until render runs, and the spinner
	 * listener checks for that.
	 */
	private List<HashMap<String, Object>> data = null;
	/**
	 * Spinner position, where 0 is the prompt and position p refers to data.get(p - 1).
	 */
	private int spinner_current_index = 0;
	private HashMap<String, Object> result;
	private List<ViewIMobileCatalogList> view_list;
	private JSONParser json;
	
	/**
	 * Created when the activity is constructed on the main thread, so Runnables posted to it from
	 * onHttpError run on the UI thread.
	 */
	Handler handler = new Handler();
	private final boolean LOGGER = false;
	
	/**
	 * Banner placeholder image, decoded once; only its pixel size is used, as a template for
	 * sizing the banner in render.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	
	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();
	}


	/**
	 * Back finishes the activity; the method returns false for every key, including back, so no
	 * key event is reported as consumed.
	 */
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
		// Analytics session started here and ended in onStop, so each visible period is one
		// session.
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
		// The window feature must be requested before setContentView, or Android throws; later
		// progress calls depend on it.
		setContentView(R.layout.activity_imobile_catalog);
		
		/* Send event to flurry */
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", "imobile");
		FlurryAgent.logEvent("open feature", map);
		
		/* pre-load mockup image for banner */
		thumb_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preload_banner_pic);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		
		onSetPRogressVisibility(true);
		
		/* Set cache for saving response data */
		cache= new CacheObj(this,getString(R.string.cache_name));
		
		/* Set timeout between users make the transaction by using the same data! */
		cache_timeout=1; 
		
		/* Create HTTP connection */
		connection = new UtilHttpConnection(IMobileCatalogActivity.this);
		connection.setOnHttpListener(this);
		if(cache!=null)connection.setCache(cache,getString(R.string.cache_name),cache_timeout);
		
		
		// Must run after the connection exists, because init sends the first request through it.
		init();
	}
	
	
	private void init()
	{	
		
		// Looks up the platform's own action bar title view by name; on systems without it the id
		// gives no view, hence the null check before styling.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if(actionbar_title!=null)
		{
			actionbar_title.setTextColor(getResources().getColor(android.R.color.white));
			actionbar_title.setTypeface(Global.setActionBarFont(IMobileCatalogActivity.this));
			actionbar_title.setTextSize(18);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.main_menu_title_003));
		getActionBar().setIcon(R.drawable.btn_home);
		
		imobile_catalog_top_frame = (LinearLayout) findViewById(R.id.imobile_catalog_top_frame);
		imobile_catalog_body_frame = (LinearLayout) findViewById(R.id.imobile_catalog_body_frame);
		
		// Both frames stay hidden until render has data to show.
		imobile_catalog_top_frame.setVisibility(View.GONE);
		imobile_catalog_body_frame.setVisibility(View.GONE);
		
		connection.clearCache(false);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL("http://api.catalog-shop.example/product/", "imobileCategoryActivity");
		connection.send(false);
		// The indicator is cleared again only in onHttpSuccess or onHttpError.
		onSetPRogressVisibility(true);
		
	}
	
	/**
	 * Turns the category list into spinner entries and the row list, then loads the banner.
	 * Example: three categories give a four-entry array, with the prompt at 0 and the names at 1
	 * to 3.
	 */
	private void render(List<HashMap<String, Object>> data)
	{
		
		this.data = data;
		
		catalog_str = new String[this.data.size() +1];
		
		catalog_str[0] = getString(R.string.imobile_catalog_spinner_promt);
		for(int i=1;i<catalog_str.length;i++)
		{
			HashMap<String, Object> obj = this.data.get(i-1);
			// String.valueOf turns a missing "categoryName" into the text "null" rather than
			// failing.
			catalog_str[i] = String.valueOf(obj.get("categoryName"));
		}
		
		/* ***************************************************************************************
		 * Cover API and render data layout
		 * ***************************************************************************************
		 */		
		imobile_catalog_spinner = (Spinner) findViewById(R.id.imobile_catalog_spinner);
		adapter_spinner = new SpinnerAdapter(IMobileCatalogActivity.this,R.layout.row_spinner ,catalog_str);
		adapter_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imobile_catalog_spinner.setAdapter(adapter_spinner);
		imobile_catalog_spinner.setOnItemSelectedListener
		(
				new AdapterView.OnItemSelectedListener()
				{
					
					public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) 
					{
						
						// Position 0 is the prompt, so it opens nothing; only positions above 0
						// are mapped back to data with an offset of one.
						spinner_current_index = pos;
												
						if(spinner_current_index >0  &&  IMobileCatalogActivity.this.data!=null)
						{
							
							HashMap<String, Object> obj = IMobileCatalogActivity.this.data.get(spinner_current_index - 1);
							Global.openIMobileCatalogListActivity(IMobileCatalogActivity.this, String.valueOf(obj.get("categoryId")), String.valueOf(obj.get("categoryName")));
						}
						
						// Returning to the prompt after every pick lets the user choose the same
						// category again, because a Spinner does not report re-selecting the
						// position it already shows.
						imobile_catalog_spinner.setSelection(0);
					}
	
					public void onNothingSelected(AdapterView<?> parent) 
					{
						
					}
				}
		);
	

		imobile_catalog_top_frame.setVisibility(View.VISIBLE);
		imobile_catalog_body_frame.setVisibility(View.VISIBLE);
		
		
		/* Banner */
		imobile_banner_webview = (WebView) findViewById(R.id.imobile_banner_webview);
		int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		
		// When the placeholder is at least as wide as the screen, the banner gets the
		// placeholder's exact pixel size; otherwise it keeps its layout size. Example: a 720 px
		// template on a 480 px screen fixes the banner at 720 by the template height.
		if(width_template >= width)
		{	
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width_template , height_template);
			imobile_banner_webview.setLayoutParams(layoutParams);	
		}
		
		imobile_banner_progress_horizontal = (ProgressBar) findViewById(R.id.imobile_banner_progress_horizontal);

		imobile_banner_webview.clearCache(true);
		imobile_banner_webview.getSettings().setJavaScriptEnabled(true);
		imobile_banner_webview.getSettings().setDefaultTextEncodingName("UTF-8");
		imobile_banner_webview.getSettings().setLoadWithOverviewMode(true); 
		imobile_banner_webview.setVerticalScrollBarEnabled(false);
		imobile_banner_webview.setVerticalScrollbarOverlay(false);
		imobile_banner_webview.setScrollContainer(false);
		// Fully transparent, so the frame behind shows until the banner content draws.
		imobile_banner_webview.setBackgroundColor(0x00000000);  
		imobile_banner_webview.setWebViewClient(getWebViewClient());
		imobile_banner_webview.setWebChromeClient(getWebChromeClient());
		
		// The bar is reset to 0 and shown, then hidden by onProgressChanged at 100 or by
		// onPageFinished, whichever comes first.
		imobile_banner_progress_horizontal.setProgress(0);
		imobile_banner_progress_horizontal.setVisibility(View.VISIBLE);
		
		// Query built from the ad type, the screen width, credentials, the app package name and
		// the device model, each appended as is with no URL encoding.
		StringBuffer banner_url = new StringBuffer();
		banner_url.append("http://ads-service.example/api/ads?type=imobile");
		banner_url.append("&");
		banner_url.append("width=" + Global.getScreenWidth(IMobileCatalogActivity.this));
		banner_url.append("&");
		banner_url.append("accesstoken=YOUR_ACCESS_TOKEN");
		banner_url.append("&");
		banner_url.append("secret=YOUR_SECRET");
		banner_url.append("&");
		banner_url.append("package_name=" + Global.getPackageNameApp(IMobileCatalogActivity.this));
		banner_url.append("&");
		banner_url.append("model_name=" + Global.getDeviceName());
		
		
		
		
		imobile_banner_webview.loadUrl(banner_url.toString());
		
		renderListView();
		
		
	}
	/**
	 * Makes a fresh view_list and appends one row view per category to the body frame; with null
	 * or empty data it adds nothing.
	 */
	private void renderListView()
	{
		
		view_list = new ArrayList<ViewIMobileCatalogList>();
		
		// Render List
		int list_size = 0;
		if(data!=null)list_size = data.size();
		
		if(data!=null && list_size >0)
		{
			for(int i =0;i<list_size;i++)
			{	
				list = new ViewIMobileCatalogList(IMobileCatalogActivity.this, data.get(i));
				
				view_list.add(list);
				imobile_catalog_body_frame.addView(list);
			}
		}
	}
	
	@Override
	public void onHttpError(final String msg) 
	{
				
		// Both the progress change and the dialogs must run on the UI thread, so the work is
		// posted to the main-thread handler.
		handler.post
		(
				new Runnable()
				{

					public void run() 
					{						
						onSetPRogressVisibility(false);
						
						// Only these two exact messages, ignoring case, produce a dialog; any
						// other message just hides the progress indicator. String.valueOf keeps a
						// null msg from throwing.
						if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!"))
						{							
							Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_01), getString(R.string.btn_ok));	
		
						}
						else
						if(String.valueOf(msg).equalsIgnoreCase("Server is not responding."))
						{
							Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_02), getString(R.string.btn_ok));
						}
						
					}
					
				}
		);
	}
	
	
	
	@Override
	public void onHttpSuccess(final String data, final String connection_key) 
	{
		
		// Parsing, rendering and dialogs all touch views, so the whole reply is handled on the UI
		// thread.
		runOnUiThread
		(
				new Runnable()
				{

					public void run() {
					   try
					   {
						  	Global.printLog(connection_key + ":Data", String.valueOf(data), true);

							json = new JSONParser(IMobileCatalogActivity.this, data);
							result = json.convertJson2HashMap();
							
							// A reply counts as good only if both the top-level "res-code" and the
							// header's "code" read as "200". Values are compared as text, so a
							// missing key reads as "null" and fails.
							if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200"))
							{	
								HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
								
								if(String.valueOf(header.get("code")).equalsIgnoreCase("200"))
								{
									
									List<HashMap<String, Object>> category_list = (List<HashMap<String, Object>>)result.get("data");
									
									render(category_list);
								}
								else
								{
									// A missing or null header message turns into the text "null",
									// so the generic error string is shown instead of the word
									// "null".
									if(String.valueOf(header.get("message")).equalsIgnoreCase("null"))
									{
										Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), getString(R.string.btn_ok));
									}
									else
									{
										Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), String.valueOf(header.get("message")), getString(R.string.btn_ok));
									}
									
								}
							}
							else
							{
								// The same fallback applies to the top-level description when the
								// outer code is not "200".
								if(String.valueOf(result.get("res-description")).equalsIgnoreCase("null"))
								{	
									Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), getString(R.string.btn_ok));
								}
								else
								{
									Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
								}
								
							}	
							

						}
						catch(JSONException e)
						{
							Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), getString(R.string.btn_ok));
						}
						catch(Exception e)
						{
							Global.openDialogCommonType_1(IMobileCatalogActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), getString(R.string.btn_ok));
						}
						
						// Placed after the try and catch blocks so the indicator is hidden
						// whatever the outcome.
						onSetPRogressVisibility(false);
					}
				}
		);
	}
		
	
	
	/**
	 * Shows or hides the title-bar spinner; it works only because onCreate requested the
	 * indeterminate progress feature.
	 */
	private void onSetPRogressVisibility(boolean enable)
	{
		setProgressBarIndeterminateVisibility(enable); 
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// The about entry is hidden, and selecting it in onOptionsItemSelected does nothing.
		menu.findItem(R.id.home_btn_about).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Home closes the screen, the user button logs an event and opens the login screen, and any
	 * other item goes to the default handling.
	 */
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
				map.put("page", "imobile");
				FlurryAgent.logEvent("view profile", map);
				
		    	Global.openLoginActivity(IMobileCatalogActivity.this);
	    	break; 
	    	
	        default:
	        consumed = super.onOptionsItemSelected(item);
	      break;
	    }

 	    return consumed;
	 }
	private WebViewClient getWebViewClient()
	{
		   return new WebViewClient()
		   {
			   
			   // Any navigation started inside the banner, such as a tap on the ad, is logged and
			   // opened in a separate web screen; returning true keeps the banner on its own page.
			   @Override
			   public boolean shouldOverrideUrlLoading(WebView view, String url)
			   {
				   
				   /* Send event to flurry */
				   HashMap<String, String> map = new HashMap<String, String>();
				   map.put("page", "imobile");
				   FlurryAgent.logEvent("banner click", map);

				   Global.openWebView(IMobileCatalogActivity.this, url);
				   
				   return true;
			   }
	
			   @Override
			   public void onLoadResource(WebView view, String url)
			   {
			   }
			  
			   @Override
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			   {
				   
			   }
			  
			   @Override
			   public void onPageFinished(WebView view, String url)
			   {
				  
				   // Hides the load bar once the banner page finishes, in case progress never
				   // reported 100.
				   if(view.getId() == imobile_banner_webview.getId())
				   {
					   imobile_banner_progress_horizontal.setVisibility(View.GONE);
				   } 
			   }
		   }; //end of web view client
	}
	private WebChromeClient getWebChromeClient()
	{
		return new WebChromeClient()
		{
			
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				imobile_banner_progress_horizontal.setProgress(progress);
				
				if(progress == 100)
				{
					imobile_banner_progress_horizontal.setVisibility(View.GONE);
				}
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// Cancels any JavaScript alert and reports it as handled, so the banner can never
				// raise an alert dialog.
				result.cancel();
				
				return true;
			}
		};
	}
		
}
