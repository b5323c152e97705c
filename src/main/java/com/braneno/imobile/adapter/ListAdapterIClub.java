/*
 * Drives a paged list of iClub entries. The constructor binds an inner ArrayAdapter to the given
 * ListView over one shared list and sets up a single UtilHttpConnection. fetchingData and
 * getOlderPosts build a GET request from the category, page, a fixed limit of 10 and the screen
 * width, then send it. The reply comes back in onHttpSuccess or onHttpError, which post their work
 * through handler or runOnUiThread, append parsed rows to the shared list, refresh the adapter and
 * report through OnIClubFeedListener. PAGE_START and PAGE_TOTAL carry the paging state from call
 * to call, so getOlderPosts can only advance after a successful fetch.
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

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * สำหรับการจัดการ ListView หน้า iClub List
 */
public class ListAdapterIClub implements UtilHttpConnection.OnHttpListener {
	/**
	 * Handed to the connection only when non-null; otherwise requests run without a cache.
	 */
	private CacheObj cache;
	private Context context;
	private ListView listViewObj;
	/**
	 * The one list behind the adapter. fetchingData clears it, onHttpSuccess appends to it and
	 * getView reads it, so every change must be followed by notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> newsFeedListObj;
	private ListAdapter adapter;
	/**
	 * Placeholder decoded once; its width and height are the target size passed to the image
	 * loader for every row.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0, height_template = 0;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Sent as the cat parameter, and the value "111" switches getView to its end-date-only layout.
	 */
	private String category_id = "";

	private UtilHttpConnection connection;
	private int cache_timeout;
	private HashMap<String, Object> result;
	private JSONParser json;
	public LinearLayout iclub_error_page;
	public PullToRefreshLayout iclublist_pullrefresh;
	private Imageloader imgLoader;
	private IMobileTextView iclub_warranty_error_msg;
	private Spannable wordtoSpan;

	/**
	 * PAGE_START is the 1-based page last requested. PAGE_TOTAL is the page count from the last
	 * successful reply and stays 0 until one arrives.
	 */
	private int PAGE_START = 1, PAGE_TOTAL = 0;
	private final int PAGE_LIMIT = 10;
	/**
	 * Built when this object is created, so it posts to the looper of the constructing thread.
	 */
	Handler handler = new Handler();

	/**
	 * onSetListViewLastItem(true) is only sent after a success with more than one page.
	 * onCloseLoadingFrame follows every reply, and also any getOlderPosts call that finds no
	 * further page.
	 */
	public interface OnIClubFeedListener {
		public void onFeedClick(HashMap<String, Object> obj);

		public void onSetListViewLastItem(boolean status);

		public void onCloseLoadingFrame();
	}

	private OnIClubFeedListener listener;
	private final boolean LOGGER = false;
	/**
	 * Reloaded on each older-page request, and used only for the analytics values.
	 */
	private HashMap<String, String> rememberLoginObj;

	/**
	 * Wires the adapter to the ListView before any fetch, so rows appear as soon as the shared
	 * list is filled and notified.
	 */
	public ListAdapterIClub(Context context, ListView listViewObj,
			CacheObj cache, int cache_timeout,
			LinearLayout _iclub_error_page,
			PullToRefreshLayout _iclublist_pullrefresh,
			IMobileTextView _iclub_warranty_error_msg) {
		this.cache = cache;
		this.context = context;
		this.listViewObj = listViewObj;
		this.cache_timeout = cache_timeout;
		this.newsFeedListObj = new ArrayList<HashMap<String, Object>>();

		this.iclub_error_page = _iclub_error_page;
		this.iclublist_pullrefresh = _iclublist_pullrefresh;

		this.iclub_warranty_error_msg = _iclub_warranty_error_msg;

		// Decoded only to learn the placeholder size kept in width_template and height_template.
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.iclub_thumbnail);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();

		this.adapter = new ListAdapter(this.context, R.layout.row_iclub_list,
				this.newsFeedListObj);
		this.listViewObj.setAdapter(this.adapter);

		this.imgLoader = new Imageloader(this.context,
				this.context.getString(R.string.cache_name));

		this.connection = new UtilHttpConnection(this.context);
		this.connection.setOnHttpListener(this);
		if (this.cache != null)
			this.connection.setCache(this.cache,
					this.context.getString(R.string.cache_name),
					this.cache_timeout);

	}

	public void setCategory(String category_id) {
		this.category_id = category_id;
	}

	public void setActionPull2Refresh(PullToRefreshAttacher mPullToRefreshAttacher) {
		this.mPullToRefreshAttacher = mPullToRefreshAttacher;
	}

	public void setListener(OnIClubFeedListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts over at page 1 and drops PAGE_TOTAL to 0, which stops getOlderPosts from advancing
	 * until this reply lands. For example, category "5" on a 720-pixel-wide screen asks for
	 * ?cat=5&page=1&limit=10&screensize=720.
	 */
	public void fetchingData(boolean clearCache) {
		PAGE_START = 1;
		PAGE_TOTAL = 0;

		if (this.listener != null) {
			this.listener.onSetListViewLastItem(false);
		}

		try {
			// clear cache (continue connection remember data)
			this.newsFeedListObj.clear();
			this.adapter.notifyDataSetChanged();
			this.connection.clearCache(clearCache);
			this.connection.setMethod(UtilHttpConnection.METHOD_GET);

			// ===== page added url ====
			StringBuffer url = new StringBuffer();
			url.append("http://api.phone-club.example/iclub");

			// ##################################################################################
			// URL GET PARAMETER SET
			// ##################################################################################
			url.append("?");
			url.append("cat=" + this.category_id);
			url.append("&");
			// append page
			url.append("page=" + String.valueOf(PAGE_START));
			url.append("&");
			// append limit
			url.append("limit=" + String.valueOf(PAGE_LIMIT));
			url.append("&");
			// append screen size
			url.append("screensize="
					+ String.valueOf(Global.getScreenWidth(this.context)));
			// ##################################################################################
			// ##################################################################################

			this.connection.setURL(url.toString(), "iclub_feed");
			this.connection.send(false);
		} catch (Exception ex) {
			// A failure while building or sending is only printed; the listener gets no
			// onCloseLoadingFrame call from here.
			ex.printStackTrace();
		}

	}

	/**
	 * Advances only while another page exists. With PAGE_TOTAL 3 and PAGE_START 2, 3 >= 3 holds
	 * and page 3 is requested. At PAGE_START 3, 3 >= 4 fails and the else branch ends loading. The
	 * list is not cleared here, so new rows are appended after the old ones.
	 */
	public void getOlderPosts(boolean clearCache) {
		if (PAGE_TOTAL >= (PAGE_START + 1)) {
			// page added
			PAGE_START++;

			rememberLoginObj = LoginHelper.getInstance(this.context)
					.getRememberLogin();
			HashMap<String, String> dataTrackerAnalyticsObj = new HashMap<String, String>();
			dataTrackerAnalyticsObj.put("cat", this.category_id);
			// String.valueOf turns a missing login value into the text "null" rather than failing.
			dataTrackerAnalyticsObj.put("provider",
					String.valueOf(rememberLoginObj.get("provider")));
			dataTrackerAnalyticsObj.put("username",
					String.valueOf(rememberLoginObj.get("username")));
			dataTrackerAnalyticsObj.put("page", String.valueOf(PAGE_START));

			// The event is logged before the request is sent, so it is recorded even when the load
			// later fails.
			FlurryAgent.logEvent("privilage list  load page",
					dataTrackerAnalyticsObj);

			try {
				if (this.listener != null) {
					this.listener.onSetListViewLastItem(false);
				}
				// clear cache
				this.connection.clearCache(clearCache);
				this.connection.setMethod(UtilHttpConnection.METHOD_GET);

				// ===== page added url ====
				StringBuffer url = new StringBuffer();
				url.append("http://api.phone-club.example/iclub");

				// ##################################################################################
				// URL GET PARAMETER SET
				// ##################################################################################
				url.append("?");
				url.append("cat=" + this.category_id);
				url.append("&");
				// append page
				url.append("page=" + String.valueOf(PAGE_START));
				url.append("&");
				// append limit
				url.append("limit=" + String.valueOf(PAGE_LIMIT));
				url.append("&");
				// append screen size
				url.append("screensize="
						+ String.valueOf(Global.getScreenWidth(this.context)));
				// ##################################################################################
				// ##################################################################################

				this.connection.setURL(url.toString(), "iclub_feed");
				this.connection.send(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			if (this.listener != null) {
				this.listener.onSetListViewLastItem(false);
			}
			if (this.listener != null) {
				this.listener.onCloseLoadingFrame();
			}
		}
	}

	// ############################## HTTP START
	// #############################################

	@Override
	public void onHttpError(final String msg) {

		// Undoes the page step and ends both the loading frame and the pull-to-refresh spinner, so
		// the user can retry. For example, if a load moved PAGE_START from 2 to 3 and failed, it
		// falls back to 2.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onCloseLoadingFrame();
				}
				// A failed next page is asked for again by the next load.
				if (PAGE_START > 1) {
					PAGE_START--;
				}
				if (mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing()) {
					mPullToRefreshAttacher.setRefreshComplete();
				}
				// Only these two exact messages (case ignored) show a dialog; any other error shows
				// none.
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openIClubDialogType_1(context, context
							.getString(R.string.main_menu_title_001), context
							.getString(R.string.error_msg_01), context
							.getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openIClubDialogType_1(context, context
							.getString(R.string.main_menu_title_001), context
							.getString(R.string.error_msg_02), context
							.getString(R.string.btn_ok));
				}
			}
		});

	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Global.printLog(connection_key + ":Data",
							String.valueOf(data), true);

					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					if (String.valueOf(result.get("res-code"))
							.equalsIgnoreCase("200")) {
						HashMap<String, Object> header = (HashMap<String, Object>) result
								.get("header");
						if (String.valueOf(header.get("code"))
								.equalsIgnoreCase("200")) {
							// Makes the list visible again on a good reply; the error page is not
							// hidden here.
							iclublist_pullrefresh.setVisibility(View.VISIBLE);

							List<HashMap<String, Object>> rows;
							// Assumes data holds at least one element whose item map carries
							// total_page and rows; if not, the exception is caught below, which
							// shows the generic error, and no rows are added.
							HashMap<String, Object> itemObj = (HashMap<String, Object>) ((List<HashMap<String, Object>>) result
									.get("data")).get(0).get("item");
							try {
								PAGE_TOTAL = Integer.parseInt(String
										.valueOf(itemObj.get("total_page")));
							} catch (Exception e) {
								// A missing or non-numeric total_page counts as one page, which
								// keeps getOlderPosts from requesting more.
								PAGE_TOTAL = 1;
							}

							// "rows" may be a single object instead of a list
							try {
								rows = (List<HashMap<String, Object>>) itemObj
										.get("rows");
							} catch (Exception ex) {
								rows = new ArrayList<HashMap<String, Object>>();
								rows
										.add((HashMap<String, Object>) itemObj
												.get("rows"));
							}

							// A missing rows key casts to null and adds nothing.
							if (rows != null
									&& rows.size() > 0) {
								for (int i = 0; i < rows.size(); i++) {
									newsFeedListObj.add(rows.get(i));
								}
							}
						} else {
							// A transport success whose header code is not 200 shows the server
							// message on the error page instead of a dialog.
							rendererror(result, header);
						}
					} else {
						Global.printLog(
								"ListAdapterIClub:Res-Description",
								String.valueOf(result.get("res-description")),
								true);
						// A missing res-description reads as "null" and gets the generic message
						// rather than the literal word.
						if (String.valueOf(result.get("res-description"))
								.equalsIgnoreCase("null")) {
							Global.openIClubDialogType_1(context, context
									.getString(R.string.main_menu_title_001),
									context.getString(R.string.error_msg_20),
									context.getString(R.string.btn_ok));
						} else {
							Global.openIClubDialogType_1(context, context
									.getString(R.string.main_menu_title_001),
									String.valueOf(result
											.get("res-description")), context
											.getString(R.string.btn_ok));
						}

					}
				} catch (JSONException e) {
					// Bad JSON and any other failure, such as a wrong cast in the reply, end with
					// the same generic dialog.
					Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				} catch (Exception ex) {
					Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				}

				if (newsFeedListObj.size() > 0) {
					Log.d("TestIclub", "newsFeedListObj:" + newsFeedListObj.toString());
				}

				// Runs on every path, so the list also redraws after an error or an empty page.
				adapter.notifyDataSetChanged();

				if (listener != null) {
					// Depends only on the total, not on the current page, so it stays true on the
					// last page; getOlderPosts is where the end is detected.
					if (PAGE_TOTAL > 1) {
						listener.onSetListViewLastItem(true);
					} else {
						listener.onSetListViewLastItem(false);
					}
				}

				if (mPullToRefreshAttacher != null) {
					if (mPullToRefreshAttacher.isRefreshing()) {
						mPullToRefreshAttacher.setRefreshComplete();
					}
				}

				if (listener != null) {
					listener.onCloseLoadingFrame();
				}
			}
		});

	}

	// ############################## HTTP END
	// #############################################

	private void rendererror(HashMap<String, Object> data,
			HashMap<String, Object> header) {
		this.iclub_error_page.setVisibility(View.VISIBLE);

		// add color
		wordtoSpan = new SpannableString(String.valueOf(header.get("message")));
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A),
				String.valueOf(header.get("message")).length(),
				wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		iclub_warranty_error_msg.setText(wordtoSpan);
	}

	/**
	 * Class holder
	 */
	static class ViewHolder {
		IMobileTextView row_iclub_title, row_iclub_desc, row_iclub_discount;
		ImageView row_iclub_thumbnail, row_iclub_tag;
	}

	/**
	 * Adapter
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		Context context;

		private List<HashMap<String, Object>> items;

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
			return position;
		}

		/**
		 * Reuses convertView when given one. Every branch below sets text, images and visibility
		 * afresh, so a recycled row keeps nothing from its last item.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_iclub_list, null);
				holder = new ViewHolder();

				holder.row_iclub_tag = (ImageView) v
						.findViewById(R.id.row_iclub_tag);
				holder.row_iclub_desc = (IMobileTextView) v
						.findViewById(R.id.row_iclub_desc);
				holder.row_iclub_title = (IMobileTextView) v
						.findViewById(R.id.row_iclub_title);
				holder.row_iclub_thumbnail = (ImageView) v
						.findViewById(R.id.row_iclub_thumbnail);
				holder.row_iclub_discount = (IMobileTextView) v
						.findViewById(R.id.row_iclub_discount);

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			if (newsFeedListObj.size() > 0) {
				final HashMap<String, Object> item = newsFeedListObj.get(position);
				if (item != null) {
					Log.d("TestIclub", "privilege_discount:"
							+ item.get("entry_id") + " | position : "
							+ position);
					holder.row_iclub_thumbnail
							.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Stores the row's URL and shows the placeholder first, so a recycled row does
					// not show the previous item's picture while the new one loads.
					holder.row_iclub_thumbnail.setTag(String.valueOf(item
							.get("thumbnail")));
					holder.row_iclub_thumbnail
							.setImageResource(R.drawable.iclub_thumbnail);
					imgLoader.DisplayImage(String.valueOf(item.get("thumbnail")),
							(Activity) context, holder.row_iclub_thumbnail,
							width_template, height_template,
							R.drawable.iclub_thumbnail);

					holder.row_iclub_title
							.setText(String.valueOf(item.get("title")));

					// Category "111" shows only the end date after a prefix string. Other
					// categories show "start - end". A blank or "null" end date falls back to the
					// fixed literal text in both layouts.
					if (category_id.equalsIgnoreCase("111")) {
						// Privilege End Date
						if (String.valueOf(item.get("enddate")).trim()
								.equalsIgnoreCase("")
								|| String.valueOf(item.get("enddate")).trim()
										.equalsIgnoreCase("null")) {
							holder.row_iclub_desc.setText(context
									.getString(R.string.row_iclub_text_001)
									+ " 31 ธ.ค. 2557");
						} else {
							holder.row_iclub_desc
									.setText(context
											.getString(R.string.row_iclub_text_001)
											+ " "
											+ Global.convertDateTime(String.valueOf(
													item.get("enddate")).trim()));
						}
					} else {
						if (String.valueOf(item.get("enddate")).trim()
								.equalsIgnoreCase("")
								|| String.valueOf(item.get("enddate")).trim()
										.equalsIgnoreCase("null")) {
							holder.row_iclub_desc.setText(Global
									.convertDateTime(String.valueOf(
											item.get("startdate")).trim()) + " - 31 ธ.ค. 2557");
						} else {
							holder.row_iclub_desc
									.setText(Global.convertDateTime(String
											.valueOf(item.get("startdate")).trim())
											+ " - "
											+ Global.convertDateTime(String
													.valueOf(item.get("enddate"))
													.trim()));
						}
					}

					// The tag and discount line appear only when privilege_discount is non-empty
					// and the category is not "111". The first two literals pick the discount and
					// free tags; any other value gets the gift tag.
					if (!String.valueOf(item.get("privilege_discount")).equalsIgnoreCase("") && !category_id.equalsIgnoreCase("111")) {
						if (String.valueOf(item.get("privilege_discount"))
								.equalsIgnoreCase("ลดพิเศษ")) {
							holder.row_iclub_tag
									.setImageResource(R.drawable.tag_discount);
						} else if (String.valueOf(item.get("privilege_discount"))
								.equalsIgnoreCase("รับฟรี")) {
							holder.row_iclub_tag
									.setImageResource(R.drawable.tag_free);
						} else {
							holder.row_iclub_tag
									.setImageResource(R.drawable.tag_gift);
						}
						holder.row_iclub_tag.setVisibility(View.VISIBLE);
						holder.row_iclub_discount.setVisibility(View.VISIBLE);
						holder.row_iclub_discount
								.setText(item.get("privilege_discount") + " "
										+ item.get("privilege_detail"));
					} else {
						holder.row_iclub_discount.setVisibility(View.GONE);
						holder.row_iclub_tag.setVisibility(View.GONE);
					}

					v.setBackgroundResource(R.drawable.row_iclub_bg);

					// ClickListener.
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onFeedClick(item);
						}
					});

				}
			}

			return v;
		}

	}
}
