/*
 * Loads one category's product feed page by page over HTTP and shows its rows in a grid.
 * fetchingData empties the list and asks for page 1. getOlderPosts asks for the next page while
 * the last reply's page total allows it. Each reply reaches onHttpSuccess or onHttpError, which
 * run on the UI thread, append rows to productListObj (the list the ListAdapter reads), then tell
 * the listener about more pages, the loading frame and pull-to-refresh. Call setCategory before
 * fetching, because the id goes into each query.
 */
package com.braneno.imobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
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
import com.braneno.imobile.imageloader.MyImageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class GridViewAdapterIMobile implements UtilHttpConnection.OnHttpListener {
	private final int PAGE_LIMIT = 10;
	private final boolean LOGGER = false;
	private UtilHttpConnection connection;
	private JSONParser json;
	private HashMap<String, Object> result;
	private List<HashMap<String, Object>> productListObj;
	private Context context;

	private CacheObj cache;
	private int cache_timeout;

	private ListAdapter adapter;

	private GridView listViewObj;
	private Imageloader imgLoader;

	private PullToRefreshAttacher mPullToRefreshAttacher;
	private OnIMobileFeedListener listener;

	public interface OnIMobileFeedListener {
		void onFeedClick(HashMap<String, Object> feed_item);

		void onSetListViewLastItem(boolean status);

		void onCloseLoadingFrame();
	}

	/**
	 * Builds the adapter over productListObj and attaches it to the grid at once. The placeholder
	 * drawable is decoded here, and its width and height become the size template for every cell.
	 * The connection reports back to this object through the listener interface.
	 */
	public GridViewAdapterIMobile(Context context, GridView mGridView,
			CacheObj cache, int cache_timeout) {
		this.cache = cache;
		this.context = context;
		this.listViewObj = mGridView;
		this.cache_timeout = cache_timeout;
		productListObj = new ArrayList<HashMap<String, Object>>();
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bg_imobile_phone);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		adapter = new ListAdapter(this.context, R.layout.row_imobile,
				productListObj);
		this.listViewObj.setAdapter(adapter);
		imgLoader = new Imageloader(this.context,
				this.context.getString(R.string.cache_name));

		connection = new UtilHttpConnection(this.context);
		connection.setOnHttpListener(this);
		// A null cache leaves the connection with no cache set.
		if (this.cache != null) {
			connection.setCache(this.cache,
					this.context.getString(R.string.cache_name),
					this.cache_timeout);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this default applies until
	 * setCategory replaces it.
	 */
	private String category_id = "";

	/**
	 * The id is appended to the query as given. An empty id gives "cat=&".
	 */
	public void setCategory(String category_id) {
		this.category_id = category_id;
	}

	public void setActionPull2Refresh(PullToRefreshAttacher mPullToRefreshAttacher) {
		this.mPullToRefreshAttacher = mPullToRefreshAttacher;
	}

	public void setListener(OnIMobileFeedListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets paging to page 1 with a total of 0, so getOlderPosts asks for nothing until a reply
	 * sets PAGE_TOTAL. For category "5" the query ends "?cat=5&page=1&limit=10".
	 */
	public void fetchingData(boolean ignore_cache) {
		PAGE_START = 1;
		PAGE_TOTAL = 0;
		if (listener != null) {
			listener.onSetListViewLastItem(false);
		}

		try {
			// The list is emptied before the request goes out, while getOlderPosts appends to it.
			// The grid is told at once, and redrawn with the rows in onHttpSuccess.
			productListObj.clear();
			adapter.notifyDataSetChanged();
			// The flag is passed straight to the connection before the request is sent.
			connection.clearCache(ignore_cache);
			connection.setMethod(UtilHttpConnection.METHOD_GET);

			StringBuffer url = new StringBuffer();
			url.append("http://api.devicecatalog.example/product/");
			url.append("?");
			url.append("cat=" + category_id + "&");
			url.append("page=" + String.valueOf(PAGE_START) + "&");
			url.append("limit=" + String.valueOf(PAGE_LIMIT));
			connection.setURL(url.toString(), "imobile_feed");
			connection.send(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int PAGE_START = 1;
	private int PAGE_TOTAL = 0;

	/**
	 * Moves on only while a page beyond PAGE_START exists. With PAGE_TOTAL 3 and PAGE_START 2, 3
	 * >= 3 holds, so page 3 is requested. At PAGE_START 3, 3 >= 4 fails and the else branch runs.
	 * PAGE_START is raised before sending, and onHttpError lowers it again.
	 */
	public void getOlderPosts(boolean ignore_cache) {
		if (PAGE_TOTAL >= (PAGE_START + 1)) {
			PAGE_START++;
			try {
				if (listener != null) {
					listener.onSetListViewLastItem(false);
				}

				connection.clearCache(ignore_cache);
				connection.setMethod(UtilHttpConnection.METHOD_GET);

				StringBuffer url = new StringBuffer();
				url.append("http://api.devicecatalog.example/product/");
				url.append("?");
				url.append("cat=" + category_id + "&");
				url.append("page=" + String.valueOf(PAGE_START) + "&");
				url.append("limit=" + String.valueOf(PAGE_LIMIT));
				connection.setURL(url.toString(), "imobile_feed");
				connection.send(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Out of pages: the listener hears that no more pages remain and that loading is over,
			// and no request is made.
			if (listener != null) {
				listener.onSetListViewLastItem(false);
			}
			if (listener != null) {
				listener.onCloseLoadingFrame();
			}
		}
	}

	/**
	 * new Handler() binds to the looper of the thread that builds this object. That thread is
	 * where onHttpError's work runs, so build the object on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onHttpError(final String msg) {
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

				// Only these two exact messages from the connection open a dialog. Any other error
				// opens none.
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openDialogCommonType_1(
							context,
							context.getString(R.string.main_menu_title_003),
							context.getString(R.string.error_msg_01),
							context.getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openDialogCommonType_1(
							context,
							context.getString(R.string.main_menu_title_003),
							context.getString(R.string.error_msg_02),
							context.getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<HashMap<String, Object>> rowList = null;
				HashMap<String, Object> pageObj = null;

				try {
					Global.printLog(connection_key + ":Data",
							String.valueOf(data), true);
					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					// String.valueOf turns a missing key into "null", so a reply without res-code
					// falls to the else branch and shows res-description.
					if (String.valueOf(result.get("res-code"))
							.equalsIgnoreCase("200")) {
						// The header is read only after res-code is "200". A missing header then
						// throws, and the catch below shows the generic error.
						HashMap<String, Object> _header = (HashMap<String, Object>) result
								.get("header");
						if (String
								.valueOf(_header
										.get("code"))
								.equalsIgnoreCase("200")) {

							// The paging data sits in the "item" map of the first element of the
							// "data" list.
							pageObj = ((List<HashMap<String, Object>>) result
									.get("data")).get(0);
							pageObj = (HashMap<String, Object>) pageObj
									.get("item");
							try {
								// A missing or non-numeric total_page makes parseInt throw, and
								// the total falls back to 1. The listener then hears there are no
								// more pages, and getOlderPosts stops.
								PAGE_TOTAL = Integer.parseInt(String
										.valueOf(pageObj
												.get("total_page")));
							} catch (Exception e) {
								PAGE_TOTAL = 1;
							}

							// If "rows" holds a single map rather than a list, the cast throws,
							// and that map is wrapped in a one-item list. A missing "rows" leaves
							// rowList null, so nothing is added.
							try {
								rowList = (List<HashMap<String, Object>>) pageObj
										.get("rows");
							} catch (Exception e) {
								rowList = new ArrayList<HashMap<String, Object>>();
								rowList
										.add((HashMap<String, Object>) pageObj
												.get("rows"));
							}

							if ((rowList != null)
									&& (rowList.size() > 0)) {
								// Rows are appended in reply order after any earlier pages.
								for (int index = 0; index < rowList
										.size(); index++) {
									productListObj
											.add(rowList.get(index));
								}

							}
						} else {
							Global.printLog("GridViewAdapterIMobile:Error Message",
									String.valueOf(result
											.get("message")),
									true);
							// A missing header message becomes "null" through String.valueOf, and
							// the generic error_msg_20 is shown instead.
							if (String.valueOf(
									_header.get("message"))
									.equalsIgnoreCase("null")) {
								Global.openDialogCommonType_1(
										context,
										context.getString(R.string.main_menu_title_003),
										context.getString(R.string.error_msg_20),
										context.getString(R.string.btn_ok));
							} else {
								Global.openDialogCommonType_1(
										context,
										context.getString(R.string.main_menu_title_003),
										String.valueOf(_header
												.get("message")),
										context.getString(R.string.btn_ok));
							}

						}
					} else {
						Global.printLog("GridViewAdapterIMobile:Res-Description",
								String.valueOf(result
										.get("res-description")),
								true);
						if (String.valueOf(result
								.get("res-description"))
								.equalsIgnoreCase("null")) {
							Global.openDialogCommonType_1(
									context,
									context.getString(R.string.main_menu_title_003),
									context.getString(R.string.error_msg_20),
									context.getString(R.string.btn_ok));
						} else {
							Global.openDialogCommonType_1(
									context,
									context.getString(R.string.main_menu_title_003),
									String.valueOf(result
											.get("res-description")),
									context.getString(R.string.btn_ok));
						}
					}

				} catch (JSONException e) {
					// Both catches show the same generic dialog. The code after them still runs,
					// so the loading frame closes and pull-to-refresh ends.
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_003), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				} catch (Exception e) {
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_003), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				}

				// The adapter is notified only when there are items; fetchingData already told the
				// grid of the clear, so a fresh fetch that returns nothing shows an empty grid.
				if (productListObj.size() > 0) {
					adapter.notifyDataSetChanged();
				}
				if (listener != null) {
					// This is true whenever the feed has more than one page, even on its last
					// page. The next getOlderPosts then finds no page left and sends false.
					if (PAGE_TOTAL > 1) {
						listener.onSetListViewLastItem(true);
					} else {
						listener.onSetListViewLastItem(false);
					}
				}

				// Refreshing is ended only if one is in progress, both here and on error.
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

	/**
	 * These are initialized textually after the constructor but run before its body, so the
	 * constructor's values stand.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;

	/**
	 * Backed directly by productListObj. Appending or clearing that list changes what the grid
	 * shows after notifyDataSetChanged.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		/**
		 * This is the same list object as productListObj, so getCount follows every append and
		 * clear.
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
			return (items.size());
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when the list is cleared and refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			final int left;
			final int top = 8;
			final int right = 8;
			final int bottom = 8;
			// Even positions get 16 left padding and odd positions 8. Top, right and bottom stay
			// at 8.
			if (position % 2 == 0) {
				left = 16;
			} else {
				left = 8;
			}

			// A recycled view keeps its ViewHolder in its tag, which saves repeated findViewById
			// lookups. Only a fresh view is inflated.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_imobile, null);

				holder = new ViewHolder();
				holder.row_imobilelist_catalog_img = (ImageView) v
						.findViewById(R.id.row_imobilelist_catalog_img);
				holder.row_imobilelist_catalog_title = (IMobileTextView) v
						.findViewById(R.id.row_imobilelist_catalog_title);
				holder.row_imobilelist_catalog_frame = (LinearLayout) v
						.findViewById(R.id.row_imobilelist_catalog_frame);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The adapter's list and productListObj are the same object, so position is always in
			// range here.
			if (productListObj.size() > 0) {
				// The views are rebound only when the item is non-null. A null item keeps the
				// recycled view's previous content.
				final HashMap<String, Object> item = productListObj.get(position);
				if (item != null) {
					final int BORDER_SIZE = 2;
					int sw = Global.getScreenWidth(context);
					// Half the screen minus the border: a 1080-pixel-wide screen gives 540 - 2 =
					// 538.
					int width = (sw / 2) - BORDER_SIZE;

					holder.row_imobilelist_catalog_img
							.setTag(String.valueOf(item
									.get("picture")));
					// The placeholder is set first, so a recycled cell doesn't keep the previous
					// row's picture while this one loads.
					holder.row_imobilelist_catalog_img
							.setImageResource(R.drawable.bg_imobile_phone);
					MyImageloader.getInstance().start(
							String.valueOf(item.get("picture")),
							holder.row_imobilelist_catalog_img, width_template,
							0);
					holder.row_imobilelist_catalog_title.setText(String
							.valueOf(item.get("title")));
					// The frame takes the half-screen width and the placeholder's height, so every
					// cell in a row has the same height.
					holder.row_imobilelist_catalog_frame
							.setLayoutParams(new LinearLayout.LayoutParams(
									width, height_template));
					holder.row_imobilelist_catalog_frame.setPadding(left, top,
							right, bottom);
					// A new listener is set on each bind, so a tap reports the item bound last,
					// not the one the view was first made for.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onFeedClick(item);
							}
						}
					});
				}
			}
			return v;
		}
	}

	/**
	 * Caches one row's three child views and is stored as the row view's tag.
	 */
	static class ViewHolder {
		ImageView row_imobilelist_catalog_img;
		IMobileTextView row_imobilelist_catalog_title;
		LinearLayout row_imobilelist_catalog_frame;
	}

}
