/*
 * Loads a paged list of shop entries over HTTP and shows them in a ListView, one row per entry.
 * The caller sets area, group and location, then calls fetchingData to load page one or
 * getOlderPosts to add the next page. Both build the same GET query and send it through one shared
 * connection, whose replies come back to onHttpSuccess or onHttpError here. onHttpSuccess parses
 * the reply, appends its rows to shopListObj, records the total page count and refreshes the
 * adapter that wraps that same list. A listener hears when more pages may follow, when the loading
 * frame can close and when a row is tapped.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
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

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Registers itself as the connection's HTTP listener, so replies for the first page and for later
 * pages all arrive in the same two callbacks.
 */
public class ListAdapterShop implements UtilHttpConnection.OnHttpListener {

	/** Logging flag. */
	private final boolean LOGGER = false;

	private Context context;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	private CacheObj cache;
	private ListView listViewObj;
	/**
	 * The only backing list for the adapter. It is assigned once in the constructor, cleared by
	 * fetchingData and appended to by onHttpSuccess, so the adapter always sees the current rows.
	 */
	private List<HashMap<String, Object>> shopListObj;
	private JSONParser json;
	private UtilHttpConnection connection;
	private HashMap<String, Object> result;
	private int cache_timeout;
	private ListAdapter adapter;

	/**
	 * Query values default to empty strings and are appended to the request URL as they stand.
	 */
	private String area_id = "";
	private String group_id = "";
	private String type_name = "";
	private String latitude = "";
	private String longitude = "";
	
	/**
	 * The placeholder is decoded once, and its width and height are handed to the image loader for
	 * every row.
	 */
	private Bitmap thumb_bmp = null;
	
	private int width_template = 0;
	private int height_template = 0;
	
	/**
	 * PAGE_START is the page last requested and starts at 1. PAGE_TOTAL stays 0 until a reply sets
	 * it from total_page. PAGE_LIMIT is sent as the page size.
	 */
	private int PAGE_START = 1;
	private int PAGE_TOTAL = 0;
	private final int PAGE_LIMIT = 10;

	private LinearLayout service_shop_error_frame;
	public IMobileTextView service_shop_error_msg;
	
	private Spannable wordtoSpan;

	private OnShopFeedListener listener;
	public interface OnShopFeedListener{
		public void onSetListViewLastItem(boolean status);
		public void onFeedClick(HashMap<String, Object> item, String typeName);
		public void onCloseLoadingFrame();
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates this
	 * object, so onHttpError's dialogs run on that thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * The context must be an Activity, because it is cast to one for the image loader and for
	 * runOnUiThread in onHttpSuccess.
	 */
	public ListAdapterShop(Context context, ListView listViewObj, CacheObj cacheObj, int cache_timeout, LinearLayout _service_shop_error_frame, IMobileTextView _service_shop_error_msg){
		this.cache = cacheObj;
		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = cache_timeout;
		
		this.shopListObj = new ArrayList<HashMap<String, Object>>();

		this.service_shop_error_frame = _service_shop_error_frame;
		this.service_shop_error_msg = _service_shop_error_msg;

		// The placeholder image size is used as the target size for loaded thumbnails
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(),R.drawable.ic_imobile_shop);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		// The adapter wraps shopListObj itself, so rows added to that list show up after
		// notifyDataSetChanged.
		this.adapter = new ListAdapter(this.context, R.layout.row_iclub_list, shopListObj);
		this.listViewObj.setAdapter(this.adapter);
		
		MyImageloader.getInstance().init( (Activity) this.context );
		
		connection = new UtilHttpConnection(this.context);
		connection.setOnHttpListener(ListAdapterShop.this);
		// Without a cache object, the connection is used with no cache settings.
		if(this.cache != null){
			connection.setCache(cache, this.context.getString(R.string.cache_name), this.cache_timeout);
		}
	}
	
	public void setArea(String area_id){
		this.area_id = area_id;
	}
	
	public void setGroup(String group_id){
		this.group_id = group_id;
	}
	
	public void setType(String type_name){
		this.type_name = type_name;
	}
	
	public void setLocation(String latitude, String longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public void setActionPull2Refresh(PullToRefreshAttacher _mPullToRefreshAttacher){
		this.mPullToRefreshAttacher = _mPullToRefreshAttacher;
	}
	
	public void setListener(OnShopFeedListener _listener){
		this.listener = _listener;
	}
	
	/**
	 * Fetching Data
	 * @param isRefresh
	 */
	public void fetchingData(boolean isRefresh) {

		// Paging is reset so a new query always starts at page one and reports no further pages
		// until a reply arrives.
		PAGE_START = 1;
		PAGE_TOTAL = 0;
		
		if(this.listener != null){
			this.listener.onSetListViewLastItem(false);
		}

		// The shared list is cleared before the request goes out, and the adapter is told at
		// once, so the list view never lays out rows that are gone.
		this.shopListObj.clear();
		this.adapter.notifyDataSetChanged();

		connection.clearCache(isRefresh);
		connection.setMethod(UtilHttpConnection.METHOD_GET);

		StringBuffer url = new StringBuffer();
		url.append("http://api.shopfeed.example/service/shop?");
		url.append("area="+this.area_id+"&");
		url.append("group="+this.group_id+"&");
		url.append("page="+String.valueOf(this.PAGE_START)+"&");
		url.append("limit="+String.valueOf(this.PAGE_LIMIT)+"&");
		url.append("lat="+this.latitude+"&");
		url.append("lng="+this.longitude);
		
		// An analytics event records the page, area and group of each first-page load.
		HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("page", String.valueOf(this.PAGE_START));
        eventParams.put("area", this.area_id);
        eventParams.put("group", this.group_id);
        FlurryAgent.logEvent("shop load page", eventParams);

		// The same connection key is used for both first and later pages, and onHttpSuccess does
		// not read it, so every reply is handled the same way.
		connection.setURL(url.toString(),"shoplist_feed");
		connection.send(false);

	}

	/**
	 * Loading More Data
	 */
	public void getOlderPosts(boolean isRefresh) {
		// The next page is requested only if it exists. For example, with PAGE_TOTAL 3 and
		// PAGE_START 1, 3 >= 2 holds and page 2 is requested. At PAGE_START 3, 3 >= 4 fails.
		// Before any reply, PAGE_TOTAL is 0, so nothing is requested.
		if(PAGE_TOTAL >= (PAGE_START + 1) ){
			PAGE_START++;
			if(this.listener != null){
				this.listener.onSetListViewLastItem(false);
			}

			// Unlike fetchingData, the list is not cleared, so the new page's rows are appended
			// after the existing ones.
			connection.clearCache(isRefresh);
			connection.setMethod(UtilHttpConnection.METHOD_GET);
			
			StringBuffer url = new StringBuffer();
			url.append("http://api.shopfeed.example/service/shop?");
			url.append("area="+this.area_id+"&");
			url.append("group="+this.group_id+"&");
			url.append("page="+String.valueOf(this.PAGE_START)+"&");
			url.append("limit="+String.valueOf(this.PAGE_LIMIT)+"&");
			url.append("lat="+this.latitude+"&");
			url.append("lng="+this.longitude);

			connection.setURL(url.toString(),"shoplist_feed");
			connection.send(false);
		} else {
			// With no further page, the listener still gets the same two calls a finished load
			// would give, so its loading frame does not stay open.
			if(this.listener != null){
				this.listener.onSetListViewLastItem(false);
			}
			if(this.listener != null){
				this.listener.onCloseLoadingFrame();
			}
		}
	}


	@Override
	public void onHttpError(final String msg) {
		// The message is matched case-insensitively against two fixed texts that have localized
		// dialogs. Any other text, including a null message turned into "null" by String.valueOf,
		// is shown as it is.
		handler.post(new Runnable() {
			public void run() {
				if(listener != null){
					listener.onCloseLoadingFrame();
				}
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!") ){
					Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_001),context.getString(R.string.error_msg_01),context.getString(R.string.btn_ok));
				} else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.") ){
					Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_001),context.getString(R.string.error_msg_02),context.getString(R.string.btn_ok));
				} else {
					Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_002),String.valueOf(msg),context.getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		((Activity) context).runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				// Parse failures show the error dialog, and the code after the try still runs, so
				// the loading frame closes and the refresh indicator stops.
				try {
					json = new JSONParser(context,data);
					result = json.convertJson2HashMap();
					String myDebug = "test";
					Log.d(myDebug,"myDebug:"+myDebug);
					// Rows are taken only when both res-code and the header's code are 200. A
					// res-code other than 200 shows res-description in a dialog instead.
					if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")){
						if(String.valueOf(((HashMap<String, Object>) result.get("header")).get("code")).equalsIgnoreCase("200")){
		
							HashMap<String, Object> data = (HashMap<String, Object>)result.get("data");
		
							try {
								// If total_page is missing or not a number, the count falls back
								// to 1. For example, "5" gives 5, and an absent value gives 1, so
								// getOlderPosts requests nothing more.
								PAGE_TOTAL = Integer.parseInt(String.valueOf(data.get("total_page")));
							} catch(Exception e){
								PAGE_TOTAL = 1;
							}
		
							List<HashMap<String, Object>> rows;
							try {
								rows = (List<HashMap<String, Object>>) data.get("rows");
							}catch (Exception e) {
								// A single row may come as an object instead of a list
								rows = new ArrayList<HashMap<String,Object>>();
								rows.add( (HashMap<String, Object>)data.get("rows"));
							}
		
							// A null or empty rows value adds nothing, which leaves the list as it
							// was.
							if(rows != null){
								if(rows.size() > 0){
									for (int i = 0; i < rows.size(); i++) {
										shopListObj.add(rows.get(i));
									}
								}
							}
		
						}
		
					} else {
						String res_desc = String.valueOf(result.get("res-description"));
						Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_002),res_desc, context.getString(R.string.btn_ok));
					}
					
				} catch (JSONException e) {
					Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_002),context.getString(R.string.error_msg_15),context.getString(R.string.btn_ok));
				} catch (Exception e) {
					Global.openDialogCommonType_1(context,context.getString(R.string.main_menu_title_002),context.getString(R.string.error_msg_15),context.getString(R.string.btn_ok));
				}
				
				adapter.notifyDataSetChanged();
				// The empty-state frame is shown only when no rows are held at all. A later page
				// that brings none leaves the earlier rows showing.
				if(shopListObj.size() == 0){
					service_shop_error_frame.setVisibility(View.VISIBLE);
					wordtoSpan = new SpannableString(context.getString(R.string.service_shop_error_msg));
					// The span covers the whole error text.
					wordtoSpan.setSpan (new ForegroundColorSpan(0xff13274a), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					service_shop_error_msg.setText(wordtoSpan);
					
				} else {
					listViewObj.setBackgroundResource(R.color.home_bg);
				}
				
				if(listener != null){
					// The flag is true whenever the reply reports more than one page in total,
					// whichever page was just loaded.
					if(PAGE_TOTAL > 1){
						listener.onSetListViewLastItem(true);
					} else {
						listener.onSetListViewLastItem(false);
					}
					
				}
				
				// The pull-to-refresh indicator is stopped only if one was attached and it is
				// still spinning.
				if (mPullToRefreshAttacher != null) {
					if(mPullToRefreshAttacher.isRefreshing()){
						mPullToRefreshAttacher.setRefreshComplete();
					}
				}
				
				if(listener != null){
					listener.onCloseLoadingFrame();
				}
			}
		});
	}
	
	/**
	 * Binds rows from the outer shopListObj, which is the same list passed in as items.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>>{
		private List<HashMap<String, Object>> items;
		Context context;
        public ListAdapter(Context _context, int _textViewResourceId, List<HashMap<String, Object>> _items) {
                super(_context, _textViewResourceId, _items);
                this.items = _items;
                this.context = _context;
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
                // Each row's id is its position, so ids move when rows before it change.
                return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                final int positions = position;
                ViewHolder holder;
                
                // A new row is inflated and its child views are looked up once, then kept in a
                // ViewHolder on the view's tag. A recycled row reuses that holder.
                if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.row_iclub_list, null);
                        
                        holder = new ViewHolder();
                        holder.row_iclub_tag = (ImageView) v.findViewById(R.id.row_iclub_tag);
                        holder.row_iclub_desc = (IMobileTextView) v.findViewById(R.id.row_iclub_desc);
                        holder.row_iclub_title = (IMobileTextView) v.findViewById(R.id.row_iclub_title);
                        holder.row_iclub_thumbnail = (ImageView) v.findViewById(R.id.row_iclub_thumbnail);
                        holder.row_iclub_discount = (IMobileTextView) v.findViewById(R.id.row_iclub_discount);
                        
                        v.setTag( holder );
                        
                } else {
                	holder = (ViewHolder) v.getTag();
                }
                
                // The view reads shopListObj directly; it is the same list the adapter wraps.
                if(shopListObj.size() > 0){
	                final HashMap<String, Object> item = shopListObj.get(positions);
	                if (item != null) {
	                	
	                	holder.row_iclub_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                	// The thumbnail is tagged with the cover URL and reset to the placeholder
	                	// before the loader starts. This way a recycled row does not keep showing
	                	// the previous entry's picture.
	                	holder.row_iclub_thumbnail.setTag(String.valueOf(item.get("cover")));
	                	holder.row_iclub_thumbnail.setImageResource(R.drawable.ic_imobile_shop);
	                 	MyImageloader.getInstance().start( String.valueOf(item.get("cover")), holder.row_iclub_thumbnail, width_template, height_template);
	                 	
	     				Spannable wordtoSpan = new SpannableString(context.getString(R.string.service_shop_03) +" "+ item.get("title"));
	     				// The grey span starts at the end of the label. For example, a 5-character
	     				// label plus " Cafe" gives length 10 and a span of 5 to 10, covering the
	     				// space and the title, while the label keeps the default colour.
	     				wordtoSpan.setSpan (new ForegroundColorSpan(0xff4c4c4c), context.getString(R.string.service_shop_03).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	     				holder.row_iclub_title.setText(wordtoSpan);
	     				
	     				wordtoSpan = new SpannableString(context.getString(R.string.service_shop_04) +" "+ item.get("cat_name"));
	     				// Here it is the reverse: only the label, from 0 to its length, is black,
	     				// and the category name keeps the default colour.
	     				wordtoSpan.setSpan (new ForegroundColorSpan(0xff000000), 0, context.getString(R.string.service_shop_04).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	     				holder.row_iclub_desc.setText(wordtoSpan);
	                 	
	                 		// The tag icon and the discount text are hidden on every row.
	                 		holder.row_iclub_tag.setVisibility(View.GONE);
	     					holder.row_iclub_discount.setVisibility(View.GONE);
	     				
	     				v.setBackgroundResource(R.drawable.row_iclub_bg);
	     				
	                	// The row keeps the item it was bound to, so a click reports that item
	                	// and its cat_name.
	                	v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
 								if(listener != null){
 									listener.onFeedClick(item, String.valueOf(item.get("cat_name")));
 								}
							}
						});
	                 	
                	}

                }
                
                return v;
        }
	};
	
	
	/**
	 * Holds a row's child views so that getView does not look them up again each time a row is
	 * recycled.
	 */
	static class ViewHolder{
		ImageView row_iclub_tag;
		IMobileTextView row_iclub_desc;
		IMobileTextView row_iclub_title;
		ImageView row_iclub_thumbnail;
		IMobileTextView row_iclub_discount;
	}

}
