/*
 * Shows the details of one shop fetched from a web service, plus an optional list of nearby shops.
 * onCreate reads the shop id, type and title from the intent and sets up the cache, the image
 * loader and the HTTP connection. init then styles the action bar, hides the content and sends one
 * GET request. The connection calls back into onHttpSuccess or onHttpError, and both run their
 * work on the UI thread. A good response goes to render, which fills the views and wires taps on
 * the phone number and the map to confirmation dialogs that place a call or open a map app.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.view.ViewServiceNearMeShopList;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the connection's listener, so request results arrive only through
 * onHttpSuccess and onHttpError, never as return values.
 */
public class ServiceShopDetailActivity extends Activity implements UtilHttpConnection.OnHttpListener {

	private final boolean LOGGER		= false;
	
	/**
	 * The intent bundle; it must carry "id", "type" and "title" because onCreate reads them
	 * without checking.
	 */
	private Bundle extras;
	/**
	 * A single span field that render rebuilds three times, for the address, the hours and the
	 * phone line.
	 */
	private Spannable wordtoSpan;
	
	private JSONParser json;
	private UtilHttpConnection connection;
	private CacheObj cache;
	private int cache_timeout;
	/**
	 * The parsed response map; onHttpSuccess replaces it on each response.
	 */
	private HashMap<String, Object> result;
	
	/**
	 * Reused by render: first decoded from the shop placeholder to size the cover image, then from
	 * the map placeholder to size the static map.
	 */
	private Bitmap thumb_bmp	= null;
	private int width_template	= 0;
	private int height_template	= 0;
	private Imageloader imgLoader;
	
	/**
	 * id, type and title come from the intent and are sent again in the analytics events raised by
	 * the call and map dialogs.
	 */
	private String id		= "";
	private String type		= "";
	private String title	= "";
	
	private LinearLayout service_shopdetail_frame;
	private ImageView service_shopdetail_img;
	private ImageView service_shopdetail_img_map;
	private IMobileTextView service_shopdetail_title;
	private IMobileTextView service_shopdetail_type;
	private IMobileTextView service_shopdetail_address;
	private IMobileTextView service_shopdetail_officehour;
	private IMobileTextView service_shopdetail_phone;
	private IMobileTextView service_shopdetail_img_map_label;
	private LinearLayout service_shopdetail_nearme_frame;
	private LinearLayout service_shopdetail_nearmelist_frame;
	/**
	 * Holds only the most recently added nearby-shop row; every row is also added to its frame.
	 */
	private ViewServiceNearMeShopList nearme_list = null;
	
	/**
	 * Created when the activity is constructed, so runnables posted to it from onHttpError run on
	 * the main thread.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
	
	/**
	 * Back finishes the activity directly. super is never called, so every key reports unhandled
	 * and skips the default Activity handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return false;
    }
	
	@Override
	protected void onStart() {
		super.onStart();		
		// Starts an analytics session with the key from resources; onStop ends it, so the session
		// spans the visible lifetime.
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
	    //Window
	  	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
	  	// The progress window feature requested just above must come before setContentView,
	  	// because Android rejects window features once content is set.
	  	setContentView(R.layout.activity_service_shopdetail);
	  	
	  	//ProgressBar
	  	onSetPRogressVisibility(true);
	  	
	  	//INTENT
	  	extras  = getIntent().getExtras();
	  	// If a key is missing, getString returns null, and that null flows into the request URL
	  	// and the analytics maps.
	  	id 		= extras.getString("id");
	  	type 	= extras.getString("type");
	  	title	= extras.getString("title");
	  	
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("shopid", id);
	    map.put("type", type);    	    
	    map.put("title", title);
	    // Logs a "shop view" event keyed by shop id, type and title each time the screen is
	    // created.
	    FlurryAgent.logEvent("shop view", map);
	    Log.d("test", "Shop view flurry " + map);
	  	
		//HttpConnection
	  	cache 		  = new CacheObj(this, getString(R.string.cache_name));
		// The cache timeout is handed to the connection with the cache in setCache below.
		cache_timeout = 1;
		
		imgLoader = new Imageloader(this, getString(R.string.cache_name));
		
		// The listener and cache are attached before init runs, because init sends the request
		// immediately.
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		if(cache!=null)connection.setCache(cache, getString(R.string.cache_name), cache_timeout);		
		init();
  	}
	
	private void init()
	{		
		// Finds the platform's own action-bar title TextView through its system resource name, so
		// the font, colour, size and padding can be changed.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(titleId);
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
		
		//Find layout
		service_shopdetail_frame 			= (LinearLayout)findViewById(R.id.service_shopdetail_frame);
		// The whole detail frame stays hidden until render has filled it. The user sees only the
		// progress indicator while loading.
		service_shopdetail_frame.setVisibility(View.GONE);
		
		//HTTP CONNECTION
		connection.clearCache(false);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		
		// The shop id is appended to the path. The second argument to setURL is the connection key
		// that comes back in onHttpSuccess, which ignores it.
		String url = "http://api.shopservice.example/service/shop/" + id;
		connection.setURL(url, "iclub_detail");		
		connection.send(false);
	}
	
	/**
	 * Looks up the views again on every call and fills them from the first result row in data.
	 * nearme_data is null when the response has no "nearme" entry.
	 */
	private void render(final HashMap<String, Object> data, List<HashMap<String, Object>> nearme_data)
	{	
		//FIND LAYOUT
		service_shopdetail_img 					= (ImageView)findViewById(R.id.service_shopdetail_img);
		service_shopdetail_img_map				= (ImageView)findViewById(R.id.service_shopdetail_img_map);
		service_shopdetail_title 				= (IMobileTextView)findViewById(R.id.service_shopdetail_title);	
		service_shopdetail_type					= (IMobileTextView)findViewById(R.id.service_shopdetail_type);
		service_shopdetail_address				= (IMobileTextView)findViewById(R.id.service_shopdetail_address);
		service_shopdetail_officehour			= (IMobileTextView)findViewById(R.id.service_shopdetail_officehour);
		service_shopdetail_phone				= (IMobileTextView)findViewById(R.id.service_shopdetail_phone);
		service_shopdetail_img_map_label 		= (IMobileTextView)findViewById(R.id.service_shopdetail_img_map_label);
		service_shopdetail_nearme_frame			= (LinearLayout)findViewById(R.id.service_shopdetail_nearme_frame);
		service_shopdetail_nearmelist_frame		= (LinearLayout)findViewById(R.id.service_shopdetail_nearmelist_frame);
		
		//IMAGE
		thumb_bmp			= BitmapFactory.decodeResource(getResources(), R.drawable.ic_imobile_shop);
		// The placeholder's pixel size becomes the target size the loader uses for the remote
		// cover image.
		width_template		= thumb_bmp.getWidth();
		height_template		= thumb_bmp.getHeight();		
		service_shopdetail_img.setTag(String.valueOf(data.get("cover")));
		// The bundled placeholder is shown first; DisplayImage then loads the cover URL into the
		// same view.
		service_shopdetail_img.setImageResource(R.drawable.ic_imobile_shop);
		imgLoader.DisplayImage(String.valueOf(data.get("cover")), this, service_shopdetail_img, width_template, height_template, R.drawable.ic_imobile_shop);
					
		//GOOGLE-MAP
		thumb_bmp			= BitmapFactory.decodeResource(getResources(), R.drawable.ic_map);
		// The map placeholder's size is reused as the requested map size. For example, a 300x200
		// placeholder yields "size=300x200".
		width_template		= thumb_bmp.getWidth();
		height_template		= thumb_bmp.getHeight();
		
		//no location
		if (String.valueOf(data.get("latitude")).equalsIgnoreCase("") && String.valueOf(data.get("longitude")).equalsIgnoreCase(""))
		{
			service_shopdetail_img_map.setVisibility(View.GONE);
			service_shopdetail_img_map_label.setVisibility(View.GONE);
		}
		else//google map
		{
			// Builds a Google Static Maps request at zoom 16 with one red marker labelled S. "%7C"
			// is the URL-encoded pipe that separates marker options. For example, latitude 13.7
			// and longitude 100.5 end the marker as "...S%7C13.7,100.5".
			StringBuffer static_googlemap_api = new StringBuffer();			
			static_googlemap_api.append("http://maps.googleapis.com/maps/api/staticmap?");
			static_googlemap_api.append("zoom=16&");
			static_googlemap_api.append("size="+width_template+"x"+height_template+"&");
			static_googlemap_api.append("maptype=roadmap&");
			static_googlemap_api.append("markers=color:red%7Clabel:S%7C");
			static_googlemap_api.append(data.get("latitude")+","+data.get("longitude"));
			static_googlemap_api.append("&sensor=false");
			
			Global.printLog("Google Map", static_googlemap_api.toString(), true);
			
			service_shopdetail_img_map.setTag(static_googlemap_api.toString());
			// As with the cover, the placeholder shows until the loader replaces it with the
			// fetched map.
			service_shopdetail_img_map.setImageResource(R.drawable.ic_map);
			imgLoader.DisplayImage(static_googlemap_api.toString(), this, service_shopdetail_img_map, width_template, height_template, R.drawable.ic_map);
		}
		
		//TEXTVIEW
		service_shopdetail_title.setText(String.valueOf(data.get("title")));
		service_shopdetail_type.setText(String.valueOf(data.get("cat_name")));
		// Only the label prefix, from index 0 to the label's length, is coloured black. The space
		// and the value keep the view's own colour; for an 8-character label, characters 0–7 are
		// black.
		wordtoSpan = new SpannableString(getString(R.string.service_shop_06)+" " + data.get("address"));        
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getString(R.string.service_shop_06).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 		
		service_shopdetail_address.setText(wordtoSpan);
		
		wordtoSpan = new SpannableString(getString(R.string.service_shop_07)+" " + data.get("time"));        
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getString(R.string.service_shop_07).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 		
		service_shopdetail_officehour.setText(wordtoSpan);
		
		wordtoSpan = new SpannableString(getString(R.string.service_shop_08)+" " + data.get("tel"));        
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getString(R.string.service_shop_08).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 		
		service_shopdetail_phone.setText(wordtoSpan);
		
		//call event
		service_shopdetail_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] tel = String.valueOf(data.get("tel")).trim().split(",");
				if(tel.length == 1)openCallDialog(tel[0].trim());
				else openPhoneDialog(getString(R.string.dialog_show_choose_call), tel);				
			}			
		});	
		
		// Revealed only after every field is set, so a partly filled screen never shows.
		service_shopdetail_frame.setVisibility(View.VISIBLE);
		
		// The listener is attached in both branches; when the map view is gone it cannot receive
		// taps.
		service_shopdetail_img_map.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				openMapDialog(String.valueOf(data.get("title")), String.valueOf(data.get("latitude")), String.valueOf(data.get("longitude")));				
			}
		});		

		// Each nearby entry becomes its own row view appended to the list frame. Existing children
		// are not removed here.
		if(nearme_data!=null)
		{
			service_shopdetail_nearme_frame.setVisibility(View.VISIBLE);
			service_shopdetail_nearmelist_frame.setVisibility(View.VISIBLE);
			
			HashMap<String, Object> nearme_shop = null;
			for (int i = 0; i < nearme_data.size(); i++) 
			{
				nearme_shop = nearme_data.get(i);
				nearme_list = new ViewServiceNearMeShopList(this, nearme_shop);
				service_shopdetail_nearmelist_frame.addView(nearme_list);
			}
		}
		else
		{
			service_shopdetail_nearme_frame.setVisibility(View.GONE);
			service_shopdetail_nearmelist_frame.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onHttpError(final String msg) 
	{
		// The error message is handled on the main thread through the handler. Progress is always
		// hidden, but a dialog appears only for the two exact messages below, compared without
		// regard to case.
		handler.post(new Runnable() {
			@Override
			public void run() {	
				//ProgressBar
				onSetPRogressVisibility(false);
				
				//Alert Dialog
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")){
					Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_01), getString(R.string.btn_ok));
				}else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding."))
				{
					Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_02), getString(R.string.btn_ok));
				}
			}
	    });
	}

	@Override
	public void onHttpSuccess(String data, String connection_key) {		
		// A final copy of the response body so the runnable below can capture it.
		final String response = data;		
		// Parsing and rendering run on the UI thread because render and the dialogs touch views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{	
					try {	
						
						json 	= new JSONParser(ServiceShopDetailActivity.this, response);
						result	= json.convertJson2HashMap();
						
						// Two status checks must both equal "200": the outer "res-code", then
						// "header.code". Each failure shows its own server message in a dialog.
						if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200"))
						{
							HashMap<String, Object> header = (HashMap<String, Object>)result.get("header");
							if(String.valueOf(header.get("code")).equalsIgnoreCase("200"))
							{
								HashMap<String, Object> data = (HashMap<String, Object>)result.get("data");								
								// Only the first element of "data.rows" is shown. An empty list
								// throws here, and the outer catch shows the error dialog.
								HashMap<String, Object> dataObj = ((List<HashMap<String, Object>>)data.get("rows")).get(0);
								
								List<HashMap<String, Object>> data_nearme = null;
								// "nearme" is optional; when absent, render receives null and
								// hides the nearby section.
								if(data.get("nearme")!=null)data_nearme = (List<HashMap<String, Object>>)data.get("nearme");
			        			
					  			render(dataObj, data_nearme);												
							}
							else
							{
								Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), String.valueOf(header.get("message")), getString(R.string.btn_ok));
							}							
						}
						else
						{
							Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
						}
						
					} catch (JSONException e) {
						Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
					}
				}catch(Exception e)
				{
					Global.openDialogCommonType_1(ServiceShopDetailActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
				}
				
				// Placed after both catch blocks, so the progress indicator stops on success, on a
				// server error and on any exception.
				onSetPRogressVisibility(false);
			}	            
	    });		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// Reuses the shared action-bar menu but hides the about item on this screen.
		menu.findItem(R.id.home_btn_about).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the activity. The about item is consumed with no action. The user
        // item logs a "view profile" event for this page and opens the login screen.
        switch (item.getItemId()) {    		
    		case android.R.id.home:
    			finish();
    			return true;
    		case R.id.home_btn_about:
            return true;
            case R.id.home_btn_user:
            	
        		HashMap<String, String> map = new HashMap<String, String>();
        	    map.put("page", "service.shop.detail");    	    
        	    FlurryAgent.logEvent("view profile", map);
        	    
				Global.openLoginActivity(ServiceShopDetailActivity.this);  
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	private void onSetPRogressVisibility(boolean enable)
	{
		// A wrapper for the indeterminate progress spinner requested in onCreate.
		setProgressBarIndeterminateVisibility(enable);
	}
	
	/**
	 * Builds a chooser dialog with one tappable row per number. The dialog is created before the
	 * rows, so each row's listener can dismiss it after opening the call confirmation.
	 */
	private void openPhoneDialog(String title, String[] tel)
	{
		//init
		final AlertDialog dialog;

		//Inflate layout
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_common_type_3, null);
		
		//title
		IMobileTextView dialog_common_type_3_title = (IMobileTextView)v.findViewById(R.id.dialog_common_type_3_title);
		dialog_common_type_3_title.setText(title);
		
		//Body
		LinearLayout body_frame = (LinearLayout)v.findViewById(R.id.dialog_common_type_3_body_frame);	
		
		//Show Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();

		IMobileTextView text;		
		// Rows are added in the order the numbers were split from "tel".
		for (int i = 0; i < tel.length; i++) 
		{	
		     text = new IMobileTextView(this);     
		     text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		     text.setPadding(10, 25, 10, 25);
		     text.setGravity(Gravity.CENTER);
		     text.setTextColor(Color.BLACK);
		     text.setTextSize(25);
		     text.setBackgroundResource(R.drawable.dialog_common_btn_type_3);
		     text.setText(tel[i].trim());
		     // The trimmed number is stored as the tag and read back in onClick, so every row's
		     // listener dials its own number.
		     text.setTag(tel[i].trim());
		     text.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					openCallDialog(String.valueOf(v.getTag()));
					if(dialog!=null)dialog.dismiss();					
				}
		     });		     
		     
		     body_frame.addView(text);
		}	
		
		//OK
		RelativeLayout dialog_common_type_3_btn_ok = (RelativeLayout)v.findViewById(R.id.dialog_common_type_3_btn_ok);
		// The OK button is hidden; the dialog closes only when a number is picked or it is
		// dismissed from outside.
		dialog_common_type_3_btn_ok.setVisibility(View.GONE);
		
		dialog.show();
	}
		
	/**
	 * Asks the user to confirm, then opens a map app. The title parameter shadows the field, so
	 * the analytics event below records the shop title from the response, not the intent title.
	 */
	private void openMapDialog(final String title, final String latitude, final String longitude)
	{
		//init
		final AlertDialog dialog;
		
		//Inflate layout
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_common_type_2, null);
		
		//Layout
		IMobileTextView dialog_common_type_2_title 		= (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(getString(R.string.main_menu_title_002));
		
		IMobileTextView dialog_common_type_2_text_msg 	= (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_text_msg);
		dialog_common_type_2_text_msg.setText(getString(R.string.dialog_show_map));
				
		//Show Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		
		IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(getString(R.string.btn_confirm));
		RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout)v.findViewById(R.id.dialog_common_type_2_btn_ok);				
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				
			    // For example, latitude 13.7, longitude 100.5 and title "Shop A" give
			    // "geo:13.7,100.5?q=13.7%2C100.5(Shop%20A)&z=16". Uri.encode escapes the comma and
			    // space but leaves the parentheses.
			    String uriBegin = "geo:" + latitude + "," + longitude;  
			    String query = latitude + "," + longitude + "(" + title + ")";  
			    String encodedQuery = Uri.encode(query);
			    String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";  						
			    Uri uri = Uri.parse(uriString);
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);				    
			    
			    HashMap<String, String> map = new HashMap<String, String>();
				map.put("shopid", id);
				map.put("type", type);    	    
				map.put("title", title);
				// The "shop route" event is logged before the map app is started.
				FlurryAgent.logEvent("shop route", map);
				Log.d("test", "shop detail route flurry " + map);
				
			    startActivity(intent);						

				// The dialog is closed only after startActivity returns.
				if(dialog!=null)dialog.dismiss();
				
			}
		});
		
		IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(getString(R.string.btn_cancel));
		RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout)v.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(dialog!=null)dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Asks the user to confirm a call to one number; the message shows the number after the prompt
	 * text.
	 */
	private void openCallDialog(final String phone)
	{
		//init
		final AlertDialog dialog;
		
		//Inflate layout
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_common_type_2, null);
		
		//Layout
		IMobileTextView dialog_common_type_2_title 		= (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(getString(R.string.main_menu_title_002));
		
		IMobileTextView dialog_common_type_2_text_msg 	= (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_text_msg);
		dialog_common_type_2_text_msg.setText(getString(R.string.dialog_show_call) + " " + phone);
				
		//Show Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		
		IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(getString(R.string.btn_call));
		RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout)v.findViewById(R.id.dialog_common_type_2_btn_ok);				
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Unlike the map dialog, "title" here is the intent's title field, because this
				// method has no parameter of that name.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("shopid", id);
				map.put("type", type);    	    
				map.put("title", title);
				FlurryAgent.logEvent("shop call", map);
				Log.d("test", "shop detail call flurry " + map);
				
				// Global.startCall receives the confirmed number; the dialog then closes.
				Global.startCall(ServiceShopDetailActivity.this, String.valueOf(phone));
				if(dialog!=null)dialog.dismiss();
			}
		});
		
		IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView)v.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(getString(R.string.btn_cancel));
		RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout)v.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(dialog!=null)dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
