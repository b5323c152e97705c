/*
 * Fetches the signed-in user's history of installed apps from a server, checks each entry against
 * the apps on the device, and shows the results in a ListView as two groups, each led by a header
 * row. fetching() sends a GET request through UtilHttpConnection. The reply arrives in
 * onHttpSuccess or onHttpError, which move to the UI thread and act on the request key. A
 * successful history reply goes through settingupDataforList, which fills the shared
 * newsFeedListObj that the inner ListAdapter draws. A 402 code triggers reGenerateAccesstoken, and
 * once the new token is stored the request named by the connection_key field is sent again, while
 * the update-all button leads to getupdateAppList, whose reply queues downloads.
 */
package com.braneno.imobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.util.TelephonyInfo;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Not an Adapter itself: it owns the ListView's adapter and is registered as the connection's HTTP
 * listener, so all request replies come back to this object.
 */
public class ListAdapterHistoryInstallApps implements UtilHttpConnection.OnHttpListener{

	/**
	 * Names the last history or update request. reGenerateAccesstoken leaves this field unchanged,
	 * so after a token refresh onHttpSuccess reads it to choose between fetching(true) and
	 * getupdateAppList().
	 */
	private String connection_key = "";
	private Context context;
	private CacheObj cache;
	private UtilHttpConnection connection;
	private ListAdapter adapter;
	private JSONParser json;
	private HashMap<String, Object> result;
	/**
	 * items keeps the last history list from the server so refresh() can rebuild the rows without
	 * a request; updateListObj and installListObj are replaced by each settingupDataforList call
	 * that gets a non-empty list and stay null until then.
	 */
	private List<HashMap<String, Object>> items, installListObj, updateListObj;
	private ListView listViewObj;
	private Bitmap thumb_bmp = null;
	private Imageloader imgLoader;
	private int cache_timeout, width_template = 0, height_template = 0;
	/**
	 * The one backing list shared with ListAdapter; it is cleared and refilled in place and never
	 * replaced, because the adapter was built around this same reference.
	 */
	private List<HashMap<String, Object>> newsFeedListObj;
	/**
	 * Login map from LoginHelper whose username and user_token entries are written into every
	 * request URL.
	 */
	private HashMap<String, String> rememberLoginObj;
	private OnHistoryInstallAppsListener listener;
	private Spannable wordtoSpan;
	public LinearLayout user_error_frame;
	public IMobileTextView user_error_msg;
	
	public ListAdapterHistoryInstallApps(Context context, ListView listViewObj, CacheObj cache, int cache_timeout, LinearLayout _user_error_frame, IMobileTextView _user_error_msg) {
		this.cache = cache;
		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = cache_timeout;
		this.newsFeedListObj = new ArrayList<HashMap<String,Object>>();
		this.user_error_frame = _user_error_frame;
    	this.user_error_msg = _user_error_msg;
		
		// The placeholder icon is decoded only for its size; width_template and height_template
		// become the target size passed to Imageloader for every row icon.
		this.thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.freeapps_appsicon);
		this.width_template = this.thumb_bmp.getWidth();
		this.height_template = this.thumb_bmp.getHeight();
		
		// The adapter gets newsFeedListObj itself, so later edits to that list only need
		// notifyDataSetChanged to show.
		this.adapter = new ListAdapter(this.context, R.layout.row_history_apps, this.newsFeedListObj);
		this.listViewObj.setAdapter(this.adapter);
		
		this.imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
		
		this.connection = new UtilHttpConnection(this.context);
		this.connection.setOnHttpListener(this);
		// A cache is attached only when one is given, stored under the cache_name string with
		// cache_timeout.
		if(this.cache != null){
			this.connection.setCache(this.cache, this.context.getString(R.string.cache_name), cache_timeout);
		}
	}
	
	private final boolean LOGGER = false;
	
	
	/**
	 * Starts the history request. clearCache goes straight to the connection, so a caller can skip
	 * a cached reply, as onHttpSuccess does with true after a token refresh. The list is emptied
	 * and the adapter notified first so old rows vanish while the request runs.
	 */
	public void fetching(boolean clearCache){
		this.connection_key = "history_install_app";
		this.newsFeedListObj.clear();
		this.adapter.notifyDataSetChanged();
		// Reloaded here so a token stored by an earlier refresh goes into this URL.
		this.rememberLoginObj = LoginHelper.getInstance(this.context).getRememberLogin();
		
		StringBuffer url = new StringBuffer();
		url.append("https://appserver.example/api/freeapps/history");
		url.append("?");		
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
        url.append("secret=YOUR_API_SECRET&");
        // Uri.encode keeps special characters in the username or token from breaking the query
        // string; String.valueOf writes a missing entry as the text null instead of throwing.
        url.append("username="+Uri.encode(String.valueOf(this.rememberLoginObj.get("username")))+"&");
        url.append("user_token="+Uri.encode(String.valueOf(this.rememberLoginObj.get("user_token")))+"&");
        url.append("imei="+TelephonyInfo.getImei(this.context));
		
		this.connection.clearCache(clearCache);
		this.connection.setMethod(UtilHttpConnection.METHOD_GET);
		// The second argument is the key handed back as connection_key to onHttpSuccess, which
		// uses it to pick the branch that reads the reply.
		this.connection.setURL(url.toString(), "history_install_app");
		this.connection.send(false);
	}
	
	/**
	 * Asks the server for a new user token. It does not change the connection_key field, which
	 * therefore keeps naming the request that received 402 so it can be sent again. The cache is
	 * always cleared so an earlier token reply is not reused.
	 */
	private void reGenerateAccesstoken(){
		StringBuffer url = new StringBuffer();
		url.append("https://appserver.example/api/user/retoken");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
        url.append("secret=YOUR_API_SECRET&");
        url.append("username="+Uri.encode(String.valueOf(this.rememberLoginObj.get("username")))+"&");
        url.append("user_token="+Uri.encode(String.valueOf(this.rememberLoginObj.get("user_token"))));
		
		this.connection.clearCache(true);
		this.connection.setMethod(UtilHttpConnection.METHOD_GET);
		this.connection.setURL(url.toString(), "reGenerateAccessToken");
		this.connection.send(false);
	}
	
	/**
	 * Requests download details for every app in updateListObj. It does nothing when that list is
	 * empty, and then no loading frame opens. It is called from the update-all button on the
	 * header_type_1 row and again after a token refresh.
	 */
	private void getupdateAppList(){
		if(this.updateListObj.size() > 0){
		
			this.connection_key = "updateAppList";
			
			StringBuffer url = new StringBuffer();
			url.append("https://appserver.example/api/freeapps/updateall");
			url.append("?");		
			url.append("accesstoken=YOUR_ACCESS_TOKEN&");
	        url.append("secret=YOUR_API_SECRET&");
	        url.append("username="+Uri.encode(String.valueOf(this.rememberLoginObj.get("username")))+"&");
	        url.append("user_token="+Uri.encode(String.valueOf(this.rememberLoginObj.get("user_token")))+"&");
	        
	        String app_id ="";
	        // Joins the app_id values with commas, for example ids 5, 9 and 12 give
	        // app_list=5,9,12; both String.valueOf and string concatenation print a missing id as
	        // null.
	        for(int i=0;i<this.updateListObj.size();i++){
	        	HashMap<String, Object> item = this.updateListObj.get(i);
    			if(i == 0){
    				app_id = String.valueOf(item.get("app_id"));
    			}else{
    				app_id = app_id + "," + item.get("app_id");
    			}
    		}
	        
	        url.append("app_list="+app_id);
	        
			this.connection.clearCache(true);
			this.connection.setMethod(UtilHttpConnection.METHOD_GET);
			this.connection.setURL(url.toString(), "updateAppList");
			this.connection.send(false);
			
			// The loading frame opens after the request is sent; the reply handlers close it on
			// their error and finish paths.
			if(this.listener != null) this.listener.onInstallAppFeedOpenLoadingFrame();
		}
	}
	
	public void setListener(OnHistoryInstallAppsListener listener){
		this.listener = listener;
	}
	
	/**
	 * Sorts the last fetched items again against what is installed now, with no network call;
	 * before any successful fetch items is null and the list ends up empty.
	 */
	public void refresh() {
		this.settingupDataforList(this.items);
	}
	
	/**
	 * Shows the error in a dialog on handler's thread. Two known message texts, compared ignoring
	 * case, are replaced by localized strings; any other message is shown as received.
	 */
	@Override
	public void onHttpError(final String msg) {
		this.handler.post(new Runnable() {
		    public void run() {
		    	if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
		    	
		    	if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")){
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_01), context.getString(R.string.btn_ok));
				}else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")){
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_02), context.getString(R.string.btn_ok));
				}else{
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(msg), context.getString(R.string.btn_ok));
				}
		    }
		});
		
	}

	/**
	 * Parses the reply on the UI thread, which requires context to be an Activity because of the
	 * cast. Inside the Runnable, connection_key is this method's parameter, the key of the reply
	 * just received, while ListAdapterHistoryInstallApps.this.connection_key is the field that
	 * names the request to repeat. res-code is checked first, and a failure there shows
	 * res-description; only after that is code checked for each request key.
	 */
	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		Global.printLog("Data", String.valueOf(data), false);
		
		((Activity) this.context).runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					
					Log.d("test","result list adapter history:"+String.valueOf(result));
					
					
					if(String.valueOf(ListAdapterHistoryInstallApps.this.result.get("res-code")).equalsIgnoreCase("200")){
						if(connection_key.equalsIgnoreCase("reGenerateAccessToken")){
							if(String.valueOf(ListAdapterHistoryInstallApps.this.result.get("code")).equalsIgnoreCase("200")){
								// On a good token reply the new user_token is stored, then
								// rememberLoginObj is reloaded, because getupdateAppList builds
								// its URL from this field without reloading it, unlike fetching.
								HashMap<String, Object> tokenObj = (HashMap<String, Object>) ListAdapterHistoryInstallApps.this.result.get("data");
								LoginHelper.getInstance(context).setAccessToken(String.valueOf(tokenObj.get("user_token")));
								
								rememberLoginObj = LoginHelper.getInstance(context).getRememberLogin();
								
								// repeat the request that failed because of the expired token
								if(ListAdapterHistoryInstallApps.this.connection_key.equalsIgnoreCase("history_install_app")){
									fetching(true);
								}else if(ListAdapterHistoryInstallApps.this.connection_key.equalsIgnoreCase("updateAppList")){
									getupdateAppList();
								}
							}else{
								if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
								Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(result.get("message")), context.getString(R.string.btn_ok));
							}
						}else if(connection_key.equalsIgnoreCase("history_install_app")){
							if(String.valueOf(ListAdapterHistoryInstallApps.this.result.get("code")).equalsIgnoreCase("200")){
								// Each lookup is wrapped so that when data or items is missing or
								// cannot be cast, the result is an empty list rather than an
								// exception.
								List<HashMap<String, Object>> items;
								try {
									HashMap<String, Object> dataObj = (HashMap<String, Object>) ListAdapterHistoryInstallApps.this.result.get("data");
									try {
										items = (List<HashMap<String, Object>>) dataObj.get("items");
									} catch (Exception e) {
										items = new ArrayList<HashMap<String,Object>>();
									}
								} catch (Exception e) {
									items = new ArrayList<HashMap<String,Object>>();
								}
								
								ListAdapterHistoryInstallApps.this.items = items;
								ListAdapterHistoryInstallApps.this.settingupDataforList(ListAdapterHistoryInstallApps.this.items);
								
							}else if(String.valueOf(result.get("code")).equalsIgnoreCase("402")){
								// A 402 starts a token refresh and leaves the loading frame open;
								// the repeated request closes it later.
								reGenerateAccesstoken();
							}else if(String.valueOf(result.get("code")).equalsIgnoreCase("204")){
								
								// items is reset to an empty list here, so
								// settingupDataforList_error204 always takes its message branch
								// and shows result's message in the error frame.
								ListAdapterHistoryInstallApps.this.items = new ArrayList<HashMap<String,Object>>();
			    				settingupDataforList_error204(ListAdapterHistoryInstallApps.this.items, ListAdapterHistoryInstallApps.this.result);
							}else{
								if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
							}
						}else if(connection_key.equalsIgnoreCase("updateAppList")){
							if(String.valueOf(ListAdapterHistoryInstallApps.this.result.get("code")).equalsIgnoreCase("200")){
								List<HashMap<String, Object>> download_items;
								try {
									HashMap<String, Object> dataObj = (HashMap<String, Object>) ListAdapterHistoryInstallApps.this.result.get("data");
									try {
										download_items = (List<HashMap<String, Object>>) dataObj.get("download_items");
									} catch (Exception e) {
										download_items = new ArrayList<HashMap<String,Object>>();
									}
								} catch (Exception e) {
									download_items = new ArrayList<HashMap<String,Object>>();
								}
								
								if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
								
								// Each entry is turned into a download map by
								// Global.getDownloadItem and queued only when
								// DownloadAdapter.isFile returns false for it.
								if(download_items.size() > 0){
									for(int i=0;i<download_items.size();i++){
							    		HashMap<String, Object> item = download_items.get(i);
							    		
							    		HashMap<String, Object> obj = Global.getDownloadItem(String.valueOf(item.get("app_name")), String.valueOf(item.get("app_file_name")), String.valueOf(item.get("download_url")), String.valueOf(item.get("package_name")));
										if(!DownloadAdapter.getInstance(context).isFile(obj)){
											DownloadAdapter.getInstance(context).addData2Download(obj);
										}
							    	}
								}
							}else if(String.valueOf(result.get("code")).equalsIgnoreCase("402")){
								reGenerateAccesstoken();
							}else{
								if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
								Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(ListAdapterHistoryInstallApps.this.result.get("message")), context.getString(R.string.btn_ok));
							}
						}
						
						
					}else{
					if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(ListAdapterHistoryInstallApps.this.result.get("res-description")), context.getString(R.string.btn_ok));
					}
					
				} catch (JSONException e) {
					// JSON errors and any other exception, including a failed cast, close the
					// loading frame and show the same generic error string.
					e.printStackTrace();
					if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_15), context.getString(R.string.btn_ok));
				}catch (Exception e) {
					e.printStackTrace();
					if(listener != null) listener.onInstallAppFeedCloseLoadingFrame();
					Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_15), context.getString(R.string.btn_ok));
				}
		    }
		});
		
	}
	
	/**
	 * Sorts items the same way as settingupDataforList, but when no rows result it shows the error
	 * frame with result's message, drawn in one foreground color across the whole text, instead of
	 * changing the list background.
	 */
	private void settingupDataforList_error204(List<HashMap<String, Object>> items, HashMap<String, Object> result) {
		this.newsFeedListObj.clear();
		this.rememberLoginObj = LoginHelper.getInstance(this.context).getRememberLogin();
		
		Log.d("test","items error:"+items);
		
		if(items != null && items.size()>0){
			this.updateListObj = new ArrayList<HashMap<String,Object>>();
			this.installListObj = new ArrayList<HashMap<String,Object>>();
			
			int i;
			//set update & install Applications
			for(i=0;i<items.size();i++){
	    		HashMap<String, Object> item = items.get(i);
	    		
	    		if(Global.isApplication(this.context, String.valueOf(item.get("package_name")))){
					if(Global.getApplicationInfo(this.context, String.valueOf(item.get("package_name")))[1].equalsIgnoreCase(String.valueOf(item.get("app_download_version")))){
						//installed version is current
						this.installListObj.add(items.get(i));
					}else{
						//installed version differs, needs update
						this.updateListObj.add(items.get(i));
					}
				}
	    	}
			
			//create data for listview!!
			if(this.updateListObj.size() > 0){
				HashMap<String, Object> header = new HashMap<String, Object>();
				header.put("header_type_1", "true");
				this.newsFeedListObj.add(header);
				for(i=0;i<this.updateListObj.size();i++){
					this.newsFeedListObj.add(this.updateListObj.get(i));
				}
			}
			
			if(this.installListObj.size() > 0){
				HashMap<String, Object> header = new HashMap<String, Object>();
				header.put("header_type_2", "true");
				this.newsFeedListObj.add(header);
				for(i=0;i<this.installListObj.size();i++){
					this.newsFeedListObj.add(this.installListObj.get(i));
				}
			}
		}
		
		if(this.newsFeedListObj.size() > 0){
			this.listViewObj.setBackgroundResource(R.color.home_bg);
			this.adapter.notifyDataSetChanged();
		}else{
			user_error_frame.setVisibility(View.VISIBLE);
			wordtoSpan = new SpannableString(String.valueOf(result.get("message")));
			wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), 0, wordtoSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			user_error_msg.setText(wordtoSpan);
		}
		
		if(this.listener != null) this.listener.onInstallAppFeedCloseLoadingFrame();
	}
	
	/**
	 * Splits items into apps that differ from their download version and apps that match, then
	 * builds the visible rows. An item counts only if Global.isApplication finds its package_name.
	 * It goes to installListObj when the second element from Global.getApplicationInfo equals
	 * app_download_version ignoring case, and to updateListObj otherwise. Example: A installed and
	 * matching, B installed with a different value, and C not installed give the rows
	 * [header_type_1, B, header_type_2, A].
	 */
	private void settingupDataforList(List<HashMap<String, Object>> items) {
		this.newsFeedListObj.clear();
		this.rememberLoginObj = LoginHelper.getInstance(this.context).getRememberLogin();
		
		Log.d("test","items data:"+items+" |item.size:"+(items != null ? items.size() : 0));
		Log.d("history_download_app","item.size:"+(items != null ? items.size() : 0));
		
		if(items != null && items.size()>0){
			
			this.updateListObj = new ArrayList<HashMap<String,Object>>();
			this.installListObj = new ArrayList<HashMap<String,Object>>();
			
			int i;
			//set update & install Applications
			for(i=0;i<items.size();i++){
	    		HashMap<String, Object> item = items.get(i);
	    		
	    		if(Global.isApplication(this.context, String.valueOf(item.get("package_name")))){
					if(Global.getApplicationInfo(this.context, String.valueOf(item.get("package_name")))[1].equalsIgnoreCase(String.valueOf(item.get("app_download_version")))){
						//installed version is current
						this.installListObj.add(items.get(i));
					}else{
						//installed version differs, needs update
						this.updateListObj.add(items.get(i));
					}
				}
	    	}
			
			Log.d("history_download_app","installListObj size:"+this.installListObj.size()+" | updateListObj.size:"+this.updateListObj.size());
			//create data for listview!!
			if(this.updateListObj.size() > 0){
				// A header is a map holding only its own key set to true; getView tells headers
				// from app rows by that key. The update group comes first, so the header with the
				// update-all button leads the list.
				HashMap<String, Object> header = new HashMap<String, Object>();
				header.put("header_type_1", "true");
				this.newsFeedListObj.add(header);
				for(i=0;i<this.updateListObj.size();i++){
					this.newsFeedListObj.add(this.updateListObj.get(i));
				}
			}
			
			if(this.installListObj.size() > 0){
				HashMap<String, Object> header = new HashMap<String, Object>();
				header.put("header_type_2", "true");
				this.newsFeedListObj.add(header);
				for(i=0;i<this.installListObj.size();i++){
					this.newsFeedListObj.add(this.installListObj.get(i));
				}
			}
			
			for(i=0;i<this.newsFeedListObj.size();i++){
	    		Log.d("history_download_app","i"+i+" |data:"+String.valueOf(this.newsFeedListObj.get(i)));
	    	}
		}
		
		// When no rows result, the ListView background switches to an error drawable instead of
		// showing rows.
		if(this.newsFeedListObj.size() > 0){
			Log.d("history_download_app","newsFeedListObj.size:"+this.newsFeedListObj.size());
			this.listViewObj.setBackgroundResource(R.color.home_bg);
			this.adapter.notifyDataSetChanged();
		}else{
			this.listViewObj.setBackgroundResource(R.drawable.history_app_error);
		}
		
		// Closes the loading frame on both paths, including the empty one.
		if(this.listener != null) this.listener.onInstallAppFeedCloseLoadingFrame();
	}
	
	/**
	 * Draws newsFeedListObj. Its items field is the same list reference that the constructor
	 * received, so counts and positions match the outer list.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {
	    
		Context context;
	    private List<HashMap<String, Object>> items;
	    
	    public ListAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        this.context = context;
	    }

	    @Override
	    public int getCount() {
	    	Log.d("history_download_app","getCount:"+this.items.size());
	        return ListAdapterHistoryInstallApps.this.newsFeedListObj.size();
	    }

	    @Override
	    public HashMap<String, Object> getItem(int position) {
	    	Log.d("history_download_app","Item:"+String.valueOf(this.items.get(position)));
	        return ListAdapterHistoryInstallApps.this.newsFeedListObj.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	    	Log.d("history_download_app","getItemId:"+position);
	    	return position;
	    }

		/**
		 * Reuses convertView through ViewHolder, then lays out the row by kind: the update header
		 * with the update-all button, the installed header, or an app row. String.valueOf of a
		 * missing map value gives the text null, so a header key counts as present only when its
		 * value does not read null. An app row's map has no header keys and reaches the last
		 * branch.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			int positions = position;
			ViewHolder holder;
			
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_history_apps, null);
				
				holder = new ViewHolder();
				holder.row_history_apps_frame = (RelativeLayout) v.findViewById(R.id.row_history_apps_frame);
		        holder.row_historyapp_thumbnail = (ImageView) v.findViewById(R.id.row_historyapp_thumbnail);
		        holder.row_historyapp_btn_update_all = (ImageView) v.findViewById(R.id.row_historyapp_btn_update_all);
		        holder.row_historyapp_title = (IMobileTextView) v.findViewById(R.id.row_historyapp_title);
		        holder.row_historyapp_company_name = (IMobileTextView) v.findViewById(R.id.row_historyapp_company_name);
		        holder.row_historyapp_subcategory = (IMobileTextView) v.findViewById(R.id.row_historyapp_subcategory);
		        v.setTag( holder );
		        
			} else {
				Log.d("history_download_app","current view:"+v+" |v.getTag:"+v.getTag());
				holder = (ViewHolder) v.getTag();
			}
			
			final HashMap<String, Object> item = ListAdapterHistoryInstallApps.this.newsFeedListObj.get(positions);
			
			Global.printLog("history_download_app", String.valueOf(item), true);
			
			if (item != null) {
				if(!String.valueOf(item.get("header_type_1")).equalsIgnoreCase("null")){
					holder.row_historyapp_thumbnail.setVisibility(View.GONE);
					holder.row_historyapp_title.setVisibility(View.VISIBLE);
					
					holder.row_historyapp_company_name.setVisibility(View.GONE);
					holder.row_historyapp_subcategory.setVisibility(View.GONE);
					holder.row_historyapp_btn_update_all.setVisibility(View.VISIBLE);
					
					holder.row_historyapp_title.setText(ListAdapterHistoryInstallApps.this.context.getString(R.string.freeapp_text_10));
					holder.row_historyapp_btn_update_all.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							getupdateAppList();
						}
					});
					
					// A reused view may still carry an app row's click listener, so header rows
					// clear it.
					v.setOnClickListener(null);
						
				}else if(!String.valueOf(item.get("header_type_2")).equalsIgnoreCase("null")){
					holder.row_historyapp_thumbnail.setVisibility(View.GONE);
					holder.row_historyapp_title.setVisibility(View.VISIBLE);
					
					holder.row_historyapp_company_name.setVisibility(View.GONE);
					holder.row_historyapp_subcategory.setVisibility(View.GONE);
					holder.row_historyapp_btn_update_all.setVisibility(View.GONE);
					
					holder.row_historyapp_title.setText(ListAdapterHistoryInstallApps.this.context.getString(R.string.freeapp_text_09));
					
					v.setOnClickListener(null);
				}else{
					holder.row_historyapp_thumbnail.setVisibility(View.VISIBLE);
					holder.row_historyapp_title.setVisibility(View.VISIBLE);
					holder.row_historyapp_company_name.setVisibility(View.VISIBLE);
					holder.row_historyapp_subcategory.setVisibility(View.VISIBLE);
					holder.row_historyapp_btn_update_all.setVisibility(View.GONE);
					
					holder.row_historyapp_thumbnail.setTag(String.valueOf(item.get("app_icon")));
					// The placeholder is set before the loader runs so a reused row does not keep
					// showing the previous app's icon.
					holder.row_historyapp_thumbnail.setImageResource(R.drawable.freeapps_appsicon);
					imgLoader.DisplayImage(String.valueOf(item.get("app_icon")), (Activity) this.context, holder.row_historyapp_thumbnail, width_template, height_template, R.drawable.freeapps_appsicon);
					
					// For example, app_name Foo and app_now_version 2.1 show as Foo (v.2.1).
					holder.row_historyapp_title.setText(String.valueOf(item.get("app_name"))+" (v."+String.valueOf(item.get("app_now_version"))+")");
					holder.row_historyapp_company_name.setText(String.valueOf(item.get("company_name")));
					
					//Check application
					if(Global.isApplication(ListAdapterHistoryInstallApps.this.context, String.valueOf(item.get("package_name")))){
						if(Global.getApplicationInfo(ListAdapterHistoryInstallApps.this.context, String.valueOf(item.get("package_name")))[1].equalsIgnoreCase(String.valueOf(item.get("app_download_version")))){
							holder.row_historyapp_subcategory.setText(ListAdapterHistoryInstallApps.this.context.getString(R.string.freeapp_text_06));
						}else{
							holder.row_historyapp_subcategory.setText(ListAdapterHistoryInstallApps.this.context.getString(R.string.freeapp_text_07));
						}
					}else{
						holder.row_historyapp_subcategory.setText(ListAdapterHistoryInstallApps.this.context.getString(R.string.freeapp_text_08));
					}
					holder.row_historyapp_subcategory.setTextColor(0xFF98CA79);
					
					// item is final, so the listener reports this row's map; when the view is
					// reused, getView sets a new listener for the new row.
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(listener != null) listener.onInstallAppFeedClick(item);
						}
					});
				}	
			}
			return v;
	    }
	}
	
	/**
	 * Holds the child views of one row so getView looks them up only when it inflates a new view.
	 */
	static class ViewHolder {
		RelativeLayout row_history_apps_frame;
		ImageView row_historyapp_thumbnail;
		ImageView row_historyapp_btn_update_all;
		IMobileTextView row_historyapp_title;
		IMobileTextView row_historyapp_company_name;
		IMobileTextView row_historyapp_subcategory;
    }
	
	
	/**
	 * Callbacks to the host: a tap on an app row, plus open and close signals for a loading frame
	 * shown around requests.
	 */
	public interface OnHistoryInstallAppsListener {
		public void onInstallAppFeedClick(HashMap<String, Object> item);
		public void onInstallAppFeedOpenLoadingFrame();
		public void onInstallAppFeedCloseLoadingFrame();
	  }
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, and
	 * onHttpError posts its dialog there.
	 */
	Handler handler = new Handler();	
}
