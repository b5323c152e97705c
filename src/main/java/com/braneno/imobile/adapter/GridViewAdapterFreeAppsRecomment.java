/*
 * Fetches the free-app list over HTTP and fills a grid the same way GridViewAdapterFreeApps does,
 * with setCategoryType before fetching and replies arriving on the UI thread. Two things differ. A
 * failed response, or one that cannot be parsed, shows a separate error page with a coloured
 * message in place of the grid, instead of a dialog. Row icons are loaded with Picasso. Only a
 * response whose res-code and code both read "200" turns the grid back on and hides the error
 * page, while connection errors reported to onHttpError still use dialogs and leave both views as
 * they were.
 */
package com.braneno.imobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GridViewAdapterFreeAppsRecomment implements UtilHttpConnection.OnHttpListener {

	private ListAdapter adapter;
	/**
	 * Sent as offset, so together with PAGE_LIMIT each query carries offset=0&limit=100.
	 */
	private int OFFSET=0;
	private final int PAGE_LIMIT = 100;
	private Context context;
	private JSONParser json;
	private HashMap<String, Object> result;
	private GridView listViewObj;
	/**
	 * The single list read by the adapter: fetching clears it, and setData and onHttpSuccess
	 * append to it.
	 */
	private List<HashMap<String, Object>> appListObj;

	private UtilHttpConnection connection;
	private CacheObj cache;
	private int cache_timeout;

	private OnFreeAppsFeedListener listener;

	private Bitmap thumb_bmp=null;
	
	/**
	 * Pixel size of the default icon, used as Picasso's resize target for each row.
	 */
	private int width_template = 0;
	private int height_template = 0;
	
	/**
	 * Bound to the Looper of the constructing thread, which is where onHttpError's dialogs run.
	 */
	Handler handler = new Handler();
	
	private String category_type = "";
	private String connection_key = "";

	private Imageloader imgLoader;
	
	private final boolean LOGGER = false;
	
	/**
	 * Supplied by the constructor; rendererror shows this page and hides the grid, and a full
	 * success does the reverse.
	 */
	public LinearLayout freeapp_error_page;
	public IMobileTextView freeapp_error_msg;
	/**
	 * Rebuilt from the message on each rendererror call.
	 */
	private Spannable wordtoSpan;
	
	/**
	 * The error page and its text view must not be null, because a success response and every
	 * rendererror call use them; context must be an Activity for the casts in onHttpSuccess and
	 * rendererror.
	 */
	public GridViewAdapterFreeAppsRecomment(Context context, GridView listViewObj,
			CacheObj _cache, int _cache_timeout,
			LinearLayout _freeapp_error_page,
			IMobileTextView _freeapp_error_msg) {
		this.cache = _cache;

		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = _cache_timeout;
		// Created before the adapter so that both hold the same list.
		this.appListObj = new ArrayList<HashMap<String, Object>>();
		this.freeapp_error_page = _freeapp_error_page;
		this.freeapp_error_msg = _freeapp_error_msg;
		
		thumb_bmp=BitmapFactory.decodeResource(this.context.getResources(), R.drawable.freeapps_appsicon);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		adapter = new ListAdapter(this.context,
				R.layout.row_freeapp, this.appListObj);
		listViewObj.setAdapter(adapter);
		
		imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
		
		connection = new UtilHttpConnection(this.context);
		connection.setOnHttpListener(this);
		// setCache is called only when a CacheObj is given.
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
		connection.clearCache(clearCache);
		connection.setMethod(UtilHttpConnection.METHOD_GET);

		// For category "games" on a screen measuring 720 by 1280, the query ends with
		// category_type=games&offset=0&limit=100&width=720&height=1280.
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

		connection.setURL(url.toString(), connection_key);
		// GridViewAdapterFreeApps passes true here, so the two classes differ in this flag.
		connection.send(false);
	}

	/**
	 * Appends the given items and refreshes the grid
	 * 
	 * @param data
	 *            items to add
	 */
	public void setData(final List<HashMap<String, Object>> data) {
		// Appends without clearing; a null list throws NullPointerException.
		for(int i=0; i < data.size(); i++) {
			appListObj.add(data.get(i));
		}
		if (appListObj.size() > 0) {
			adapter.notifyDataSetChanged();
		}
		// The loading frame closes even when nothing was added.
		if (listener != null) {
			listener.onCloseLoadingFrame();
		}
	}

	/**
	 * onFeedClick gets the tapped cell's map; onCloseLoadingFrame follows every response, error
	 * and setData call.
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
		this.category_type = _category_type;
		
		// The match ignores case; every value other than "apps", including "", picks
		// "connection_games", and null throws.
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
		// Connection errors still open dialogs rather than the error page, and they leave the
		// visibility of the grid and the page as it was.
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
			// Runs on the UI thread because it changes the adapter's list and view visibility.
			public void run() {
				try {
					json = new JSONParser(context, result);
					GridViewAdapterFreeAppsRecomment.this.result = json.convertJson2HashMap();

					Log.d("test", "code:"+ GridViewAdapterFreeAppsRecomment.this.result.get("res-code"));
					Log.d("test", "result:"+ GridViewAdapterFreeAppsRecomment.this.result);
					Log.d("test", "res-description:"+ GridViewAdapterFreeAppsRecomment.this.result.get("res-description"));
					List<HashMap<String, Object>> items;
					// A missing res-code reads as "null" through String.valueOf, so the error page
					// shows res-description, which may itself be "null".
					if (String.valueOf(GridViewAdapterFreeAppsRecomment.this.result.get("res-code")).equalsIgnoreCase(
							"200")) {
						Log.d("test", "code:"+ GridViewAdapterFreeAppsRecomment.this.result.get("res-code"));
						Log.d("test", "message:"+ GridViewAdapterFreeAppsRecomment.this.result.get("message"));
						if (String.valueOf(GridViewAdapterFreeAppsRecomment.this.result.get("code")).equalsIgnoreCase(
								"200")) {
							// Visibility is reset before parsing, so a success with no items shows
							// an empty grid, not the error page.
							listViewObj.setVisibility(View.VISIBLE);
							freeapp_error_page.setVisibility(View.GONE);
							// A missing "data" or "items", or a value of the wrong type, is caught
							// here and leaves items empty instead of reaching the outer catch.
							try {
								HashMap<String, Object> data = (HashMap<String, Object>) GridViewAdapterFreeAppsRecomment.this.result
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
							if (items != null && items.size() > 0) {
								for (int i = 0; i < items.size(); i++) {
									appListObj.add(items.get(i));
								}
							}
						} else {
							Log.d("test", "error:"+ GridViewAdapterFreeAppsRecomment.this.result.get("message"));
							// Shows the server's message on the error page; the doubled
							// String.valueOf gives the same text as a single call.
							rendererror(String.valueOf(String.valueOf(GridViewAdapterFreeAppsRecomment.this.result.get("message"))));
						}
					} else {
						rendererror(String.valueOf(GridViewAdapterFreeAppsRecomment.this.result.get("res-description")));
					}
				} catch (JSONException e) {
					// A malformed body and any other exception show the same error_msg_15 text on
					// the error page.
					rendererror(context.getString(R.string.error_msg_15));
				} catch (Exception e) {
					rendererror(context.getString(R.string.error_msg_15));
				}
				// The list was cleared in fetching() and the grid told, so when nothing was added
				// the grid stays empty.
				if (appListObj.size() > 0) {
					adapter.notifyDataSetChanged();
				}
				// Reached on every path, so the loading frame always closes.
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
		 * Same instance as appListObj, so getCount follows every change to it.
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
			// Ids are positions, so they change when the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final ViewHolder holder;

			// A row is inflated only when none is recycled; otherwise its ViewHolder comes from
			// the tag.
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

			final HashMap<String, Object> item = appListObj.get(position);
			if (item != null) {
				holder.row_freeapp_thumbnail.setTag(String.valueOf(item
						.get("app_icon")));
				// Clears any picture left by a recycled row before the new load starts.
				holder.row_freeapp_thumbnail.setImageResource(R.drawable.freeapps_appsicon);
				// Picasso fetches the URL, scales it to the default icon's size and centre-crops
				// it, and shows the default icon while loading and on failure. A new into() on the
				// same view cancels its earlier request, so a recycled row does not get a late
				// image from its old item.
				Picasso.with(context).load(String.valueOf(item.get("app_icon")))
						.resize(width_template, height_template).centerCrop()
						.placeholder(R.drawable.freeapps_appsicon).error(R.drawable.freeapps_appsicon)
						.into(holder.row_freeapp_thumbnail);
				
				holder.row_freeapp_title.setText(String.valueOf(item
						.get("app_name")));
				holder.row_freeapp_company_name.setText(String.valueOf(item
						.get("company_name")));
				holder.row_freeapp_subcategory.setText(String.valueOf(item
						.get("subcategory_name")));

				// Rebound each time with this position's map, so a recycled view reports its
				// current item.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onFeedClick(item);
						}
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
	
	/**
	 * Swaps the grid for the error page, sets the message in a fixed foreground colour, and turns
	 * off the activity's indeterminate progress indicator; context must be an Activity for that
	 * last call.
	 */
	private void rendererror(String msgerror){
		freeapp_error_page.setVisibility(View.VISIBLE);
		listViewObj.setVisibility(View.GONE);
		wordtoSpan=new SpannableString(msgerror);
		// The span covers the whole message.
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		freeapp_error_msg.setText(wordtoSpan);
		((Activity) context).setProgressBarIndeterminateVisibility(false);
	}
}
