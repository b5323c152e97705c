/*
 * Shows a remote, paged list of the user's stored contact backups, and lets the user restore or
 * delete each one. onCreate calls InitialWidget, which builds the views and an adapter over the
 * shared dataFeedListObj list, then getDataDetail requests page 1. onHttpSuccess parses each
 * response on the UI thread and appends its rows, and scrolling to the bottom calls getOlderPosts
 * for the next page while PAGE_START is below PAGE_TOTAL. A tap opens a restore confirmation that
 * starts ContactImportActivity, and a long press opens a delete confirmation that posts through
 * connection_delete. Both connections report back to this activity, and responses are told apart
 * by their connection key.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.UtilNetwork;
import com.braneno.imobile.adapter.ListAdapterRestoreContact;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ContactRestoreActivity extends Activity implements UtilHttpConnection.OnHttpListener, 
AbsListView.OnScrollListener, ListAdapterRestoreContact.OnContactRestoreListener{

	/*Object */
	private CacheObj cache;
	/**
	 * connection is created once in onCreate and carries every list page under key "contact_feed";
	 * connection_delete is rebuilt for each delete under key "delete_contact", so onHttpSuccess
	 * must branch on the key, not on which object answered.
	 */
	private UtilHttpConnection connection, connection_delete;
	private JSONParser json;
	ProgressDialog mProgressDialog;
	Bundle extra;	
	
	/*Main Feild*/	
	private ListView contact_listview;
	/**
	 * URL-decoded form of the "title" extra, shown in the action bar; it falls back to the raw
	 * title when decoding throws, and stays null when there were no extras at all.
	 */
	String decodedTitle;
	String title="";
	
	/*Item Get Conetent*/
	FrameLayout contact_head_frame;
	public LinearLayout contact_error_frame;
	private IMobileTextView contact_error_msg;
	private Spannable wordtoSpan;
	/**
	 * Holds only the most recently parsed response; every success callback overwrites it.
	 */
	private HashMap<String, Object> result;	
	
	private ListAdapterRestoreContact adapter;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and appended in place and
	 * must never be reassigned, or the adapter would keep showing the old list.
	 */
	private List<HashMap<String, Object>> dataFeedListObj;	
	/**
	 * Item count at the last bottom-of-list trigger; onScroll fires many times while the end is
	 * visible, and a new page load starts only when this count changes.
	 */
	private int preLast;
	
	/*Paging*/
	private int PAGE_START =1;
	/**
	 * Total pages reported by the last "contact_feed" response; it stays 0 until the first
	 * response, so getOlderPosts cannot request page 2 before page 1 has answered.
	 */
	private int PAGE_TOTAL = 0;
	/**
	 * Rows per page, sent as the limit query parameter on every list request.
	 */
	private final int PAGE_LIMIT = 10;
	
	/*Handler*/
	Handler handler = new Handler();
	
	/*Flurry*/
	private HashMap<String, String> rememberLoginObj;
	
	/*LOGGER SYSTEM DEBUG*/
	private final boolean LOGGER = false;


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	/*Back Button Keydown*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly; the method returns false for every key, Back
		// included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Opens the analytics session with the app's key; onStop ends it, so the two calls stay
	    // paired per start/stop cycle.
	    FlurryAgent.onStartSession(ContactRestoreActivity.this, getResources().getString(R.string.flurry_api_key));
	}


	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(ContactRestoreActivity.this);
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window cannot show the indeterminate spinner
		// that onSetPRogressVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_contact_restore);
		/*Widget*/
		InitialWidget();
		
		/*Flurry Agent*/
		HashMap<String, String> params = new HashMap<String, String>();
		// Kept in a field because getOlderPosts reuses it for its page event; String.valueOf turns
		// a missing provider or username into "null" instead of throwing.
		rememberLoginObj = LoginHelper.getInstance(ContactRestoreActivity.this).getRememberLogin();
		params.put("provider", String.valueOf( rememberLoginObj.get("provider") ));
		params.put("username", String.valueOf( rememberLoginObj.get("username") ));
		FlurryAgent.logEvent("Restore contact show", params);
		
		/*HTTP*/
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);		
		// The cache is attached under the app's cache name before the first request, so
		// getDataDetail(false) may be answered from it.
		cache = new CacheObj(ContactRestoreActivity.this, getString(R.string.cache_name));
		if (cache != null) {
			connection.setCache(cache, getString(R.string.cache_name), 1);
		}
		
		// First load of page 1, with the cache left in place.
		getDataDetail(false);
	}
	

	
	
	private void InitialWidget() {
		// Created here, before the adapter below is built over it.
		dataFeedListObj = new ArrayList<HashMap<String, Object>>();

		
		/*Get Bundle Extra*/
		try{
			// With no extras, extra is null and the next line throws; the outer catch then sets
			// title to "", and decodedTitle stays null.
			extra = getIntent().getExtras();
			title = extra.getString("title");
			try {

				// Throws on malformed percent escapes; the inner catch then shows the title
				// undecoded.
				decodedTitle = URLDecoder.decode(title, "UTF-8");
	
			} catch (Exception e) {
				decodedTitle = title;
			}
		}catch(Exception e){
			title ="";
		}
		
		
		
		/*Main Title Action Bar*/
		int titleId = Resources.getSystem().getIdentifier(
	            "action_bar_title", "id", "android");
		// Restyles the platform action bar title by looking it up through the system resource id;
		// platform versions without that view are left unstyled.
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(0xffffffff);
			actionbar_title.setTypeface(Global.setActionBarFont(ContactRestoreActivity.this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setBackgroundDrawable(
	    		new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(decodedTitle);		
		getActionBar().setIcon(R.drawable.btn_home);		
		
		/*Main Field*/
		contact_listview = (ListView) findViewById(R.id.contact_listview);
		
		
		/*Header*/
		contact_error_frame = (LinearLayout) findViewById(R.id.contact_error_frame);
		contact_error_msg = (IMobileTextView) findViewById(R.id.contact_error_msg);
		contact_head_frame = (FrameLayout) findViewById(R.id.contact_head_frame);
		// Hidden until rendererror shows an API error message.
		contact_error_frame.setVisibility(View.GONE);
		
	
			
		/*List View Set Adapter*/
		adapter = new ListAdapterRestoreContact(ContactRestoreActivity.this, R.layout.row_restore_contact, dataFeedListObj);
		adapter.setListener(ContactRestoreActivity.this);
		contact_listview.setAdapter(adapter);
		// This activity is the scroll listener, and its onScroll drives paging.
		contact_listview.setOnScrollListener(this);	
		
		/*Progress Dialog*/
		mProgressDialog = new ProgressDialog(ContactRestoreActivity.this);
		mProgressDialog.setIndeterminate(true);       
		mProgressDialog.setMessage(getString(R.string.iclub_msg_waiting));
		// Non-cancelable, so the user waits during a delete until the "delete_contact" response
		// hides it again.
		mProgressDialog.setCancelable(false);
	}

	
	/*Get user id*/
	private String getRememberedUserId(){
		// Returns "" on any failure, for example no remembered login or a uid that is not a String
		// (ClassCastException); that empty id still goes into the list URL.
		String userId ="";
		try{
			userId = LoginHelper.getInstance(ContactRestoreActivity.this).getRememberLogin().get("uid");
		}catch(Exception e){
			e.printStackTrace();
			userId ="";
		}
		return userId;
	}
	
	/**
	 * Shows or hides the action bar spinner that onCreate enabled.
	 */
	private void onSetPRogressVisibility(boolean status){
		/* Set on ActionBar */
		setProgressBarIndeterminateVisibility(status);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		try{
			switch (view.getId()) {
				case R.id.contact_listview:
					// Example: firstVisibleItem 5 and visibleItemCount 5 give lastItem 10; with
					// totalItemCount 10, the last row is on screen.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if(lastItem == totalItemCount) {
						// On an empty list all three values are 0, so lastItem equals
						// totalItemCount; preLast also starts at 0, so no load fires. After a page
						// arrives, the total grows, and the next bottom reached triggers again.
						if(preLast!=lastItem) { //to avoid multiple calls for last item
							preLast = lastItem;
							// getOlderPosts itself checks whether another page exists.
							getOlderPosts(false);	
						}							
					}
					break;
				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Posts the row's own user_id and vcard_name, taken from the row map, not from getRememberedUserId.
	 * The progress dialog is shown after send and dismissed in the "delete_contact" branch of
	 * onHttpSuccess.
	 */
	public void deleteContact(HashMap<String, Object> obj){
		String vcard_name = Global.validateHashMapStrObj(obj, "vcard_name");
		String user_id = Global.validateHashMapStrObj(obj, "user_id");
		try {
			connection_delete = new UtilHttpConnection(ContactRestoreActivity.this);
			connection_delete.setOnHttpListener(ContactRestoreActivity.this);
			connection_delete.setMethod(UtilHttpConnection.METHOD_POST);
			connection_delete.setURL("https://api.example/api/contact/delete",
					"delete_contact");
			connection_delete.addField("user_id", user_id);
			connection_delete.addField("vcard_name", vcard_name);	
			Log.d("deleteContact", "user_id:" + user_id
					+ " ||vcard_name:" + vcard_name);
			connection_delete.send(false);
			Global.onSetProgressDialog(ContactRestoreActivity.this, mProgressDialog, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resets paging to page 1 and empties the shared list before the request, so the response
	 * rebuilds the list from scratch. refreshListview reuses this after a delete.
	 */
	public void getDataDetail(boolean clearCache){
		PAGE_START =1;
		PAGE_TOTAL = 0;
		try{	
				dataFeedListObj.clear();
								
				StringBuffer url = new StringBuffer();
				url.append("https://api.example/api/contact/list");
				url.append("?");
				url.append("user_id="+getRememberedUserId());
				url.append("&");
				url.append("order=desc");
				url.append("&");
				url.append("page="+String.valueOf(PAGE_START));
				url.append("&");
				url.append("limit="+String.valueOf(PAGE_LIMIT));
				
				// A true flag is passed on to the connection before the URL is set, so the new
				// request cannot be served from the old cache.
				connection.clearCache(clearCache);
				connection.setMethod(UtilHttpConnection.METHOD_GET);
				connection.setURL(url.toString(), "contact_feed");
				connection.send(false);
				onSetPRogressVisibility(true);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void getOlderPosts(boolean clearCache){
		// Example: with PAGE_TOTAL 3 and PAGE_START 1, 3 >= 2 holds and page 2 is requested; at
		// PAGE_START 3, 3 >= 4 fails, and only the spinner is hidden.
		if(PAGE_TOTAL >= (PAGE_START+1)){
			PAGE_START++;
			
			/*Flurry Agent*/
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("provider", String.valueOf( rememberLoginObj.get("provider") ));
			params.put("username", String.valueOf( rememberLoginObj.get("username") ));
			params.put("page", String.valueOf( PAGE_START ));
			// Logs each extra page that is loaded, with the page number, for analytics.
			FlurryAgent.logEvent("contact list load page", params);
			try{			
				
				StringBuffer url = new StringBuffer();
				url.append("https://api.example/api/contact/list");
				url.append("?");
				url.append("user_id="+getRememberedUserId());
				url.append("&");
				url.append("order=desc");
				url.append("&");
				url.append("page="+String.valueOf(PAGE_START));
				url.append("&");
				url.append("limit="+String.valueOf(PAGE_LIMIT));
				
				// Same request as getDataDetail apart from the page number, but the list is not
				// cleared, so this page's rows are appended after those already shown.
				connection.clearCache(clearCache);
				connection.setMethod(UtilHttpConnection.METHOD_GET);
				connection.setURL(url.toString(), "contact_feed");
				connection.send(false);
				onSetPRogressVisibility(true);
				
			}catch(Exception e){
				e.printStackTrace();
			}			
		}else{
			onSetPRogressVisibility(false);
		}
	}

	@Override
	public void onHttpError(final String msg) {
		// Posted through the handler so the spinner and dialogs are touched from the thread the
		// handler was created on. Only these two exact messages (case-insensitive) open a dialog;
		// any other error just hides the spinner and the delete progress dialog.
		handler.post(new Runnable(){
			@Override
			public void run(){
				onSetPRogressVisibility(false);
				Global.onSetProgressDialog(ContactRestoreActivity.this, mProgressDialog, false);
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")){					
					Global.openDialogCommonType_1(ContactRestoreActivity.this, 
							getString(R.string.main_menu_title_003), 
							getString(R.string.error_msg_01), 
							getString(R.string.btn_ok));
				}else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")){					
					Global.openDialogCommonType_1(ContactRestoreActivity.this, 
							getString(R.string.main_menu_title_003), 
							getString(R.string.error_msg_02), 
							getString(R.string.btn_ok));
				}
			}		
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		// Runs on the UI thread because it changes the adapter's backing list and the views.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Global.printLog(connection_key + ":Data", String.valueOf(data), true);

					json = new JSONParser(ContactRestoreActivity.this, data);
					result = json.convertJson2HashMap();
					// Two status levels are checked: "res-code" for the response as a whole and
					// "code" for the API result. String.valueOf makes a missing key compare as
					// "null", and a numeric or string 200 both match.
					if (String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						
						if (connection_key.equalsIgnoreCase("contact_feed")) {
							if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
								try {									
									// A missing or non-numeric total_page becomes 1, which stops
									// any further paging.
									PAGE_TOTAL = Integer.parseInt(String.valueOf(result.get("total_page")));
								} catch (Exception e) {
									PAGE_TOTAL = 1;	
								}
								
								List<HashMap<String, Object>> datalist_items;
								try{
								    // "data" may be a list or a single object. Casting a map to
								    // List throws ClassCastException, and the catch wraps that one
								    // map in a one-element list. A missing "data" casts to null
								    // and is skipped below.
								    datalist_items = (List<HashMap<String, Object>>) result.get("data");
								} catch (Exception ex) {
								    datalist_items = new ArrayList<HashMap<String, Object>>();
								    datalist_items.add((HashMap<String, Object>) result.get("data"));
								}
								
								if (datalist_items!=null && datalist_items.size() > 0) {
									for (int i = 0; i < datalist_items.size(); i++) {
										dataFeedListObj.add(datalist_items.get(i));
									}
								}
							} else {
								// A non-200 code shows the server message in the error frame
								// instead of the list header.
								rendererror(result);
							}							
						}
						else if (connection_key.equalsIgnoreCase("delete_contact")) {
							if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {							
								// A successful delete reloads from page 1, so the removed row
								// disappears and paging restarts.
								refreshListview();
							} else {
								Global.printLog("ContactActivity:backup_contact" ,
										String.valueOf(result.get("message")) , true);
								if(String.valueOf(result.get("message")).equalsIgnoreCase("null")){
									Global.openDialogCommonType_1(ContactRestoreActivity.this, 
											getString(R.string.main_menu_title_003), 
											getString(R.string.error_msg_20), 
											getString(R.string.btn_ok));
								}else{
									Global.openDialogCommonType_1(ContactRestoreActivity.this, 
											getString(R.string.main_menu_title_003), 
											String.valueOf(result.get("message")), 
											getString(R.string.btn_ok));
								}							
							}
							// Hides the delete progress dialog whether the delete succeeded or
							// failed, as long as the response passed the res-code check.
							Global.onSetProgressDialog(ContactRestoreActivity.this, mProgressDialog, false);
						}
						
					}else{
						// Response-level failure: shows res-description, or the generic
						// error_msg_20 when it is missing, in which case it prints as "null".
						Global.onSetProgressDialog(ContactRestoreActivity.this, mProgressDialog, false);
						Global.printLog("ListAdapterIClub:Res-Description" ,
								String.valueOf(result.get("res-description")) , true);
						if(String.valueOf(result.get("res-description")).equalsIgnoreCase("null")){
							Global.openDialogCommonType_1(ContactRestoreActivity.this, 
									getString(R.string.main_menu_title_003), 
									getString(R.string.error_msg_20), 
									getString(R.string.btn_ok));
						}else{
							Global.openDialogCommonType_1(ContactRestoreActivity.this, 
									getString(R.string.main_menu_title_003), 
									String.valueOf(result.get("res-description")), 
									getString(R.string.btn_ok));
						}
					}
				} catch (JSONException e) {
					Global.onSetProgressDialog(ContactRestoreActivity.this, mProgressDialog, false);
					Global.openDialogCommonType_1(ContactRestoreActivity.this, 
							getString(R.string.main_menu_title_003), 
							getString(R.string.error_msg_15), 
							getString(R.string.btn_ok));
				}catch(Exception e){
				}
				
				// The adapter is notified only when rows exist, so an empty result leaves the
				// views unchanged.
				if(dataFeedListObj!=null && dataFeedListObj.size()>0){
					adapter.notifyDataSetChanged();
				}
					
				try{	
					onSetPRogressVisibility(false);
				}catch(Exception e){				}
				
			}// end run
		});// end runOnUiThread
	}


	/**
	 * Redraws the visible rows, then refetches page 1; nothing happens if the adapter was never
	 * built.
	 */
	private void refreshListview(){
		if(adapter!=null){
			contact_listview.invalidateViews();
			getDataDetail(false);
		}	
	}



	private void rendererror(HashMap<String, Object> result) {
		
		// Shows the error frame with the message from the response and hides the normal header.
		contact_error_frame.setVisibility(View.VISIBLE);		
		wordtoSpan = new SpannableString(
				Global.validateHashMapStrObj(result,"message"));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xff13274a), Global
						.validateHashMapStrObj(result,
								"message").length(), wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contact_error_msg.setText(wordtoSpan);
		contact_head_frame.setVisibility(View.GONE);
	}
	
	
	
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up/home button closes this screen, like Back does.
		case android.R.id.home:
			finish();
			break;		
		default:
			break;		
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onFeedLongClick(final HashMap<String, Object> obj) {
		// Long press asks to confirm a delete, but only when a network connection is present;
		// otherwise it shows the no-connection dialog.
		if(UtilNetwork.chkNetworkConnect(ContactRestoreActivity.this)){			
			openDialogDeleteContact(ContactRestoreActivity.this, obj);
		}else{
			Global.openDialogCommonType_1(ContactRestoreActivity.this, 
					getString(R.string.main_menu_title_003), 
					getString(R.string.error_msg_01), 
					getString(R.string.btn_ok));
		}
	}

	@Override
	public void onFeedClick(final HashMap<String, Object> obj) {
		// Tap asks to confirm a restore, with the same network check as a long press.
		if(UtilNetwork.chkNetworkConnect(ContactRestoreActivity.this)){	
			showConfirmRestoreDialog(obj);
		}else{
			Global.openDialogCommonType_1(ContactRestoreActivity.this, 
					getString(R.string.main_menu_title_003), 
					getString(R.string.error_msg_01), 
					getString(R.string.btn_ok));
		}		
	}

	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the import screen launched from the restore dialog. Both OK and
		// canceled finish this activity, so returning from an import also leaves this list; any
		// other result code keeps it open.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {				
				finish();				
			}
			if (resultCode == RESULT_CANCELED) {
				finish();	
			}

		}
	}

	/**
	 * Builds the restore confirmation from the dialog_common_type_2 layout and always returns
	 * true. OK passes the row's vcard_download, vcard_name and contact_amount to
	 * ContactImportActivity under request code 1, which onActivityResult then handles.
	 */
	public boolean showConfirmRestoreDialog(final HashMap<String, Object> obj) {
		boolean returnOpenSetting = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_common_type_2, null);

		IMobileTextView dialog_common_type_2_title = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(getString(R.string.app_name));

		IMobileTextView dialog_common_type_2_text_msg = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_text_msg);
		
		dialog_common_type_2_text_msg.setText(R.string.dialog_show_confirm_restorecontact);		
				
		AlertDialog.Builder builder = new AlertDialog.Builder(ContactRestoreActivity.this);
		builder.setView(v);
		final AlertDialog dialog = builder.create();

		IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(getString(R.string.btn_ok));

		RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout) v
				.findViewById(R.id.dialog_common_type_2_btn_ok);
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (dialog != null) {
							// The dialog is dismissed before the import screen starts, so it is
							// not left open behind it.
							dialog.dismiss();
						}					
						String urlFile = Global.validateHashMapStrObj(obj, "vcard_download");
						String vcard_name = Global.validateHashMapStrObj(obj, "vcard_name");
						String contact_amount = Global.validateHashMapStrObj(obj, "contact_amount");
						try {
							Intent intent = new Intent();
							intent.setClass(ContactRestoreActivity.this,
									ContactImportActivity.class);									
							intent.putExtra("urlFile", urlFile);
							intent.putExtra("vcard_name", vcard_name);
							intent.putExtra("contact_amount", contact_amount);
							startActivityForResult(intent, 1);
							
						} catch (Exception e) {
							// Shows a generic error if the import screen cannot be started.
							Global.openDialogCommonType_1(ContactRestoreActivity.this, 
									getString(R.string.app_name), 
									getString(R.string.error_msg_28), 
									getString(R.string.btn_ok));
							
						}
					}
				});

		IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(getString(R.string.btn_cancel));

		RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout) v
				.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {							
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		// Exceptions from show, for example when the window is no longer valid, are caught and
		// ignored.
		if (dialog != null) {
			try {
				dialog.show();
			} catch (Exception e) {

			}
		}
		return returnOpenSetting;
	}
	
	
	/**
	 * Delete confirmation. The message is built as msg1, device_name, then "contact_msg4 amount
	 * contact_msg1", then msg2, joined by single spaces. Example: device "Tab" and amount "25"
	 * give "<msg1> Tab <msg4> 25 <msg1> <msg2>". It always returns true.
	 */
	public boolean openDialogDeleteContact(Context context
			, final HashMap<String, Object> obj) {
		
		boolean returnOpenSetting = true;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_common_type_2, null);

		IMobileTextView dialog_common_type_2_title = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(context.getString(R.string.app_name));
		
		
		String device_name = Global.validateHashMapStrObj(obj, "device_name");
		String contact_amount = Global.validateHashMapStrObj(obj, "contact_amount");
		String contact_msg4 = context.getString(R.string.contact_msg4);
		String contact_msg1 = context.getString(R.string.contact_msg1);
		String msgCount = contact_msg4 + " " + contact_amount + " " + contact_msg1;
		String txt_msg = context.getString(R.string.dialog_show_confirm_deletecontact_msg1);
		txt_msg = txt_msg + " " + device_name + " " + msgCount + " "+ context.getString(R.string.dialog_show_confirm_deletecontact_msg2);

		IMobileTextView dialog_common_type_2_text_msg = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_text_msg);
		dialog_common_type_2_text_msg.setText(txt_msg);		
				
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(v);
		final AlertDialog dialog = builder.create();

		IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(context.getString(R.string.btn_ok));

		RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout) v
				.findViewById(R.id.dialog_common_type_2_btn_ok);
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// The delete request is sent before the dialog closes; deleteContact then
						// shows the blocking progress dialog.
						deleteContact(obj);							
						if (dialog != null) {
							dialog.dismiss();
						}
						
					}
				});

		IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(context.getString(R.string.btn_cancel));

		RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout) v
				.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {						
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		if (dialog != null) {
			try {
				dialog.show();
			} catch (Exception e) {

			}
		}
		return returnOpenSetting;
	}
	
	/**
	 * Static one-button dialog that cannot be dismissed by Back or outside touches. A msg of
	 * exactly "null" is replaced by error_msg_28. OK dismisses the dialog and finishes the owning
	 * screen, so context must be an Activity, or the click throws ClassCastException.
	 */
	public static void openDialogCommonType_1(final Context context, String title, String msg, String btn_text) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_common_type_1, null);

		IMobileTextView dialog_common_type_1_title = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_1_title);
		dialog_common_type_1_title.setText(title);
		
		IMobileTextView dialog_common_type_1_text_msg = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_1_text_msg);
		
		IMobileTextView dialog_common_type_1_btn_text_ok = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_1_btn_text_ok);
		
		if(msg.equals("null")){
			msg = context.getString(R.string.error_msg_28);
		}
		dialog_common_type_1_text_msg.setText(String.valueOf(msg));		
		dialog_common_type_1_btn_text_ok.setText(String.valueOf(btn_text));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);					
		builder.setView(v);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();

		
		RelativeLayout dialog_common_type_1_btn_ok = (RelativeLayout) v
				.findViewById(R.id.dialog_common_type_1_btn_ok);
		dialog_common_type_1_btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {	
						if(dialog!=null){
							dialog.dismiss();
						}
						
						((Activity) context).finish();								
					}
				});
		
				
		// Exceptions from show are caught and ignored, so the dialog may silently fail to appear.
		if(dialog!=null){
			try{			
				dialog.show();
			}catch(Exception e){
				
			}
		}
	}
}
