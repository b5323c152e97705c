/*
 * Shows a paged, searchable list of club offers in a ListView, filled from an HTTP search request
 * built from the title, category and sort settings. fetchingData resets to page 1 and clears the
 * list; getOlderPosts asks for the next page while one remains. Both requests go through one
 * shared connection whose callbacks, onHttpSuccess and onHttpError, append rows, show error
 * dialogs or the error page, and report the loading and pull-to-refresh state back to the host
 * screen through OnIClubFeedListener. The inner ListAdapter draws each row from the same backing
 * list the callbacks fill.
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
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Both the first load and later pages share one connection and one connection key, so every
 * response arrives in onHttpSuccess and is appended to the current rows.
 */
public class ListAdapterIClub_Filter implements UtilHttpConnection.OnHttpListener {
	
	private Context context;
	private ListAdapter adapter;
	
	private final int PAGE_LIMIT = 10;
	/**
	 * One-based number of the page last requested; it is reset by fetchingData, raised by
	 * getOlderPosts and lowered again by onHttpError.
	 */
	private int PAGE_START = 1;
	/**
	 * Total page count from the last good response; zero until then, so getOlderPosts requests
	 * nothing before a first successful load.
	 */
	private int PAGE_TOTAL = 0;

	/**
	 * Created on the thread that builds this object, so onHttpError posts its work back to that
	 * thread.
	 */
	Handler handler = new Handler();

	private HashMap<String, Object> result;
	private HashMap<String, String> rememberLoginObj;

	private UtilHttpConnection connection;
	private Imageloader imgLoader;

	private CacheObj cache;
	private int cache_timeout;

	private ListView listViewObj;
	/**
	 * The one backing list: the adapter holds this same instance, so adding here and calling
	 * notifyDataSetChanged is how rows appear.
	 */
	private List<HashMap<String, Object>> newsFeedListObj;
	private JSONParser json;
		
	private final boolean LOGGER = false;
	private String title = "";
	
	private OnIClubFeedListener listener;

	public LinearLayout iclub_error_page;
	public PullToRefreshLayout iclublist_pullrefresh;
	private IMobileTextView iclub_warranty_error_msg;
	
	private Spannable wordtoSpan;
	private String category_id = "";

	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;

	private PullToRefreshAttacher mPullToRefreshAttacher;
	private String order_type;
	private String order;
	
	/**
	 * The context is cast to Activity in onHttpSuccess and getView, so it must be one. The
	 * category, listener and pull-to-refresh attacher are set through the setters and should be in
	 * place before fetchingData is called.
	 */
	public ListAdapterIClub_Filter(Context context,
			ListView listViewObj, 
			CacheObj cache,
			int cache_timeout,
			LinearLayout _iclub_error_page,
			PullToRefreshLayout _iclublist_pullrefresh,
			IMobileTextView _iclub_warranty_error_msg,
			String title,
			String order,
			String order_type) {
		this.cache = cache;
		this.title = title;
		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = cache_timeout;
		newsFeedListObj = new ArrayList<HashMap<String, Object>>();
		this.iclub_error_page = _iclub_error_page;
		this.iclublist_pullrefresh =_iclublist_pullrefresh;
		this.iclub_warranty_error_msg = _iclub_warranty_error_msg;
		this.order = order;
		this.order_type = order_type;

		// The placeholder drawable is decoded only for its size, which becomes the target width
		// and height passed to the image loader for every thumbnail.
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.iclub_thumbnail);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();

		adapter = new ListAdapter(this.context, R.layout.row_iclub_list, newsFeedListObj);
		this.listViewObj.setAdapter(adapter);
		
		imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
		connection = new UtilHttpConnection(this.context);
		connection.setOnHttpListener(this);
		
		// Without a cache object the connection is left with no cache settings.
		if (this.cache != null)
			connection.setCache(this.cache,
				this.context.getString(R.string.cache_name),
				this.cache_timeout);
	}
	
	public void setCategory(String _id) {
		this.category_id = _id;
	}
	
	public void setActionPull2Refresh(PullToRefreshAttacher _mPullToRefreshAttacher) {
		this.mPullToRefreshAttacher = _mPullToRefreshAttacher;
	}
	
	public void setListener(OnIClubFeedListener _listener) {
		this.listener = _listener;
	}
	
	/**
	 * Starts a fresh search: page and total are reset and the list is emptied and redrawn before
	 * the request goes out, so old rows never mix with the new result.
	 */
	public void fetchingData(boolean is_refresh_cache) {
		PAGE_START = 1;
		PAGE_TOTAL = 0;
		
		if (this.listener != null)
			listener.onSetListViewLastItem(false);
		
		try {
			newsFeedListObj.clear();
			adapter.notifyDataSetChanged();
			connection.clearCache(is_refresh_cache);
			connection.setMethod(UtilHttpConnection.METHOD_GET);
			
			// getOlderPosts builds the same query, and only the page number differs, so a new
			// parameter must be added in both places.
			StringBuffer url = new StringBuffer();
			url.append("http://api.vendor.example/iclub/search");
			url.append("?");
			url.append("txt="+this.title);
			url.append("&");
			url.append("catID="+this.category_id);
			url.append("&");
			url.append("page="+String.valueOf(this.PAGE_START));
			url.append("&");
			url.append("limit="+String.valueOf(this.PAGE_LIMIT));
			url.append("&");
			url.append("order="+this.order);
			url.append("&");
			url.append("order_type="+this.order_type);
			connection.setURL(url.toString(), "iclub_feed");
			connection.send(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getOlderPosts(boolean is_refresh_cache) {

		// A next page exists only while the total reaches the page after the current one; with a
		// total of 3, page 2 leads to a request for page 3, while page 3 gives 3 >= 4, which is
		// false, and falls to the else branch.
		if (this.PAGE_TOTAL >= (this.PAGE_START+1)) {

			this.PAGE_START++;

			// Login details are read again on each page load for the analytics event; a missing
			// key is sent as the text "null" through String.valueOf.
			rememberLoginObj = LoginHelper.getInstance(context).getRememberLogin();
			HashMap<String, String> hashMapSendLoadlist = new HashMap<String, String>();
			hashMapSendLoadlist.put("cat", category_id);
			hashMapSendLoadlist.put("provider", String.valueOf(rememberLoginObj.get("provider")));
			hashMapSendLoadlist.put("username", String.valueOf(rememberLoginObj.get("username")));
			hashMapSendLoadlist.put("page", String.valueOf(this.PAGE_START));
			FlurryAgent.logEvent("privilage list  load page", hashMapSendLoadlist);

			try {

				if (this.listener != null)
					listener.onSetListViewLastItem(false);

				connection.clearCache(is_refresh_cache);
				connection.setMethod(UtilHttpConnection.METHOD_GET);

				StringBuffer url = new StringBuffer();
				url.append("http://api.vendor.example/iclub/search");
				url.append("?");
				url.append("txt="+this.title);
				url.append("&");
				url.append("catID="+this.category_id);
				url.append("&");
				url.append("page="+String.valueOf(this.PAGE_START));
				url.append("&");
				url.append("limit="+String.valueOf(this.PAGE_LIMIT));
				url.append("&");
				url.append("order="+this.order);
				url.append("&");
				url.append("order_type="+this.order_type);
				connection.setURL(url.toString(), "iclub_feed");
				connection.send(false);


			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (this.listener != null)
				listener.onSetListViewLastItem(false);

			if (this.listener != null)
				listener.onCloseLoadingFrame();
		}
	}

	/**
	 * Runs on the handler's thread, since the connection may call back from elsewhere; it closes
	 * loading and ends any running refresh before any dialog is shown.
	 */
	@Override public void onHttpError(final String msg) {
		handler.post(new Runnable() {
			@Override public void run() {

				if (listener != null)
					listener.onCloseLoadingFrame();

				// A failed next page is asked for again by the next load.
				if (PAGE_START > 1)
					PAGE_START--;

				if (mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing())
					mPullToRefreshAttacher.setRefreshComplete();

				// Only these two message texts open a dialog. Any other error opens none.
				if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {

					Global.openIClubDialogType_1(context,
						context.getString(R.string.main_menu_title_001),context.getString(R.string.error_msg_01),
						context.getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {

					Global.openIClubDialogType_1(context,
						context.getString(R.string.main_menu_title_001),context.getString(R.string.error_msg_02),
						context.getString(R.string.btn_ok));
				}
			}
		});
	}
	
	/**
	 * The payload is checked in two levels: an outer res-code, then a header code. Only when both
	 * read "200" are items appended; comparing through String.valueOf matches either a string or
	 * an integer 200 from the parser.
	 */
	@Override public void onHttpSuccess(final String data, final String connection_key) {
		((Activity)this.context).runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					Global.printLog(connection_key+":Data", String.valueOf(data), true);
					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					if (String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
						if (String.valueOf(header.get("code")).equalsIgnoreCase("200")) {
							iclublist_pullrefresh.setVisibility(View.VISIBLE);
							HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
							try {
								// A missing or non-numeric total_page counts as a single page,
								// which stops further paging.
								PAGE_TOTAL = Integer.parseInt(String.valueOf(data.get("total_page")));
							} catch (Exception e){
								PAGE_TOTAL = 1;
							}
							List<HashMap<String, Object>> datalist_items = null;
							try {
								datalist_items = (List<HashMap<String, Object>>) data.get("items");
							} catch (Exception e) {
								// a single item comes as an object instead of a list
								datalist_items = new ArrayList<HashMap<String,Object>>();
								datalist_items.add((HashMap<String, Object>) data.get("items"));
							}
							if (datalist_items != null && datalist_items.size() > 0) {
								for (int i = 0 ; i < datalist_items.size() ; i++){
									newsFeedListObj.add(datalist_items.get(i));
								}
							}
						} else {
							// A good transport response with a failing header shows the header
							// message on the error page instead of a dialog.
							rendererror(result, header);
						}
					} else {
						Global.printLog("ListAdapterIClub:Res-Description", String.valueOf(result.get("res-description")), true);
						// A missing res-description reads as the text "null" through
						// String.valueOf, and then the generic error text is shown instead.
						if (String.valueOf(result.get("res-description")).equalsIgnoreCase("null")) {
							Global.openIClubDialogType_1(context,
								context.getString(R.string.main_menu_title_001),context.getString(R.string.error_msg_20),
								context.getString(R.string.btn_ok));
						} else {
							Global.openIClubDialogType_1(context,
								context.getString(R.string.main_menu_title_001),String.valueOf(result
									.get("res-description")), context.getString(R.string.btn_ok));
						}
					}
				} catch (JSONException e) {
					// Parse failures and bad casts, such as a missing header or data map, both end
					// in the same generic dialog; the steps after the try still run, so loading is
					// closed either way.
					Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				} catch (Exception e) {
					Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				}

				// With no rows the adapter is not notified again; fetchingData already reported the
				// clear, so an empty result shows an empty list.
				if (newsFeedListObj.size() > 0) {
					adapter.notifyDataSetChanged(); 
				}

				// check gettingTotalPage
				if (listener != null) {
					if (PAGE_TOTAL > 1)
						listener.onSetListViewLastItem(true);
					else
						listener.onSetListViewLastItem(false);
				}

				// Stops the pull-to-refresh spinner only when a refresh is running, so a normal
				// load or a page load leaves it alone.
				if (mPullToRefreshAttacher != null) {
					if (mPullToRefreshAttacher.isRefreshing())
						mPullToRefreshAttacher.setRefreshComplete();
				}

				if (listener != null)
					listener.onCloseLoadingFrame();
			}
		});
	}

	private void renderContentFilter(List<HashMap<String, Object>> items) {
		for (int i = 0; i < items.size(); i++) {
			final String titleData = String.valueOf(items.get(i).get(
					"title")).toLowerCase();
			
			final String titleWant = this.title.toLowerCase();

			Pattern pattern = Pattern.compile(titleWant);
			Matcher matcher = pattern.matcher(titleData);

			if (matcher.lookingAt()) {
				this.newsFeedListObj.add(items.get(i));
			}
		}
		if (this.newsFeedListObj.size() < 1) {
			this.iclub_error_page.setVisibility(View.VISIBLE);

			this.wordtoSpan = new SpannableString(
					this.context.getString(R.string.iclub_search_nocontent));
			this.wordtoSpan.setSpan(
					new ForegroundColorSpan(0xFF13274A),
					this.context
							.getString(R.string.iclub_search_nocontent)
							.length(), this.wordtoSpan.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.iclub_warranty_error_msg.setText(this.wordtoSpan);
		}
	}
	
	/**
	 * Shows the error page and puts the header's message into the error text view; the data map is
	 * not read.
	 */
	private void rendererror(HashMap<String, Object> data, HashMap<String, Object> header){		
		this.iclub_error_page.setVisibility(View.VISIBLE);

		this.wordtoSpan = new SpannableString(String.valueOf(header.get("message")));
		this.wordtoSpan.setSpan(
				new ForegroundColorSpan(0xFF13274A),
					String.valueOf(header.get("message")).length(), this.wordtoSpan.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.iclub_warranty_error_msg.setText(this.wordtoSpan);
	}
	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView row_iclub_tag;
		ImageView row_iclub_thumbnail;
		IMobileTextView row_iclub_discount;
		IMobileTextView row_iclub_desc;
		IMobileTextView row_iclub_title;
	}

	/**
	 * Wraps the outer newsFeedListObj, so it never copies rows and always reflects whatever the
	 * HTTP callbacks have appended.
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
			return items.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change when the list is cleared or
			// refilled.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final ViewHolder holder;
			final int positions = position;
			
			// Only a fresh row is inflated and given a holder; a recycled convertView brings its
			// holder back through getTag.
			if (convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_iclub_list, null);
				
				holder = new ViewHolder();

				holder.row_iclub_tag = (ImageView)v.findViewById(R.id.row_iclub_tag);
				holder.row_iclub_desc = (IMobileTextView)v.findViewById(R.id.row_iclub_desc);
				holder.row_iclub_title = (IMobileTextView)v.findViewById(R.id.row_iclub_title);
				holder.row_iclub_thumbnail = (ImageView)v.findViewById(R.id.row_iclub_thumbnail);
				holder.row_iclub_discount = (IMobileTextView)v.findViewById(R.id.row_iclub_discount);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			
			// Reads from the outer list, which is the same instance as items.
			final HashMap<String, Object> feed = newsFeedListObj.get(positions);
			if (feed != null) {
				holder.row_iclub_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.row_iclub_thumbnail.setTag(String.valueOf(feed.get("thumbnail")));
				// The placeholder is set before each load, so a recycled row does not keep showing
				// the previous item's picture while the new one is fetched.
				holder.row_iclub_thumbnail.setImageResource(R.drawable.iclub_thumbnail);
				imgLoader.DisplayImage(String.valueOf(feed.get("thumbnail")),
						(Activity)context,
						holder.row_iclub_thumbnail,
						width_template,
						height_template,
						R.drawable.iclub_thumbnail);
				
				holder.row_iclub_title.setText(String.valueOf(feed.get("title")));
				
				// Rows in category "111" show a fixed prefix text with the end date; all other
				// categories show a start-to-end range.
				if (category_id.equalsIgnoreCase("111")) {
					// An absent end date reads as "null" through String.valueOf, so blank and
					// "null" are both treated as missing, and a fixed closing text is used in
					// their place.
					if (!String.valueOf(feed.get("enddate")).trim().equalsIgnoreCase("") && !String.valueOf(feed.get("enddate")).trim().equalsIgnoreCase("null")) {
						holder.row_iclub_desc.setText(context.getString(R.string.row_iclub_text_001)+" "+Global.convertDateTime(String.valueOf(feed.get("enddate")).trim()));
					} else {
						holder.row_iclub_desc.setText(context.getString(R.string.row_iclub_text_001)+" 31 ธ.ค. 2557");
					}
				} else {
					if (!String.valueOf(feed.get("enddate")).trim().equalsIgnoreCase("") && !String.valueOf(feed.get("enddate")).trim().equalsIgnoreCase("null")) {
						holder.row_iclub_desc.setText(Global.convertDateTime(String.valueOf(feed.get("startdate")).trim())+" - "+Global.convertDateTime(String.valueOf(feed.get("enddate")).trim()));
					} else {
						holder.row_iclub_desc.setText(Global.convertDateTime(String.valueOf(feed.get("startdate")).trim())+" - 31 ธ.ค. 2557");
					}
				}
				
				// The discount tag is hidden for category "111" and for an empty discount;
				// otherwise the image is picked by matching two fixed tag texts, and any other
				// text gets the gift tag.
				if (!String.valueOf(feed.get("privilege_discount")).equalsIgnoreCase("") && !category_id.equalsIgnoreCase("111")) {
					if (String.valueOf(feed.get("privilege_discount")).equalsIgnoreCase("ลดพิเศษ")) {
						holder.row_iclub_tag.setImageResource(R.drawable.tag_discount);
					} else if (String.valueOf(feed.get("privilege_discount")).equalsIgnoreCase("รับฟรี")) {
						holder.row_iclub_tag.setImageResource(R.drawable.tag_free);
					} else {
						holder.row_iclub_tag.setImageResource(R.drawable.tag_gift);
					}
					holder.row_iclub_tag.setVisibility(View.VISIBLE);
					holder.row_iclub_discount.setVisibility(View.VISIBLE);
					holder.row_iclub_discount.setText(feed.get("privilege_discount")+" "+feed.get("privilege_detail"));
				} else {
					holder.row_iclub_discount.setVisibility(View.GONE);
					holder.row_iclub_tag.setVisibility(View.GONE);
				}

				v.setBackgroundResource(R.drawable.row_iclub_bg);
				// A new listener is set on each bind, so a recycled row reports the item it shows
				// now, not the one it showed first.
				v.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (listener != null)
							listener.onFeedClick(feed);
					}
				});
			}
			
			return v;
		}
	}
	
	/**
	 * onSetListViewLastItem is called with false before each request and with the page result
	 * after it; onCloseLoadingFrame ends every success, error and no-more-pages path; onFeedClick
	 * receives the clicked row's map.
	 */
	public interface OnIClubFeedListener {
		public void onSetListViewLastItem(boolean flag);
		public void onCloseLoadingFrame();
		public void onFeedClick(HashMap<String, Object> clickObj);
	}
}
