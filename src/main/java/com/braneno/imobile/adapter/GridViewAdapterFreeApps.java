/*
 * Fetches a list of free apps over HTTP and shows each one as a grid cell with an icon, name,
 * company and subcategory. setCategoryType sets the category and the connection key, and fetching
 * then clears the shared list appListObj, builds a GET query and sends it, so the category must be
 * set first for the query to carry it. The reply comes back through onHttpSuccess or onHttpError,
 * which run on the UI thread. They append parsed items to the list that the inner ListAdapter
 * reads, refresh the grid and tell the listener to close its loading frame. setData appends items
 * without a request, and a tap on a cell hands that cell's map to the listener.
 */
package com.braneno.imobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.R;
import com.braneno.imobile.imageloader.MyImageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GridViewAdapterFreeApps implements UtilHttpConnection.OnHttpListener {

	/**
	 * Wraps the same list object as appListObj, so the grid changes only when that list is changed
	 * and notifyDataSetChanged is called.
	 */
	private ListAdapter adapter;
	/**
	 * Goes into each query as offset; with PAGE_LIMIT the query tail reads offset=0&limit=100.
	 */
	private int OFFSET=0;
	private final int PAGE_LIMIT = 100;
	private Context context;
	private JSONParser json;
	/**
	 * Parsed map of the most recent response, overwritten by each onHttpSuccess.
	 */
	private HashMap<String, Object> result;
	private GridView listViewObj;
	/**
	 * The one list behind the grid: fetching clears it, while setData and onHttpSuccess append to
	 * it.
	 */
	private List<HashMap<String, Object>> appListObj;

	private UtilHttpConnection connection;
	private CacheObj cache;
	private int cache_timeout;

	private OnFreeAppsFeedListener listener;

	/**
	 * Decoded once from the default icon, only so its pixel size can be read.
	 */
	private Bitmap thumb_bmp=null;
	
	/**
	 * Pixel size of the default icon, passed to the image loader for each row's icon.
	 */
	private int width_template = 0;
	private int height_template = 0;
	
	/**
	 * Bound to the Looper of the thread that builds this object, so onHttpError's dialogs run on
	 * that thread; build it on the main thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Empty until setCategoryType runs; while empty the query carries category_type= with no
	 * value.
	 */
	private String category_type = "";
	/**
	 * Sent with the URL; set to "connection_apps" or "connection_games" by setCategoryType.
	 */
	private String connection_key = "";

	private final boolean LOGGER = true;
	
	/**
	 * context must be an Activity, because it is cast to Activity here and in onHttpSuccess; any
	 * other Context throws ClassCastException.
	 */
	public GridViewAdapterFreeApps(Context context, GridView listViewObj,
			CacheObj _cache, int _cache_timeout) {
		this.cache = _cache;

		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = _cache_timeout;
		// The list is created before the adapter so that the adapter holds this same instance.
		this.appListObj = new ArrayList<HashMap<String, Object>>();

		thumb_bmp=BitmapFactory.decodeResource(this.context.getResources(), R.drawable.freeapps_appsicon);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		adapter = new ListAdapter(this.context,
				R.layout.row_freeapp, this.appListObj);
		// The grid is attached while the list is still empty and fills only when fetching or
		// setData adds items.
		listViewObj.setAdapter(adapter);

		MyImageloader.getInstance().init((Activity)context);
		
		connection = new UtilHttpConnection(this.context);
		connection.setOnHttpListener(this);
		// Without a CacheObj, setCache is never called on the connection.
		if (this.cache != null) {
			connection.setCache(this.cache, this.context.getString(R.string.cache_name), this.cache_timeout);
		}
	}

	/**
	 * Fetching for load
	 * 
	 * @param clearCache whether the cached response is cleared first
	 */
	public void fetching(boolean clearCache) {
		// The list is cleared before the request goes out, and the grid is told at once.
		appListObj.clear();
		adapter.notifyDataSetChanged();
		// Passes the caller's flag through to the connection before the new request is set up.
		connection.clearCache(clearCache);
		connection.setMethod(UtilHttpConnection.METHOD_GET);

		// For category "apps" on a screen measuring 1080 by 1920, the query ends with
		// category_type=apps&offset=0&limit=100&width=1080&height=1920.
		StringBuffer url = new StringBuffer();
		url.append("http://freeapps-api.example/api/freeapps/list");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_SECRET&");
		url.append("app_type=free&");
        url.append("category_type="+category_type+"&");
		url.append("offset=" + OFFSET + "&");
		url.append("limit=" + PAGE_LIMIT + "&");		
		url.append("width=" + Global.getScreenWidth(context) + "&");
		url.append("height=" + Global.getScreenHeight(context));

		// If setCategoryType has not run, the key sent here is the empty string.
		connection.setURL(url.toString(), connection_key);
		Log.d("test", "GridviewAdapter connection_key ? ====> "+ connection_key);
		connection.send(true);
	}

	/**
	 * Appends the given items and refreshes the grid
	 * 
	 * @param data
	 *            items to add
	 */
	public void setData(final List<HashMap<String, Object>> data) {
		// Appends without clearing, so a call without fetching first adds to whatever is already
		// shown; a null list throws NullPointerException.
		for(int i=0; i < data.size(); i++) {
			appListObj.add(data.get(i));
		}
		// There is no notify when the list is empty; fetching() already told the grid of the
		// cleared list.
		if (appListObj.size() > 0) {
			adapter.notifyDataSetChanged();
		}
		// The loading frame is closed even when data was empty.
		if (listener != null) {
			listener.onCloseLoadingFrame();
		}
	}

	/**
	 * Callbacks for the owner: onFeedClick receives the clicked cell's map, and
	 * onCloseLoadingFrame follows each response, each error and each setData call.
	 */
	public interface OnFreeAppsFeedListener {
		void onFeedClick(HashMap<String, Object> datarow);
		void onCloseLoadingFrame();
	}

	public void setListener(OnFreeAppsFeedListener _listener) {
		this.listener = _listener;
	}

	/**
	 * App or Game set type
	 * 
	 * @param _category_type
	 */
	public void setCategoryType(String _category_type) {
		// The match ignores case, so "Apps" also picks "connection_apps", while any other value,
		// such as "games" or "", picks "connection_games"; a null argument throws at the
		// comparison.
		this.category_type = _category_type;
		
		if(category_type.equalsIgnoreCase("apps")){
			connection_key = "connection_apps";
		} else {
			connection_key = "connection_games";
		}
	}
	
	/**
	 * Shows a dialog for connection errors
	 * @param msg
	 */
	@Override
	public void onHttpError(final String msg) {
		// The loading frame is closed first, then one dialog opens. The two known messages,
		// matched ignoring case, are replaced by localized strings, and any other text is shown as
		// it is, with null shown as "null".
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCloseLoadingFrame();
				}
				if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
					Global.openDialogCommonType_1(context,
							context.getString(R.string.main_menu_title_004),
							context.getString(R.string.error_msg_01),
							context.getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
					Global.openDialogCommonType_1(context,
							context.getString(R.string.main_menu_title_004),
							context.getString(R.string.error_msg_02),
							context.getString(R.string.btn_ok));
				} else {
					Global.openDialogCommonType_1(context,
							context.getString(R.string.main_menu_title_004),
							String.valueOf(msg),
							context.getString(R.string.btn_ok));
				}
			}
		});
	}

	/**
	 * Parses the JSON response
	 * @param result
	 */
	@Override
	public void onHttpSuccess(final String result, final String connection_key) {
		((Activity) context).runOnUiThread(new Runnable() {
			// Runs on the UI thread because it changes the list the adapter reads.
			public void run() {
				try {
					json = new JSONParser(context, result);
					GridViewAdapterFreeApps.this.result = json.convertJson2HashMap();

					List<HashMap<String, Object>> items;
					// Both res-code and code must read "200" as strings, and String.valueOf turns
					// a missing key into "null", so the dialog branch handles that case.
					if (String.valueOf(GridViewAdapterFreeApps.this.result.get("res-code")).equalsIgnoreCase(
							"200")) {
						if (String.valueOf(GridViewAdapterFreeApps.this.result.get("code")).equalsIgnoreCase(
								"200")) {
							// If "data" is missing, data.get throws NullPointerException; a value
							// of the wrong type throws ClassCastException. Either way items
							// becomes an empty list rather than the exception reaching the outer
							// catch.
							try {
								HashMap<String, Object> data = (HashMap<String, Object>) GridViewAdapterFreeApps.this.result
										.get("data");
								try {
									items = (List<HashMap<String, Object>>) data
											.get("items");
								} catch (Exception e) {
									items = new ArrayList<HashMap<String, Object>>();
								}
							} catch (Exception e) {
								items = new ArrayList<HashMap<String, Object>>();
							}
							// items is still null when "data" exists but has no "items" key, so
							// this check is needed.
							if (items != null && items.size() > 0) {
								for (int i = 0; i < items.size(); i++) {
									appListObj.add(items.get(i));
								}
							}
						} else {
							Global.openDialogCommonType_1(
									context,
									context.getString(R.string.main_menu_title_004),
									String.valueOf(GridViewAdapterFreeApps.this.result
											.get("message")),
									context.getString(R.string.btn_ok));
						}
					} else {
						Global.openDialogCommonType_1(
								context,
								context.getString(R.string.main_menu_title_004),
								String.valueOf(GridViewAdapterFreeApps.this.result
										.get("res-description")),
								context.getString(R.string.btn_ok));
					}
				} catch (JSONException e) {
					// A malformed body and any other exception both end with the same error_msg_15
					// dialog.
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_004), context.getString(R.string.error_msg_15), context.getString(R.string.btn_ok));
				} catch (Exception e) {
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_004), context.getString(R.string.error_msg_15), context.getString(R.string.btn_ok));
				}
				// The list was cleared in fetching() before the request and the grid told, so an
				// error response or a parse failure leaves the grid empty.
				if (appListObj.size() > 0) {
					adapter.notifyDataSetChanged();
				}
				// Reached on every path, success or failure, so the loading frame always closes.
				if (listener != null) {
					listener.onCloseLoadingFrame();
				}
			}
		});
	}

	/**
	 * @adapter render list view
	 * @Override ArrayAdapter
	 * @param context
	 * @param textViewResourceId
	 * @param items
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		/**
		 * Same list instance as appListObj, so getCount follows every change made to it.
		 */
		private List<HashMap<String, Object>> items;
		Context context;

		public ListAdapter(Context context, int textViewResourceId,
				List<HashMap<String, Object>> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable when the list is cleared and refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final ViewHolder holder;

			// A row is inflated only when there is no recycled view; a recycled row brings its
			// ViewHolder in its tag, which skips the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_freeapp, null);

				holder = new ViewHolder();

				holder.row_freeapp_thumbnail = (ImageView) v
						.findViewById(R.id.row_freeapp_thumbnail);
				holder.row_freeapp_title = (IMobileTextView) v
						.findViewById(R.id.row_freeapp_title);
				holder.row_freeapp_company_name = (IMobileTextView) v
						.findViewById(R.id.row_freeapp_company_name);
				holder.row_freeapp_subcategory = (IMobileTextView) v
						.findViewById(R.id.row_freeapp_subcategory);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Reads from appListObj, which is the same list as items.
			final HashMap<String, Object> item = appListObj.get(position);
			if (item != null) {
				holder.row_freeapp_thumbnail.setTag(String.valueOf(item
						.get("app_icon")));
				// Resets a recycled view to the default icon so it does not keep the previous
				// row's picture while the new one loads.
				holder.row_freeapp_thumbnail.setImageResource(R.drawable.freeapps_appsicon);
				MyImageloader.getInstance().start(String.valueOf(item.get("app_icon")), holder.row_freeapp_thumbnail, width_template, height_template);
				
				holder.row_freeapp_title.setText(String.valueOf(item
						.get("app_name")));
				holder.row_freeapp_company_name.setText(String.valueOf(item
						.get("company_name")));
				holder.row_freeapp_subcategory.setText(String.valueOf(item
						.get("subcategory_name")));

				// Set anew on each bind and holding this position's map, so a recycled view
				// reports the item it now shows.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onFeedClick(item);
						}
						Log.d("test", "Data App Detail : " + item.toString());
					}
				});
			}
			return v;
		}
	}

	/**
	 * @ViewHolder
	 */
	static class ViewHolder {
		ImageView row_freeapp_thumbnail;
		IMobileTextView row_freeapp_title;
		IMobileTextView row_freeapp_company_name;
		IMobileTextView row_freeapp_subcategory;
	}
}
