/*
 * Shows the warranty record for this device: on creation it sends a GET request with the device
 * IMEI appended to the URL and shows the progress indicator, and the HTTP listener callbacks parse
 * the reply on the UI thread. A reply whose inner code is "200" fills the body frame with labelled
 * fields, and any other inner code fills the error frame with the server's description and keeps a
 * call-center number from it. Tapping that message opens a confirm dialog whose call button dials
 * the stored number, so the call button relies on an error reply having been rendered first.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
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
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.TelephonyInfo;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

import org.json.JSONException;

public class ServiceWarrantyActivity extends Activity implements UtilHttpConnection.OnHttpListener, View.OnClickListener{
	
	/**
	 * Built with the activity on the main thread, so runnables posted here from onHttpError run on
	 * the UI thread.
	 */
	Handler handler = new Handler();
	private final boolean LOGGER = true;	
	private CacheObj cache;
	private int cache_timeout;
	private UtilHttpConnection connection;
	private HashMap<String, Object> result;
	private JSONParser json;
	private RelativeLayout service_warranty_body_frame;
	private IMobileTextView service_warranty_text_phone,service_warranty_text_customer,
			service_warranty_text_date,service_warranty_text_startdate,
			service_warranty_text_enddate;
	private Spannable wordtoSpan;
	private IMobileTextView service_warranty_error_msg;
	private LinearLayout service_warranty_error_frame;
	/**
	 * Static and null until rendererror runs, and read by onClick and by the static dialog's call
	 * button rather than passed to them.
	 */
	public static String call_center;
	public String[] tel_number;
	@Override
    public void onDestroy(){
    	super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every key returns false; only the back key also finishes the activity.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		finish();	
    	}
	    return false;
	}
	
	@Override
	protected void onStart()
	{
	   super.onStart();
	   // The session opened here is ended in onStop, so each start and stop pair wraps one
	   // analytics session.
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
		// Must be requested before setContentView, or the window feature cannot be added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_service_warranty);
		HashMap<String, String> arrayParams = new HashMap<String, String>();
    	arrayParams.put("service", "warranty");
	    FlurryAgent.logEvent("service open",arrayParams);
		setProgressBarIndeterminateVisibility(false);
		cache = new CacheObj(this,this.getString(R.string.cache_name));
		cache_timeout = 1;
    	connection = new UtilHttpConnection(this);
    	// The listener is set before init calls send, so the reply always reaches onHttpSuccess or
    	// onHttpError on this activity.
    	connection.setOnHttpListener(this);
    	init();
	}
	
	private void init()
	{
		// The action bar title view has no public id in this app's resources, so it is looked up
		// by name among the platform's system ids.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);		
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);		
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.action_bar_bg)));		
		getActionBar().setTitle(this.getString(R.string.service_menu_003));
		getActionBar().setIcon(R.drawable.btn_home);
		service_warranty_error_frame = (LinearLayout) findViewById(R.id.service_warranty_error_frame);
		service_warranty_body_frame = (RelativeLayout) findViewById(R.id.service_warranty_body_frame);
		service_warranty_error_msg = (IMobileTextView) findViewById(R.id.service_warranty_error_msg);
		service_warranty_error_msg.setOnClickListener(this);
		service_warranty_text_phone = (IMobileTextView) findViewById(R.id.service_warranty_text_phone);
		service_warranty_text_customer = (IMobileTextView) findViewById(R.id.service_warranty_text_customer);
		service_warranty_text_date = (IMobileTextView) findViewById(R.id.service_warranty_text_date);
		service_warranty_text_startdate = (IMobileTextView) findViewById(R.id.service_warranty_text_startdate);
		service_warranty_text_enddate = (IMobileTextView) findViewById(R.id.service_warranty_text_enddate);		
		// Both frames start hidden and only one is shown once a reply is parsed, so a failed
		// request leaves just the action bar visible.
		service_warranty_body_frame.setVisibility(View.GONE);
		service_warranty_error_frame.setVisibility(View.GONE);
		connection.clearCache(false);
		connection.setMethod(UtilHttpConnection.METHOD_GET);		
        String imei = TelephonyInfo.getImei(this);		
		// The second argument tags the request and comes back as connection_key in onHttpSuccess,
		// which does not check it.
		connection.setURL("https://www.warranty-service.example/RestServiceImpL.svc/gswarr/"+imei,"service_warranty");
    	connection.send(true);
    	onSetPRogressVisibility(true);
	}
	
	private void rendererror(HashMap<String, Object> data)
	{
		service_warranty_error_frame.setVisibility(View.VISIBLE);
		// The description is read as String.valueOf, so a missing key gives the text "null"
		// instead of throwing.
		wordtoSpan = new SpannableString(String.valueOf(data.get("description")));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), String.valueOf(data.get("description")).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_warranty_error_msg.setText(wordtoSpan);
		String tel_number_temp = String.valueOf(data.get("description"));
    	Log.d("test", "tel_number_temp:"+tel_number_temp);
    	// The call center number is taken from the first "0" of the description to its end; a
    	// description without one falls back to the app's own call center number
    	tel_number = tel_number_temp.split("0", 2);
    	call_center = tel_number.length > 1 ? "0"+tel_number[1] : getString(R.string.call_center);
	}
	
	private void render(HashMap<String, Object> data)
	{
		service_warranty_body_frame.setVisibility(View.VISIBLE);
		// Each row joins a label resource, a space and a value, then greys everything after the
		// label, so a label of length 6 leaves indexes 0 to 5 in the view's color and greys from 6
		// on.
		wordtoSpan = new SpannableString(this.getString(R.string.service_warranty_01)+" "+data.get("item_text"));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF858585), getString(R.string.service_warranty_01).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    service_warranty_text_phone.setText(wordtoSpan);
		wordtoSpan = new SpannableString(this.getString(R.string.service_warranty_02)+" "+data.get("buyer_name"));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF858585), getString(R.string.service_warranty_02).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    service_warranty_text_customer.setText(wordtoSpan);
		// The three date fields go through Global.convertDateTime on their string value, while
		// item_text and buyer_name are appended as they are.
		wordtoSpan = new SpannableString(this.getString(R.string.service_warranty_03)+" "+Global.convertDateTime(String.valueOf(data.get("buyer_date"))));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF858585), getString(R.string.service_warranty_03).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    service_warranty_text_date.setText(wordtoSpan);
		wordtoSpan = new SpannableString(this.getString(R.string.service_warranty_04)+" "+Global.convertDateTime(String.valueOf(data.get("warr_start_date"))));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF858585), getString(R.string.service_warranty_04).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    service_warranty_text_startdate.setText(wordtoSpan);
		wordtoSpan = new SpannableString(this.getString(R.string.service_warranty_05)+" "+Global.convertDateTime(String.valueOf(data.get("warr_end_date"))));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF858585), getString(R.string.service_warranty_05).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    service_warranty_text_enddate.setText(wordtoSpan);
	}

	@Override
	public void onHttpError(final String msg) {
		// The listener may call back on a worker thread, so the progress change and dialogs go
		// through the handler.
		handler.post(new Runnable() {
			public void run() {
				onSetPRogressVisibility(false);
				// Only these two exact messages, matched without regard to case, open a dialog;
				// any other error just hides the progress indicator.
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!"))
		    	{
		    		Global.openDialogCommonType_1(ServiceWarrantyActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_01), getString(R.string.btn_ok));
		    	}
		    	else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding."))
		    	{
		    		Global.openDialogCommonType_1(ServiceWarrantyActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_02), getString(R.string.btn_ok));
		    	}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try
    			{
    				try
    				{    				
		    				// The reply is parsed twice: the outer map carries res-code and
		    				// GWARRANTYResult, and GWARRANTYResult is itself a JSON string holding
		    				// code plus either the warranty fields or a description.
		    				json = new JSONParser(ServiceWarrantyActivity.this, data);
		    	    		result = json.convertJson2HashMap();
	    	    			// A res-code other than "200" leaves both frames hidden and shows the
	    	    			// server's res-description in a dialog.
	    	    			if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200"))
	    	        		{
	    	    				String statusObj = String.valueOf(result.get("GWARRANTYResult"));    
	    	    				 json = new JSONParser(ServiceWarrantyActivity.this, statusObj);
	    	    	    		 result = json.convertJson2HashMap();
	    	    	    		 if(String.valueOf(result.get("code")).equalsIgnoreCase("200"))
	    	    	        		{
	    	    	    			 	render(result);
	    	    	        		}
	    	    	    		 else
	    	    	    		 {
	    	    	    			 rendererror(result); 
	    	    	    		 }
	    	        		}
	    	    			
	    	    			else
	    	        		{
	    	        					Global.openDialogCommonType_1(ServiceWarrantyActivity.this, getString(R.string.main_menu_title_002), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
	    	        		}
    			}catch(JSONException jse){
    				Global.openDialogCommonType_1(ServiceWarrantyActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
    			}
    			}
    			catch(Exception e){
    				Global.openDialogCommonType_1(ServiceWarrantyActivity.this, getString(R.string.main_menu_title_002), getString(R.string.error_msg_15), getString(R.string.btn_ok));
    			}
    			// Runs after both catch blocks, so the progress indicator is hidden even when
    			// parsing throws and nothing is rendered.
    			onSetPRogressVisibility(false);
    		}
		});
	}
	
	private void onSetPRogressVisibility(boolean enable)
	{
		this.setProgressBarIndeterminateVisibility(enable);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
	    // The shared menu is reused here with the about item hidden, which is why its case below
	    // only returns true.
	    menu.findItem(R.id.home_btn_about).setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action bar item clicks here.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
		        // Breaking out of the switch reaches the final return true, marking the home press
		        // as handled.
		        break;
	    	case R.id.home_btn_user:
	    		HashMap<String, String> arrayParams = new HashMap<String, String>();
	    		arrayParams.put("page", "service.warranty");
	  	        FlurryAgent.logEvent("view profile",arrayParams);
	    		// Logs the profile view under this screen's page name before opening the login
	    		// screen.
	    		Global.openLoginActivity(this);
		        return true;
	        case R.id.home_btn_about:
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_warranty_error_msg:
			// The number is appended to the message for display, while the dialog's call button
			// reads call_center itself.
			openDialogCommonType_1_and_Close(this, getString(R.string.main_menu_title_002), getString(R.string.dialog_confirm_call)+" "+call_center, getString(R.string.btn_call), getString(R.string.btn_cancel));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a two-button dialog from a custom layout; the call button starts a call to the static
	 * call_center and then dismisses, and the cancel button only dismisses.
	 */
	public static void openDialogCommonType_1_and_Close(final Context context,String title,String msg,String btn_call,String btn_cancel)
	{	
		LayoutInflater factory = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);					
		View v = factory.inflate(R.layout.dialog_common_type_2, null);
		IMobileTextView dialog_common_type_2_title = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(title);
		IMobileTextView dialog_common_type_2_text_msg = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_text_msg);
		dialog_common_type_2_text_msg.setText(msg);					
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
		dialog_builder.setView(v);				
		// The dialog is created before the button listeners are set so that both listeners can
		// capture it and dismiss it.
		final AlertDialog dialog = dialog_builder.create();		
		IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(btn_call);							
		RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_ok);
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Global.startCall(context, call_center);
				if(dialog != null)
				{
					dialog.dismiss();
				}
			}
		});		
		IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(btn_cancel);							
		RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				if(dialog != null)
				{
					dialog.dismiss();
				}
			}
		});			
		if(dialog != null)
		{
			// Any exception from show is caught, so a failed show leaves no dialog and raises
			// nothing to the caller.
			try
			{
				dialog.show();
			}catch(Exception e){}
		}
			 
	}
}
