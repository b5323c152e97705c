/*
 * Loads the signed-in user's app download history from a remote API and shows it in a ListView, as
 * one header row naming the user followed by one row per app. The constructor binds an inner
 * ArrayAdapter to a shared list and registers this object as the HTTP listener. fetching() clears
 * that list and sends a GET, and onHttpSuccess parses the reply on the UI thread, either appending
 * rows or asking for a new user token when the API answers code 402. After a successful token
 * refresh the history fetch is repeated with the cache cleared. Most outcomes end by telling the
 * listener to close its loading frame, often after showing a dialog.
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
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ListAdapterHistoryAllApps implements UtilHttpConnection.OnHttpListener{
	
	/**
	 * Passed as the last argument of both Global.printLog calls in this class.
	 */
	private final boolean LOGGER = false;
	private Context context;
	private CacheObj cache;
	
	/**
	 * The same list instance is handed to ListAdapter, so rows added here appear after
	 * notifyDataSetChanged; when it is not empty, index 0 holds the header map.
	 */
	private List<HashMap<String, Object>> newsFeedListObj;
	private ListAdapter adapter;
	private ListView listViewObj;
	private Imageloader imgLoader;
	
	private UtilHttpConnection connection;
	private HashMap<String, String> rememberLoginObj;
	/**
	 * Reassigned on every successful reply and read only inside that reply's handling.
	 */
	private HashMap<String, Object> result;
    private JSONParser json;
    /**
     * Decoded from the placeholder icon only so its width and height can be passed to
     * Imageloader.DisplayImage for every row icon.
     */
    private Bitmap thumb_bmp = null;
    private int width_template = 0;
    private int height_template = 0;
    private OnHistoryAllAppsListener listener;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds this object;
	 * onHttpError posts its work through it.
	 */
	Handler handler = new Handler();
	public LinearLayout user_error_frame_all;
	public IMobileTextView user_error_msg_all;
	private Spannable wordtoSpan;
	private int cache_timeout;
	
	/**
	 * onAllAppFeedClick receives the map of a tapped app row, and onAllAppFeedCloseLoadingFrame is
	 * called when a request's handling finishes.
	 */
	public interface OnHistoryAllAppsListener {
		public void onAllAppFeedClick(HashMap<String, Object> item);
		public void onAllAppFeedCloseLoadingFrame();
	}
	
	public ListAdapterHistoryAllApps(
			Context _context, 
			ListView _listViewObj, 
			CacheObj _cache, 
			int _cache_timeout,
			LinearLayout _user_error_frame_all, 
			IMobileTextView _user_error_msg_all) {
		
		this.cache = _cache;
		this.context = _context;
		this.listViewObj = _listViewObj;
		this.cache_timeout = _cache_timeout;
		this.newsFeedListObj = new ArrayList<HashMap<String, Object>>();
		this.user_error_frame_all = _user_error_frame_all;
		this.user_error_msg_all = _user_error_msg_all;
		
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.freeapps_appsicon);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		this.adapter = new ListAdapter(
				this.context, 
				R.layout.row_history_apps, 
				this.newsFeedListObj);
		// The adapter is attached before any request, so the list shows empty until the first
		// reply arrives.
		this.listViewObj.setAdapter(this.adapter);
		
		imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
		
		this.connection = new UtilHttpConnection(this.context);
        this.connection.setOnHttpListener(this);
        
    	// With no cache the connection is used without one, and the clearCache flag in fetching
    	// has nothing to clear.
    	if(this.cache != null) {
    		this.connection.setCache(this.cache, this.context.getString(R.string.cache_name), this.cache_timeout);
    	}
	}
	
	/**
	 * Clears the rows and notifies at once so old entries vanish while the request is pending, and
	 * reloads the remembered login on each call so a token refreshed in onHttpSuccess is sent;
	 * clearCache is passed straight to the connection.
	 */
	public void fetching(boolean clearCache) {
		
		this.newsFeedListObj.clear();
		this.adapter.notifyDataSetChanged();
		
		this.rememberLoginObj = LoginHelper.getInstance(this.context).getRememberLogin();
		StringBuffer url = new StringBuffer();
		url.append("https://api-server.example/api/freeapps/history");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_API_SECRET&");
		// String.valueOf turns a missing login value into the text "null" before encoding, so the
		// request is still sent.
		url.append("username="+Uri.encode(String.valueOf(this.rememberLoginObj.get("username")))+"&");
		url.append("user_token="+Uri.encode(String.valueOf(this.rememberLoginObj.get("user_token"))));
		
		connection.clearCache(clearCache);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		// The key is how onHttpSuccess tells replies apart: only "reGenerateAccessToken" takes the
		// token path, and any other key is handled as history.
		connection.setURL(url.toString(), "history_all_app");
		connection.send(false);
	}
	
	/**
	 * Uses the login loaded by the latest fetching call and always passes true to clearCache,
	 * unlike fetching, which leaves that choice to its caller.
	 */
	private void reGenerateAccesstoken() {
		StringBuffer url = new StringBuffer();
		url.append("https://api-server.example/api/user/retoken");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_API_SECRET&");
		url.append("username="+Uri.encode(String.valueOf(this.rememberLoginObj.get("username")))+"&");
		url.append("user_token="+Uri.encode(String.valueOf(this.rememberLoginObj.get("user_token"))));

		connection.clearCache(true);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL(url.toString(), "reGenerateAccessToken");
		connection.send(false);
	}
	
	public void setListener(OnHistoryAllAppsListener _listener) {
		this.listener = _listener;
	}
	
	/**
	 * Re-running getView recomputes each row's install-status text, so calling this after an app
	 * is installed or updated refreshes that text without a new request.
	 */
	public void refresh(){
		if(this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onHttpError(final String msg) {
		// The listener call and the dialog run on the handler's thread rather than the thread that
		// delivered the error.
		handler.post(new Runnable() { 	
	            @Override
	            public void run() { 
	            	if(listener != null) {
	            		listener.onAllAppFeedCloseLoadingFrame();
	            	}
	            	
	            	// Two fixed messages, matched ignoring case, are swapped for localized
	            	// strings; any other message, including a null one shown as "null", appears as
	            	// is.
	            	if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
	            		Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_01), context.getString(R.string.btn_ok));
	            	} else if (String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
	            		Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), context.getString(R.string.error_msg_02), context.getString(R.string.btn_ok));
	            	} else {
	            		Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(msg), context.getString(R.string.btn_ok));
	            	}
	            }
		 });
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		
		Global.printLog("Data", String.valueOf(data), LOGGER);
		
		((Activity) context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					
					Log.d("test","result all:" + result);
					
					// Two levels of status: res-code is checked first, then the API's own code;
					// both are compared as strings, so a numeric 200 and the text "200" match
					// alike.
					if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						
						if(connection_key.equalsIgnoreCase("reGenerateAccessToken")) {

							if(String.valueOf(result.get("code")).equalsIgnoreCase("200")) {

								// The new token is stored, the login is reloaded from LoginHelper,
								// and fetching(true) repeats the history request without the
								// cache.
								HashMap<String, Object> tokenObj = (HashMap<String, Object>) result.get("data");
								LoginHelper.getInstance(context).setAccessToken(String.valueOf(tokenObj.get("user_token")));
								rememberLoginObj = LoginHelper.getInstance(context).getRememberLogin();
								
								fetching(true);
							} else {
								if(listener != null) {
									listener.onAllAppFeedCloseLoadingFrame();
								}
								Global.openDialogCommonType_1(context, context.getString(R.string.userinfo_text_05), String.valueOf(result.get("message")), context.getString(R.string.btn_ok));
							}
						} else {
							if(String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
								
								List<HashMap<String, Object>> items;
						    	
						    	// If data is missing or not a map, the casts or the null lookup
						    	// throw and items falls back to an empty list, so the checks below
						    	// still run.
						    	try {
						    		HashMap<String, Object> dataObj = (HashMap<String, Object>) result.get("data");
						    		try {
						    			items = (List<HashMap<String, Object>>) dataObj.get("items");
						    		} catch(Exception e) {
						    			items = new ArrayList<HashMap<String, Object>>();
						    		}
						    	} catch(Exception e) {
						    		items = new ArrayList<HashMap<String, Object>>();
						    	}
						    	
						    	// The header is added only when there is at least one item, so
						    	// three items give four rows: the header and then the three apps.
						    	if(items != null && items.size() > 0) {
						    		Global.printLog("items", String.valueOf(items), LOGGER);

						    		HashMap<String, Object> header_obj = new HashMap<String, Object>();
									header_obj.put("header", "true");
									newsFeedListObj.add(header_obj);
						    		
						    		for(int i=0; i<items.size(); i++) {
							    		newsFeedListObj.add(items.get(i));
							    	}
						    	}
								
								if(newsFeedListObj.size() > 0) {
									adapter.notifyDataSetChanged();
									listViewObj.setBackgroundResource(R.color.home_bg);
								} else {
									// When no rows were added, an error drawable becomes the list
									// background in place of the plain colour.
									listViewObj.setBackgroundResource(R.drawable.history_app_error);
								}
								
								if(listener != null) {
				            		listener.onAllAppFeedCloseLoadingFrame();
				            	}
							} else if(String.valueOf(result.get("code")).equalsIgnoreCase("402")) {
								// The loading frame stays open here; it is closed when the token
								// request or the repeated fetch finishes.
								reGenerateAccesstoken();
							} else if(String.valueOf(result.get("code")).equalsIgnoreCase("204")) {
								// Code 204 shows the server's message in the error frame, with one
								// colour span covering the whole text.
								user_error_frame_all.setVisibility(View.VISIBLE);
								wordtoSpan = new SpannableString(String.valueOf(result.get("message")));
		    	            	wordtoSpan.setSpan (new ForegroundColorSpan(0xFF13274A), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	            	user_error_msg_all.setText(wordtoSpan);
		    	            	
		    	            	if(listener != null) {
				            		listener.onAllAppFeedCloseLoadingFrame();
				            	}
							} else if(listener != null) {
								listener.onAllAppFeedCloseLoadingFrame();
							}
						}
					} else {
						// A res-code other than 200 shows the server's res-description in a
						// dialog.
						if(listener != null) {
		            		listener.onAllAppFeedCloseLoadingFrame();
		            	}
						Global.openDialogCommonType_1(
								context, 
								context.getString(R.string.userinfo_text_05), 
								String.valueOf(result.get("res-description")), 
								context.getString(R.string.btn_ok));
					}
				} catch (JSONException e) {
					// A JSON parse failure and any other exception are handled the same way: close
					// the loading frame and show the error_msg_15 dialog.
					e.printStackTrace();
					if(listener != null) {
	            		listener.onAllAppFeedCloseLoadingFrame();
	            	}
					Global.openDialogCommonType_1(
							context, 
							context.getString(R.string.userinfo_text_05), 
							context.getString(R.string.error_msg_15), 
							context.getString(R.string.btn_ok));
				} catch (Exception e) {
					e.printStackTrace();
					if(listener != null) {
	            		listener.onAllAppFeedCloseLoadingFrame();
	            	}
					Global.openDialogCommonType_1(
							context, 
							context.getString(R.string.userinfo_text_05), 
							context.getString(R.string.error_msg_15), 
							context.getString(R.string.btn_ok));
				}
				
				
			}
		});
	
	}
	
	/**
	 * As a non-static inner class it reads the outer imgLoader, icon size, listener and remembered
	 * login while building rows.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		Context context;
		private List<HashMap<String, Object>> items;
		
		public ListAdapter(
				Context ct,
				int layoutResourceId, 
				List<HashMap<String, Object>> items) {
			
			super(ct, layoutResourceId, items);
			
			this.items = items;
			this.context = ct;
		}
		
		@Override
		public int getCount() { 
			Log.d("history_download_app", "size:" + items.size());
			return items.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, because the maps carry no stable id of their own.
			return position;	
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;
			
			/* create a new view of my layout and inflate it in the row */
			 if (convertView == null) {
		          // Rows are recycled: a new view is inflated only when there is none to reuse,
		          // and its looked-up child views are kept in a ViewHolder stored as the view's
		          // tag.
		          LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		          v = inflater.inflate(R.layout.row_history_apps, null);
		          
		          holder = new ViewHolder();
		          
		          holder.row_history_apps_frame = (RelativeLayout) v.findViewById(R.id.row_history_apps_frame);
		          holder.row_historyapp_thumbnail = (ImageView) v.findViewById(R.id.row_historyapp_thumbnail);
		          holder.row_historyapp_btn_update_all = (ImageView) v.findViewById(R.id.row_historyapp_btn_update_all);
		          holder.row_historyapp_title = (IMobileTextView) v.findViewById(R.id.row_historyapp_title);
		          holder.row_historyapp_company_name = (IMobileTextView) v.findViewById(R.id.row_historyapp_company_name);
		          holder.row_historyapp_subcategory = (IMobileTextView) v.findViewById(R.id.row_historyapp_subcategory);
		          
		          /* Save holder */
		          v.setTag(holder);
		     } else {
		          /* recover holder */
		     	holder = (ViewHolder)v.getTag();
		     }
			 
			/* Set value into the view */
			final HashMap<String, Object> item = items.get(position);
			if (item != null) {
				Log.d("history_download_app:all", "item:" + item);
				// Header maps carry "header" = "true", while app maps have no such key, so
				// String.valueOf gives "null" and the row is drawn as an app. Each branch sets
				// every child's visibility and the click listener, because a recycled view may
				// come from the other kind of row.
				if(String.valueOf(item.get("header")).equalsIgnoreCase("null")) {
					
					holder.row_historyapp_thumbnail.setVisibility(View.VISIBLE);
					holder.row_historyapp_title.setVisibility(View.VISIBLE); 
					holder.row_historyapp_company_name.setVisibility(View.VISIBLE);
					holder.row_historyapp_subcategory.setVisibility(View.VISIBLE);
					holder.row_historyapp_btn_update_all.setVisibility(View.GONE);
					
					// The placeholder is set at once so a recycled row does not keep the previous
					// app's icon while DisplayImage loads this one.
					holder.row_historyapp_thumbnail.setTag(String.valueOf(item.get("app_icon")));
	    	        holder.row_historyapp_thumbnail.setImageResource(R.drawable.freeapps_appsicon);
	    	        imgLoader.DisplayImage(String.valueOf(item.get("app_icon")), 
	    	        		(Activity) context, 
	    	        		holder.row_historyapp_thumbnail, 
	    	        		width_template, 
	    	        		height_template, 
	    	        		R.drawable.freeapps_appsicon);

			        holder.row_historyapp_title.setText(String.valueOf(item.get("app_name")));
			        
			        holder.row_historyapp_company_name.setText(String.valueOf(item.get("company_name")));
			        
			        // Status text: not installed gives freeapp_text_08; installed with a version
			        // (index 1 of getApplicationInfo) equal to app_download_version, e.g. "1.2"
			        // and "1.2", gives freeapp_text_06; any other installed version gives
			        // freeapp_text_07.
			        if(Global.isApplication(context, String.valueOf(item.get("package_name")))) {
			        	String[] ap_info = Global.getApplicationInfo(context, String.valueOf(item.get("package_name")));
						if(ap_info[1].equalsIgnoreCase(String.valueOf(item.get("app_download_version")))) {
			        		holder.row_historyapp_subcategory.setText(context.getString(R.string.freeapp_text_06));
			        	} else {
			        		holder.row_historyapp_subcategory.setText(context.getString(R.string.freeapp_text_07));
			        	}
			        } else {
			        	holder.row_historyapp_subcategory.setText(context.getString(R.string.freeapp_text_08));
			        }
			        
			        holder.row_historyapp_subcategory.setTextColor(0xFF98CA79);
	        		
					// The final item is captured, so the click reports this row's map even after
					// the view is reused.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(listener != null) {
			            		listener.onAllAppFeedClick(item);
			            	}
						}
					});
				} else {
					
					holder.row_historyapp_thumbnail.setVisibility(View.GONE);
					holder.row_historyapp_title.setVisibility(View.GONE); 
					holder.row_historyapp_company_name.setVisibility(View.GONE);
					holder.row_historyapp_subcategory.setVisibility(View.VISIBLE);
					holder.row_historyapp_btn_update_all.setVisibility(View.GONE);
					
					// The header shows the remembered username in the subcategory view, the only
					// child left visible.
					holder.row_historyapp_subcategory.setText(String.valueOf(rememberLoginObj.get("username")));
					holder.row_historyapp_subcategory.setTextColor(0xFF000000);
					
					// Clearing the listener stops a recycled app view from keeping its click
					// action once it becomes the header.
					v.setOnClickListener(null);
				}
			}
			
			/* return the view */
			return v;
			
		}
	}
	
	/* class for caching layout */
	static class ViewHolder {
		RelativeLayout row_history_apps_frame;
		ImageView row_historyapp_thumbnail;
		ImageView row_historyapp_btn_update_all;
		IMobileTextView row_historyapp_title;
		IMobileTextView row_historyapp_company_name;
		IMobileTextView row_historyapp_subcategory;
	}
}
