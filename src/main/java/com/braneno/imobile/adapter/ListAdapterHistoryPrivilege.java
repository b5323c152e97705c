/*
 * Loads the signed-in user's privilege redemption history from a server and shows each entry as a
 * row in the supplied ListView. fetching empties the shared row list and sends a GET request.
 * onHttpSuccess then runs on the UI thread and parses the JSON, appending the "data" entries as
 * rows. On code 402 it first asks for a new user token and, if that succeeds, calls fetching(true)
 * again. After each response or error the listener is told to close its loading frame, and it also
 * receives row clicks.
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

/**
 * One UtilHttpConnection serves both the history request and the token renewal, and onHttpSuccess
 * tells them apart by the key passed to setURL.
 */
public class ListAdapterHistoryPrivilege implements UtilHttpConnection.OnHttpListener {

	private final boolean LOGGER = false;
	private Context context;
	/**
	 * This same list instance is handed to ListAdapter, so clearing or appending here changes the
	 * rows once notifyDataSetChanged is called.
	 */
	private List<HashMap<String, Object>> newsFeedListObj;
	private ListView listViewObj;
	private ListAdapter adapter;
	private CacheObj cache;
	private int cache_timeout;
	private UtilHttpConnection connection;
	private OnHistoryPrivilegeListener listener;
	private JSONParser json;
	private HashMap<String, Object> result;
	private Imageloader imgLoader;
	/**
	 * The placeholder is decoded once only to learn its width and height, which become the target
	 * size for every downloaded thumbnail.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	private Spannable wordtoSpan;
	/**
	 * Read at construction and read again after a token renewal, so the retried request carries
	 * the new "user_token".
	 */
	private HashMap<String, String> rememberLoginObj = null;
	public LinearLayout user_privilrege_error_frame;
	public IMobileTextView user_privilrege_error_msg;

	/**
	 * Handler() binds to the constructing thread's looper, so onHttpError's dialogs run on
	 * whatever thread built this object.
	 */
	Handler handler = new Handler();

	public ListAdapterHistoryPrivilege(Context mContext, ListView list, CacheObj mCache,
			int timeout, LinearLayout _user_privilrege_error_frame,
			IMobileTextView _user_privilrege_error_msg) {
		cache = mCache;
		context = mContext;
		listViewObj = list;
		cache_timeout = timeout;
		newsFeedListObj = new ArrayList<HashMap<String, Object>>();

		rememberLoginObj = LoginHelper.getInstance(context).getRememberLogin();

		user_privilrege_error_frame = _user_privilrege_error_frame;
		user_privilrege_error_msg = _user_privilrege_error_msg;

		imgLoader = new Imageloader(context,
				context.getString(R.string.cache_name));
		thumb_bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.iclub_thumbnail);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();

		connection = new UtilHttpConnection(context);
		connection.setOnHttpListener(this);

		// The cache is optional; with a null cache the connection is used without one.
		if (cache != null) {
			connection.setCache(cache, context.getString(R.string.cache_name),
					cache_timeout);
		}

		adapter = new ListAdapter(context, R.layout.row_iclub_list,
				newsFeedListObj);
		listViewObj.setAdapter(adapter);
	}

	/**
	 * The list is emptied and the view notified before sending, so stale rows vanish while
	 * loading; refetch is passed straight to clearCache and is true on the post-renewal retry.
	 */
	public void fetching(boolean refetch) {
		newsFeedListObj.clear();
		adapter.notifyDataSetChanged();

		connection.clearCache(refetch);
		connection.setMethod(UtilHttpConnection.METHOD_GET);

		StringBuffer url = new StringBuffer();
		url.append("https://app-server.example/api/privilege/history");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_SECRET&");
		// String.valueOf turns a missing value into the text "null" before encoding rather than
		// throwing.
		url.append("username=" + Uri.encode(String.valueOf(rememberLoginObj.get("username"))) + "&");
		url.append("user_token=" + Uri.encode(String.valueOf(rememberLoginObj.get("user_token"))));
		connection.setURL(url.toString(), "historyprivilege_feed");
		connection.send(false);
	}

	/**
	 * Sends the same credential parameters as fetching, but under the key "reGenerateAccessToken"
	 * so onHttpSuccess routes the reply to the renewal branch.
	 */
	private void reGenerateAccesstoken()
	{
		StringBuffer url = new StringBuffer();
		url.append("https://app-server.example/api/user/retoken");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_SECRET&");
		url.append("username=" + Uri.encode(String.valueOf(rememberLoginObj.get("username"))) + "&");
		url.append("user_token=" + Uri.encode(String.valueOf(rememberLoginObj.get("user_token"))));

		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL(url.toString(), "reGenerateAccessToken");
		connection.send(false);
	}
	public void setListener(OnHistoryPrivilegeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onHttpError(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCloseLoadingFrame();
				}

				// Two known connection messages map to localized texts; any other message,
				// including null as "null", is shown as is.
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openDialogCommonType_1(context, context
							.getString(R.string.main_menu_title_005), context
							.getString(R.string.error_msg_01), context
							.getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openDialogCommonType_1(context, context
							.getString(R.string.main_menu_title_005), context
							.getString(R.string.error_msg_02), context
							.getString(R.string.btn_ok));
				} else {
					Global.openDialogCommonType_1(context, context
							.getString(R.string.main_menu_title_005), String
							.valueOf(msg), context.getString(R.string.btn_ok));
				}
			}
		});
	}

	/**
	 * Every branch ends by refreshing the list if it has rows and closing the loading frame, even
	 * when parsing throws.
	 */
	@Override
	public void onHttpSuccess(final String data, final String connection_key) {

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					json = new JSONParser(context, data);
					result = json.convertJson2HashMap();
					Log.d("test", "result list historyPrivilleled" + String.valueOf(result));

					// "res-code" is checked for every reply before the connection key; "code" is
					// then the per-request status.
					if (String.valueOf(result.get("res-code")).equalsIgnoreCase(
							"200")) {
						if (connection_key
								.equalsIgnoreCase("historyprivilege_feed")) {
							if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("200")) {

								Global.printLog("result", String.valueOf(result), LOGGER);
								List<HashMap<String, Object>> history;

								// If "data" is not a List the cast throws and an empty list is
								// used; a null "data" is skipped by the check below.
								try {
									 history = (List<HashMap<String, Object>>) result.get("data");
								} catch (Exception e) {
									history = new ArrayList<HashMap<String,Object>>();
								}

								if (history != null) {
									if (history.size() > 0) {
										for (int i=0; i<history.size(); i++) {
											// Rows are appended, not replaced, and rely on
											// fetching having cleared the list first.
											newsFeedListObj.add(history.get(i));
										}
									}
								}

							} else if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("402")) {

								// Token expired: request a new one, then fetch again
								reGenerateAccesstoken();

							} else {
								// Any code other than 200 or 402 reveals the caller's error frame
								// and shows the server "message" in it.
								user_privilrege_error_frame.setVisibility(View.VISIBLE);
								wordtoSpan = new SpannableString( String.valueOf(result.get("message")) );
								wordtoSpan.setSpan(new ForegroundColorSpan( 0xff13274a ), String.valueOf( result.get("message") ).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								user_privilrege_error_msg.setText( wordtoSpan );
							}

						}else if (connection_key
								.equalsIgnoreCase("reGenerateAccessToken")) {
							if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("200")) {
								// The new token is stored through LoginHelper and the remembered
								// login is re-read before retrying. A failed renewal only shows a
								// dialog and does not retry.
								@SuppressWarnings("unchecked")
								HashMap<String, Object> tokenObj = (HashMap<String, Object>) result
										.get("data");
								LoginHelper loginHelper = LoginHelper
										.getInstance(context);
								loginHelper.setAccessToken( String.valueOf(tokenObj.get("user_token")) );
								rememberLoginObj = LoginHelper.getInstance(context).getRememberLogin() ;
								fetching(true);
							}else{
								Global.openDialogCommonType_1(
										context,
										context.getString(R.string.main_menu_title_001),
										String.valueOf(result.get("message")),
										context.getString(R.string.btn_ok));

							}
						}

					} else {
						Global.openDialogCommonType_1(context,
								context.getString(R.string.main_menu_title_005),
								String.valueOf(result.get("res-description")),
								context.getString(R.string.btn_ok));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_005), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				} catch (Exception e) {
					e.printStackTrace();
					Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_005), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
				}

				// No notify is needed for an empty result because fetching already notified after
				// clearing.
				if (newsFeedListObj.size() > 0) {
					adapter.notifyDataSetChanged();
				}
				if (listener != null) {
					listener.onCloseLoadingFrame();
				}
			}
		});
	}

	/**
	 * Reads the outer list directly, so it needs no setter or copy of its own.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		private List<HashMap<String, Object>> items;
		Context context;

		public ListAdapter(Context _context, int textViewResourceId,
				List<HashMap<String, Object>> _items) {
			super(_context, textViewResourceId, _items);
			items = _items;
			context = _context;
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
			// The position is used as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final int positions = position;
			ViewHolder holder;

			// Inflates and caches the child views in a ViewHolder only for new rows; recycled rows
			// reuse the holder stored in the tag.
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

			} else {
				holder = (ViewHolder) v.getTag();
			}

			final HashMap<String, Object> item = items.get(positions);
			if (item != null) {

				holder.row_iclub_thumbnail
						.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.row_iclub_thumbnail.setTag(String.valueOf(item
						.get("privilege_image")));
				// The placeholder is set on every bind so a recycled row shows it, not the
				// previous entry's image, until the download finishes.
				holder.row_iclub_thumbnail
						.setImageResource(R.drawable.iclub_thumbnail);
				imgLoader.DisplayImage(String.valueOf(item
						.get("privilege_image")), (Activity) context,
						holder.row_iclub_thumbnail, width_template,
						height_template, R.drawable.iclub_thumbnail);
				// The title is always the same string resource; only the description and date come
				// from the entry.
				holder.row_iclub_title.setText(R.string.dialog_show_code_1 );
				holder.row_iclub_desc.setText( String.valueOf(item.get("privilege_title")) );
				holder.row_iclub_tag.setVisibility(View.GONE);

				holder.row_iclub_discount.setVisibility(View.VISIBLE);
				// The trimmed "redeem_date" is formatted by Global.convertDateTime and prefixed
				// with a localized label.
				holder.row_iclub_discount.setText( context.getString(R.string.privilege_text_01) + " " + Global.convertDateTime(String.valueOf(item
						.get("redeem_date")).trim())) ;

				v.setBackgroundResource(R.drawable.row_iclub_bg);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener is read at click time, so a listener set after binding
						// still receives the click.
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
	 * Caches one row's child views so getView skips repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		IMobileTextView row_iclub_title;
		IMobileTextView row_iclub_desc;
		ImageView row_iclub_thumbnail;
		ImageView row_iclub_tag;
		IMobileTextView row_iclub_discount;
	}

	/**
	 * Implemented by the screen hosting the list, which opens an entry on a row click and hides
	 * its loading frame after each reply or error.
	 */
	public interface OnHistoryPrivilegeListener {
		public void onFeedClick(HashMap<String, Object> item);

		public void onCloseLoadingFrame();
	}
}
