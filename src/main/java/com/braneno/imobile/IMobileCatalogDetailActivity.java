/*
 * Shows one product of the iMobile catalog: Global.openIMobileCatalogDetailActivity passes its
 * "id" (entry_id) and "title". init styles the action bar and sends one GET for that product;
 * a good answer fills the title, picture and description, any other answer shows the server's
 * message in a dialog.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class IMobileCatalogDetailActivity extends Activity implements UtilHttpConnection.OnHttpListener {

	/**
	 * Extras of the opening intent; onCreate reads "id" and "title" from it without a null check,
	 * so the activity has to be started with a Bundle.
	 */
	private Bundle extras;
	/**
	 * The product id: it ends the request path in init and goes into the analytics event; title
	 * becomes the action bar title, while the title view shows the server's own title.
	 */
	private String id		= "";
	private String title	= "";

	private JSONParser json;
	private UtilHttpConnection connection;
	private CacheObj cache;
	/**
	 * Set to 1 in onCreate and handed to setCache together with the cache name.
	 */
	private int cache_timeout;
	/**
	 * The last parsed answer, written and read only inside the success runnable on the UI thread.
	 */
	private HashMap<String, Object> result;
	private Imageloader imgLoader;

	private LinearLayout imobile_catalog_detail_frame;
	private IMobileTextView imobile_catalog_detail_title;
	private ImageView imobile_catalog_detail_img;
	private IMobileTextView imobile_catalog_detail_description;

	/**
	 * Created while the activity is constructed on the main thread, so onHttpError's posts run on
	 * the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * The back key finishes the activity; false is returned for every key, the back key included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * The analytics session runs from onStart to onStop, matching onStop's end call.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws; the spinner
		// it enables is turned on at once and turned off by either HTTP callback.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_imobile_catalog_detail);
		onSetPRogressVisibility(true);

		extras	= getIntent().getExtras();
		id		= extras.getString("id");
		title	= extras.getString("title");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("title", title);
		// Logs one "imobile view" event per opening, with the product id and title as parameters.
		FlurryAgent.logEvent("imobile view", map);

		cache			= new CacheObj(this, getString(R.string.cache_name));
		cache_timeout	= 1;
		imgLoader		= new Imageloader(this, getString(R.string.cache_name));

		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		// The cache has to be attached before init, because init sends the request.
		if(cache!=null)connection.setCache(cache, getString(R.string.cache_name), cache_timeout);
		// Called last, since it needs the connection and id set up above.
		init();
	}

	/**
	 * Styles the action bar, binds the views, hides the content frame and sends the only request
	 * this screen makes.
	 */
	private void init()
	{
		// Looks up the platform's own action bar title view; the null check skips the styling when
		// no such view is found.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(getResources().getColor(android.R.color.white));
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(18);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		// The home icon acts as up, and onOptionsItemSelected finishes on it.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(title);
		getActionBar().setIcon(R.drawable.btn_home);

		imobile_catalog_detail_frame		= (LinearLayout)findViewById(R.id.imobile_catalog_detail_frame);
		imobile_catalog_detail_title		= (IMobileTextView)findViewById(R.id.imobile_catalog_detail_title);
		imobile_catalog_detail_img			= (ImageView)findViewById(R.id.imobile_catalog_detail_img);
		imobile_catalog_detail_description	= (IMobileTextView)findViewById(R.id.imobile_catalog_detail_description);
		// The frame stays hidden until render fills it, so empty views aren't shown while loading
		// or after an error.
		imobile_catalog_detail_frame.setVisibility(View.GONE);

		connection.clearCache(false);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL("http://api.catalog-shop.example/product/" + id, "imobile_detail");
		connection.send(false);
	}

	/**
	 * Expects the answer's "data" map; String.valueOf turns a missing key into the text "null",
	 * e.g. data without "description" shows "null" as the description.
	 */
	private void render(HashMap<String, Object> data)
	{
		// The placeholder drawable is decoded only for its size; its width, height and resource id
		// are handed to the loader with the picture URL.
		Bitmap thumb_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_imobile_phone);
		imobile_catalog_detail_title.setText(String.valueOf(data.get("title")));
		imobile_catalog_detail_img.setTag(String.valueOf(data.get("picture")));
		imgLoader.DisplayImage(String.valueOf(data.get("picture")), this, imobile_catalog_detail_img, thumb_bmp.getWidth(), thumb_bmp.getHeight(), R.drawable.bg_imobile_phone);
		imobile_catalog_detail_description.setText(String.valueOf(data.get("description")));
		imobile_catalog_detail_frame.setVisibility(View.VISIBLE);
	}

	@Override
	public void onHttpError(final String msg)
	{
		// Only two exact messages, compared ignoring case, open a dialog; any other message, or
		// null, which String.valueOf makes "null", only hides the spinner.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSetPRogressVisibility(false);
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
					Global.openDialogCommonType_1(IMobileCatalogDetailActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_01), getString(R.string.btn_ok));
				} else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
					Global.openDialogCommonType_1(IMobileCatalogDetailActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_02), getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, String connection_key) {
		// The answer is checked at two levels: "res-code" must be "200" and then header "code"
		// must be "200". Example: res-code 200 with header code "404" and message "Not found"
		// shows "Not found", and the frame stays hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					json	= new JSONParser(IMobileCatalogDetailActivity.this, data);
					result	= json.convertJson2HashMap();
					if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200"))
					{
						HashMap<String, Object> header = (HashMap<String, Object>)result.get("header");
						if(String.valueOf(header.get("code")).equalsIgnoreCase("200"))
						{
							render((HashMap<String, Object>)result.get("data"));
						}
						else
						{
							Global.openDialogCommonType_1(IMobileCatalogDetailActivity.this, getString(R.string.main_menu_title_003), String.valueOf(header.get("message")), getString(R.string.btn_ok));
						}
					}
					else
					{
						Global.openDialogCommonType_1(IMobileCatalogDetailActivity.this, getString(R.string.main_menu_title_003), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
					}
				}
				catch(Exception e)
				{
					Global.openDialogCommonType_1(IMobileCatalogDetailActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), getString(R.string.btn_ok));
				}
				// Runs after every branch, the catch included, so the spinner always stops once an
				// answer arrives.
				onSetPRogressVisibility(false);
			}
		});
	}

	private void onSetPRogressVisibility(boolean enable)
	{
		setProgressBarIndeterminateVisibility(enable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar up button closes the screen, as back does.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
