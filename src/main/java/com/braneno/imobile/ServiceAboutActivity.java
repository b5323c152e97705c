/*
 * Shows a service "about" screen filled from a remote contact record. onCreate logs an analytics
 * event, builds the HTTP connection with its cache and listener, then calls init(), which hides
 * the content frames and sends a GET request with the spinner on. The connection reports back
 * through onHttpSuccess or onHttpError, and both move their work onto the UI thread. A response
 * whose outer res-code and header code are both "200" goes to render(), which fills the logo,
 * texts and link buttons and reveals the frames. Each button keeps its target in its view tag and
 * reads it back on click; the hotline button asks for confirmation in openCallDialog before
 * dialing.
 */
package com.braneno.imobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.TelephonyInfo;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The activity is its own HTTP listener, so onCreate must register it with setOnHttpListener(this)
 * before init() calls send(), or the response would have nowhere to go.
 */
public class ServiceAboutActivity extends Activity implements UtilHttpConnection.OnHttpListener {
	 
		private LinearLayout service_about_top_frame;
		private ScrollView service_about_body_frame;
		private ImageView service_hotline_btn_contactus;
		
		private ImageView service_img_thumbnail;
		private IMobileTextView service_text_01;
		private IMobileTextView service_text_02;
		private IMobileTextView service_about_btn_fb;
		private IMobileTextView service_about_btn_tw;
		private IMobileTextView service_about_btn_ig;
		private IMobileTextView service_about_btn_yt;
		private IMobileTextView service_about_btn_website;
		
		
		
		private JSONParser json;
	    private CacheObj cache;
		private int cache_timeout = 1;
		private UtilHttpConnection connection;
		private HashMap<String, Object> result;
		private Imageloader imgLoader;

		private String imei;
		private String brand;
		private String model;
		
		/**
		 * Decoded once in onCreate only to be measured: its width and height are kept below and
		 * passed to the image loader as the size for the remote logo that replaces it.
		 */
		private Bitmap thumb_bmp = null;
		private int width_template = 0;
		private int height_template = 0;
		
	    /**
	     * Built during field initialisation, which for an Activity happens on the main thread, so
	     * Runnables posted to it from onHttpError run on the UI thread.
	     */
	    Handler handler = new Handler();

	    private final boolean LOGGER = false; 
	    
	    @Override
		public void onDestroy() {
			super.onDestroy();
		}
	    @Override
		public boolean onKeyDown(int Key_Code, KeyEvent event) {
			switch(Key_Code) {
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
			// Opened here and closed in onStop, so each period the screen is visible counts as one
			// analytics session.
			FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));  
		}

	    @Override
		protected void onStop()
		{
			super.onStop();
			FlurryAgent.onEndSession(this);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must be called before setContentView, because window features cannot be requested
			// once content is set; onSetPRogressVisibility depends on this feature to show its
			// spinner.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.activity_service_about);
			
			imei = TelephonyInfo.getImei(this);
			brand = android.os.Build.BRAND;
			model = android.os.Build.MODEL;
			
			// The same device identity is reused later by the hotline click handler, which reads
			// the imei, brand and model fields set just above.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("feature", "service");
			params.put("imei",imei);
			params.put("brand",brand);
			params.put("model",model);
			FlurryAgent.logEvent("service about open", params);
			Log.d("test", "service about vendor flurry " + params);

			// The spinner stays off until init() actually sends the request.
			onSetPRogressVisibility(false);
			
			cache = new CacheObj(this,getString(R.string.cache_name));
			cache_timeout = 1;	
			
			// Decoding the placeholder here means the logo size is known before render() ever
			// runs.
			thumb_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_hotline_imobile);
			width_template = thumb_bmp.getWidth();
			height_template = thumb_bmp.getHeight();
			
			imgLoader = new Imageloader(this,getString(R.string.cache_name));
			
			connection = new UtilHttpConnection(this);
			connection.setOnHttpListener(this);
			if(cache != null) {
				connection.setCache(cache,getString(R.string.cache_name), cache_timeout);
			}
			
			// Must run last, because init() sends the request straight away and needs the
			// connection, its listener and its cache already set.
			init();
		}
//----- Method -------------------------------------------------------------------------------------------------------------------------//
		private void init() {
			
			// The title view belongs to the platform's action bar, so its id is looked up by name
			// in the system resources instead of through R.
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
				title.setTypeface(Global.setActionBarFont(this));
				title.setTextSize(17);
				title.setPadding(0, 10, 0, 0);
			}
						
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
			getActionBar().setTitle(getString(R.string.service_menu_004));
			getActionBar().setIcon(R.drawable.btn_home);
			service_about_top_frame = (LinearLayout) findViewById(R.id.service_about_top_frame);
			service_about_body_frame = (ScrollView) findViewById(R.id.service_about_body_frame);
			service_hotline_btn_contactus = (ImageView) findViewById(R.id.service_hotline_btn_contactus);
			
			// All three frames stay hidden until render() runs, so no empty layout is shown while
			// the request is pending or if it fails.
			service_about_top_frame.setVisibility(View.GONE);
			service_about_body_frame.setVisibility(View.GONE);	
			service_hotline_btn_contactus.setVisibility(View.GONE);
			
			connection.clearCache(false);
			connection.setMethod(UtilHttpConnection.METHOD_GET);
		    connection.setURL("https://api.phonevendor.example/service/contactus", "service_about");
		    // The spinner is switched on after sending; it is switched off by onHttpError, by
		    // render(), or at the end of onHttpSuccess.
		    connection.send(false);
		    onSetPRogressVisibility(true);
		    
		}

		/**
		 * Called on the UI thread from onHttpSuccess with the "data" map. Every value is read
		 * through String.valueOf, so a missing key shows the text "null" instead of throwing. A
		 * null data_obj throws on the first get, and the catch in onHttpSuccess shows the error
		 * dialog.
		 */
		private void render(final HashMap<String, Object> data_obj) { 
			onSetPRogressVisibility(false);
			service_about_top_frame.setVisibility(View.VISIBLE);
			service_about_body_frame.setVisibility(View.VISIBLE);
			service_hotline_btn_contactus.setVisibility(View.VISIBLE);
			
			
			service_img_thumbnail = (ImageView) findViewById(R.id.service_img_thumbnail);
			service_text_01 = (IMobileTextView) findViewById(R.id.service_text_01);
			service_text_02 = (IMobileTextView) findViewById(R.id.service_text_02);
			
			service_img_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			service_img_thumbnail.setTag(String.valueOf(data_obj.get("logo")));
			// The placeholder is shown first; DisplayImage then loads the logo URL into the same
			// view at the placeholder's measured size, and falls back to the same drawable.
			service_img_thumbnail.setImageResource(R.drawable.ic_hotline_imobile);
			
			
	       
			imgLoader.DisplayImage(String.valueOf(data_obj.get("logo")), this, service_img_thumbnail, width_template, height_template, R.drawable.ic_hotline_imobile);
			service_text_01.setText(String.valueOf(data_obj.get("companyName")));
			service_text_02.setText(String.valueOf(data_obj.get("desc")));
			
			service_about_btn_website = (IMobileTextView) findViewById(R.id.service_about_btn_website);
			Spannable wordtoSpan = new SpannableString(getString(R.string.service_about_02)+" "+data_obj.get("website")); 
			// The blue span starts at the label's length and runs to the end. For example, with
			// label "Web:" (4 chars) and website "x.com", the text "Web: x.com" has length 10, so
			// chars 4 to 10 turn blue: the separating space and the address.
			wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), getString(R.string.service_about_02).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			service_about_btn_website.setText(wordtoSpan);   
			// The tag holds only the raw website value, without the label, so the click below
			// opens just the address.
			service_about_btn_website.setTag(String.valueOf(data_obj.get("website")));
			service_about_btn_website.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("social", "web");
					params.put("feature", "service");
					FlurryAgent.logEvent("open social", params);
					
					Global.openExternalLink(ServiceAboutActivity.this, String.valueOf(v.getTag()));
				}
			});
			
			
			// Each social button follows the same pattern: its URL sits in the view tag, and a
			// click logs "open social" with a short code before Global opens the link.
			service_about_btn_fb = (IMobileTextView) findViewById(R.id.service_about_btn_fb);
			service_about_btn_fb.setTag(String.valueOf(data_obj.get("fb")));
			service_about_btn_fb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("social", "fb");
					params.put("feature", "service");
					FlurryAgent.logEvent("open social", params);
					
					Global.openExternalLink(ServiceAboutActivity.this, String.valueOf(v.getTag()));
				}
			});
						
			service_about_btn_tw = (IMobileTextView) findViewById(R.id.service_about_btn_tw);
			service_about_btn_tw.setTag(String.valueOf(data_obj.get("tw")));
			service_about_btn_tw.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("social", "tw");
					params.put("feature", "service");
					FlurryAgent.logEvent("open social", params);
					
					Global.openExternalLink(ServiceAboutActivity.this, String.valueOf(v.getTag()));
				}
			});
						
			service_about_btn_yt = (IMobileTextView) findViewById(R.id.service_about_btn_yt);
			service_about_btn_yt.setTag(String.valueOf(data_obj.get("yt")));
			service_about_btn_yt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("social", "yt");
					params.put("feature", "service");
					FlurryAgent.logEvent("open social", params);
					
					Global.openExternalLink(ServiceAboutActivity.this, String.valueOf(v.getTag()));
				}
			});
			
			service_about_btn_ig = (IMobileTextView) findViewById(R.id.service_about_btn_ig);
			service_about_btn_ig.setTag(String.valueOf(data_obj.get("ig")));
			service_about_btn_ig.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("social", "ig");
					params.put("feature", "service");
					FlurryAgent.logEvent("open social", params);
					
					Global.openExternalLink(ServiceAboutActivity.this, String.valueOf(v.getTag()));
				}
			});
						
			// The hotline number is kept in the tag. A click logs the device identity and then
			// asks for confirmation in openCallDialog instead of dialing at once.
			service_hotline_btn_contactus.setTag(String.valueOf(data_obj.get("hotline")));
			service_hotline_btn_contactus.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("feature", "service");
					params.put("imei",imei);
					params.put("brand",brand);
					params.put("model",model);
					FlurryAgent.logEvent("service about callcenter", params);
					Log.d("test", "service about vendor flurry " + params);
					
					openCallDialog(String.valueOf(v.getTag())); 
				}
			});
						
		}

		// Action Bar
		@Override
		 public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.main_activity_actions, menu);
			(menu.findItem(R.id.home_btn_about)).setVisible(false);
        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
            boolean ret = true;
             switch (item.getItemId()) {
                 case R.id.home_btn_user:

                	 HashMap<String, String> params = new HashMap<String, String>();
     	 	  		 params.put("page", "service.about");
     	 	  		 FlurryAgent.logEvent("view profile", params);
                	 Global.openLoginActivity(this);
                	 break;
                 case R.id.home_btn_about:
                	 break;
                 
                 // This is the up arrow enabled in init(); it closes the screen the same way the
                 // back key does.
                 case android.R.id.home:
                	 finish();
                	 break;
                 default:
                     ret = super.onOptionsItemSelected(item);
                     break;
             }
             return ret;
	     }    
		
//--------- Http Respond Method ---------------------------------------------------------------
		@Override
		public void onHttpError(final String msg) {
			// The error may arrive off the main thread, so the work is posted to the UI-thread
			// handler. Only these two messages, matched case-insensitively, open a dialog; any
			// other message just hides the spinner.
			handler.post(new Runnable() {
	            public void run() {
	            	onSetPRogressVisibility(false);
					if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
						Global.openDialogCommonType_1(ServiceAboutActivity.this,
								getString(R.string.main_menu_title_002),
								getString(R.string.error_msg_01),
								getString(R.string.btn_ok));
						
					} else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
						Global.openDialogCommonType_1(ServiceAboutActivity.this,
								getString(R.string.main_menu_title_002),
								getString(R.string.error_msg_02),
								getString(R.string.btn_ok));
					}
	            }
	        });	
		}

		@Override
		public void onHttpSuccess(final String data, final String connection_key) {
			// Parsing and view updates run on the UI thread. Status is checked on two levels,
			// first the result's "res-code" and then the header's "code", both compared as strings
			// to "200". Only when both match is the data rendered; otherwise the failing level's
			// message is shown in a dialog.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						json = new JSONParser(ServiceAboutActivity.this,data);
						result = json.convertJson2HashMap();
						if(result != null) {
					    	if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
					    		// This is an unchecked cast: a header that is not a map, or is
					    		// missing, throws, and the generic catch below shows the error dialog.
					    		HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
					    		if(String.valueOf(header.get("code")).equalsIgnoreCase("200")) {
									HashMap<String, Object> data_obj = (HashMap<String, Object>) result.get("data");
									render(data_obj);

					    		} else {
					    			Global.openDialogCommonType_1(ServiceAboutActivity.this,
					    					getString(R.string.main_menu_title_002),
											String.valueOf(header.get("message")),
											getString(R.string.btn_ok));
					    			
					    		}
					    	} else {
					    		Global.openDialogCommonType_1(ServiceAboutActivity.this,
										getString(R.string.main_menu_title_002),
										String.valueOf(result.get("res-description")),
										getString(R.string.btn_ok));
					    	}
						}										
					} catch(JSONException jsex) {
						Global.openDialogCommonType_1(ServiceAboutActivity.this,
								getString(R.string.main_menu_title_002),
								getString(R.string.error_msg_15),
								getString(R.string.btn_ok));
					} catch(Exception ex) {						
						Global.openDialogCommonType_1(ServiceAboutActivity.this,
								getString(R.string.main_menu_title_002),
								getString(R.string.error_msg_15),
								getString(R.string.btn_ok));
					}
					// Reached after rendering, after an error dialog, after a null result and
					// after any caught exception, so the spinner is cleared in every path.
					onSetPRogressVisibility(false);
				}						
			});
		}
		
		/**
		 * Wraps the window-level spinner, which only works because onCreate requested
		 * FEATURE_INDETERMINATE_PROGRESS.
		 */
		private void onSetPRogressVisibility(boolean enable) {
			setProgressBarIndeterminateVisibility(enable);
		}
		
		@SuppressLint("InflateParams")
		private void openCallDialog(final String phone) {
			LayoutInflater inflaterDia = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with no parent, because the dialog supplies its own
			// container; SuppressLint silences the warning about the null root.
			final View v = inflaterDia.inflate(R.layout.dialog_common_type_2,null);
			
			final IMobileTextView dialog_common_type_2_title = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_title);
			dialog_common_type_2_title.setText(getString(R.string.main_menu_title_002));
			
			final IMobileTextView dialog_common_type_2_text_msg = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_text_msg);
			dialog_common_type_2_text_msg.setText(getString(R.string.dialog_show_callcenter));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(v);
			// The dialog is created before the listeners are attached, so both button handlers can
			// capture it and dismiss it.
			final AlertDialog dialog = builder.create();
			
			IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_ok_text);
			dialog_common_type_2_btn_ok_text.setText(getString(R.string.btn_call));
			
			RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_ok);
			dialog_common_type_2_btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The call is started first and the dialog dismissed afterwards; the number
					// reaches Global as the tag string captured when the dialog was opened.
					Global.startCall(ServiceAboutActivity.this,String.valueOf(phone));
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			
			IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
			dialog_common_type_2_btn_cancel_text.setText(getString(R.string.btn_cancel));
			
			RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_cancel);
			dialog_common_type_2_btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			
			dialog.show();
		}
}
