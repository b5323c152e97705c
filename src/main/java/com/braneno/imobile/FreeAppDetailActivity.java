/*
 * Shows one free app: name, company, version and description, its gallery (pictures open full
 * screen, a video opens its URL), its recommended apps (a tap opens that app's detail) and a
 * download button that queues the APK, or opens the app when that version is installed. The row
 * passed in "data" is shown at once; the detail call then brings the full record, the gallery and
 * the recommended apps. Showing the detail sends the app-info report.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.io.SerializerObject;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.adapter.DownloadAdapter;
import com.braneno.imobile.imageloader.Constants;
import com.braneno.imobile.imageloader.ImagePagerActivity;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.report.Report;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.view.ViewFreeAppGallery;
import com.braneno.imobile.view.ViewFreeAppRecommended;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Besides the HTTP replies, this screen gets taps from the gallery tiles and the recommended rows
 * it creates in renderGallery and renderRecommended.
 */
public class FreeAppDetailActivity extends Activity implements UtilHttpConnection.OnHttpListener,
		ViewFreeAppGallery.OnViewFreeAppGalleryListener, ViewFreeAppRecommended.OnViewFreeAppRecommendedListener {

	/**
	 * The record on screen. It starts as the row from "data" and is then replaced by the detail
	 * reply's "data" map. render, isInstalled and onDownloadClick all read whichever record is
	 * current.
	 */
	private HashMap<String, Object> app;
	private UtilHttpConnection connection;
	private CacheObj cache;
	private Imageloader imgLoader;
	/**
	 * URLs of the gallery's picture items, in gallery order and without the videos. renderGallery
	 * rebuilds the list, and onImageClick hands it to the pager.
	 */
	private List<String> pictures = new ArrayList<String>();

	private ImageView freeapp_detail_thumbnail;
	private IMobileTextView freeapp_detail_title, freeapp_detail_company_name, freeapp_detail_version,
			freeapp_detail_description, freeapp_detail_btn_download;
	private LinearLayout freeapp_detail_gallery_frame, freeapp_detail_recommended_frame;

	/**
	 * Created with the activity on the UI thread, so the runnable that onHttpError posts runs
	 * there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner feature has to be requested before setContentView. The spinner then stays
		// visible until the detail call replies or fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_freeapp_detail);
		setProgressBarIndeterminateVisibility(true);

		// The "data" extra is required. Unlike in AccountActivity there is no check, so a missing
		// extra throws here or in render.
		app = (HashMap<String, Object>) SerializerObject.deserializeObject((byte[]) getIntent().getExtras().get("data"));

		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.main_menu_title_004));
		getActionBar().setIcon(R.drawable.btn_home);

		freeapp_detail_thumbnail = (ImageView) findViewById(R.id.freeapp_detail_thumbnail);
		freeapp_detail_title = (IMobileTextView) findViewById(R.id.freeapp_detail_title);
		freeapp_detail_company_name = (IMobileTextView) findViewById(R.id.freeapp_detail_company_name);
		freeapp_detail_version = (IMobileTextView) findViewById(R.id.freeapp_detail_version);
		freeapp_detail_description = (IMobileTextView) findViewById(R.id.freeapp_detail_description);
		freeapp_detail_btn_download = (IMobileTextView) findViewById(R.id.freeapp_detail_btn_download);
		freeapp_detail_gallery_frame = (LinearLayout) findViewById(R.id.freeapp_detail_gallery_frame);
		freeapp_detail_recommended_frame = (LinearLayout) findViewById(R.id.freeapp_detail_recommended_frame);
		freeapp_detail_btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadClick();
			}
		});

		imgLoader = new Imageloader(this, getString(R.string.cache_name));
		// The row that was passed in is shown at once. The description, the gallery and the
		// recommended apps stay empty until the detail reply arrives.
		render();

		// The id and version are copied out before the detail reply replaces app, so the report
		// thread and the URL both use the values from the row.
		final String app_id = String.valueOf(app.get("app_id"));
		final String app_version = String.valueOf(app.get("app_download_version"));
		final HashMap<String, String> login = LoginHelper.getInstance(this).getRememberLogin();
		// The report runs on its own thread, so onCreate does not wait for it. Its outcome is not
		// used.
		new Thread(new Runnable() {
			public void run() {
				Report.AppInfo(login.get("uid"), app_id, login.get("provider"), Build.BRAND, Global.getDeviceName(),
						Global.getVersionName(FreeAppDetailActivity.this), app_version, Global.getAndroidversionName());
			}
		}).start();

		cache = new CacheObj(this, getString(R.string.cache_name));
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		connection.setCache(cache, getString(R.string.cache_name), 1);
		connection.clearCache(false);
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		// The app id from the row goes into the query. The key "freeapp_detail" comes back in
		// onHttpSuccess, which ignores it because this is the screen's only call.
		connection.setURL("http://freeapps-api.example/api/freeapps/detail?accesstoken=YOUR_ACCESS_TOKEN&secret=YOUR_SECRET&app_id="
				+ app_id, "freeapp_detail");
		connection.send(false);
	}

	/** Fills the app's own fields and the download button from the current record. */
	private void render() {
		// The placeholder icon is decoded only to get its size, and the remote icon is requested
		// at that width and height.
		Bitmap thumb_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.freeapps_appsicon);
		freeapp_detail_thumbnail.setTag(String.valueOf(app.get("app_icon")));
		imgLoader.DisplayImage(String.valueOf(app.get("app_icon")), this, freeapp_detail_thumbnail,
				thumb_bmp.getWidth(), thumb_bmp.getHeight(), R.drawable.freeapps_appsicon);
		freeapp_detail_title.setText(String.valueOf(app.get("app_name")));
		freeapp_detail_company_name.setText(String.valueOf(app.get("company_name")));
		freeapp_detail_version.setText(getString(R.string.freeapp_detail_version) + " " + app.get("app_download_version"));
		// The button text reflects the install state at the moment render runs. A download that
		// finishes later does not change it until render runs again.
		freeapp_detail_btn_download.setText(isInstalled() ? R.string.freeapp_btn_open : R.string.freeapp_btn_download);
	}

	private boolean isInstalled() {
		String package_name = String.valueOf(app.get("package_name"));
		// Installed means the package is present and its installed version, index 1 of
		// getApplicationInfo's result, equals app_download_version ignoring case. For example,
		// installed "1.2" against a record of "1.3" counts as not installed, so the button offers
		// the download.
		return Global.isApplication(this, package_name)
				&& Global.getApplicationInfo(this, package_name)[1].equalsIgnoreCase(String.valueOf(app.get("app_download_version")));
	}

	private void onDownloadClick() {
		if (isInstalled()) {
			// A package with no launch intent gives null, and the tap then does nothing.
			Intent launch = getPackageManager().getLaunchIntentForPackage(String.valueOf(app.get("package_name")));
			if (launch != null) startActivity(launch);
			return;
		}
		HashMap<String, Object> obj = Global.getDownloadItem(String.valueOf(app.get("app_name")), String.valueOf(app.get("app_file_name")),
				String.valueOf(app.get("download_url")), String.valueOf(app.get("package_name")));
		// the reports that follow the download name the app and its version
		obj.put("app_id", String.valueOf(app.get("app_id")));
		obj.put("app_download_version", String.valueOf(app.get("app_download_version")));
		// The item is added to the download queue only when isFile returns false for it.
		if (!DownloadAdapter.getInstance(this).isFile(obj)) {
			DownloadAdapter.getInstance(this).addData2Download(obj);
		}
	}

	@Override
	public void onHttpError(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				// Two known messages map to this app's own texts. Any other message is shown
				// exactly as received.
				if (String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")) {
					Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), getString(R.string.error_msg_01), getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase("Server is not responding.")) {
					Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), getString(R.string.error_msg_02), getString(R.string.btn_ok));
				} else {
					Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), String.valueOf(msg), getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, String connection_key) {
		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				try {
					HashMap<String, Object> result = new JSONParser(FreeAppDetailActivity.this, data).convertJson2HashMap();
					if (!String.valueOf(result.get("res-code")).equalsIgnoreCase("200")) {
						Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), String.valueOf(result.get("res-description")), getString(R.string.btn_ok));
					} else if (!String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
						Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), String.valueOf(result.get("message")), getString(R.string.btn_ok));
					} else {
						// The detail map replaces the row outright. Later taps on download or open
						// therefore read the full record, and any key it lacks reads as "null".
						app = (HashMap<String, Object>) result.get("data");
						render();
						freeapp_detail_description.setText(String.valueOf(app.get("description")));
						// A gallery or recommended value that is not a list throws, and the catch
						// shows error_msg_15. A null list leaves that section empty.
						renderGallery((List<HashMap<String, Object>>) app.get("gallery"));
						renderRecommended((List<HashMap<String, Object>>) app.get("recommended"));
					}
				} catch (Exception e) {
					Global.openDialogCommonType_1(FreeAppDetailActivity.this, getString(R.string.main_menu_title_004), getString(R.string.error_msg_15), getString(R.string.btn_ok));
				}
			}
		});
	}

	/** Pictures are numbered among the pictures only, which is the pager's position. */
	private void renderGallery(List<HashMap<String, Object>> gallery) {
		// Both the frame and the picture list are cleared, so a repeated reply does not duplicate
		// tiles.
		freeapp_detail_gallery_frame.removeAllViews();
		pictures.clear();
		for (int i = 0; gallery != null && i < gallery.size(); i++) {
			HashMap<String, Object> galleryItem = gallery.get(i);
			String type = String.valueOf(galleryItem.get("type"));
			if (!type.equalsIgnoreCase(ViewFreeAppGallery.VIEW_TYPE_VDO)) {
				pictures.add(String.valueOf(galleryItem.get("picture")));
			}
			// Each tile's index is the number of pictures seen so far minus one. For [picture,
			// video, picture], the tiles get indexes 0, 0 and 1, so the second picture opens at
			// pager position 1. A video that comes first gets -1.
			freeapp_detail_gallery_frame.addView(new ViewFreeAppGallery(this, String.valueOf(galleryItem.get("thumbnail")),
					R.drawable.freeapp_gallery_bg, type, String.valueOf(galleryItem.get("vdo_url")), pictures.size() - 1, this));
		}
	}

	private void renderRecommended(List<HashMap<String, Object>> recommended) {
		freeapp_detail_recommended_frame.removeAllViews();
		for (int i = 0; recommended != null && i < recommended.size(); i++) {
			ViewFreeAppRecommended row = new ViewFreeAppRecommended(this, recommended.get(i), this);
			row.setMargin(10, 10);
			freeapp_detail_recommended_frame.addView(row);
		}
	}

	@Override
	public void onVDOClick(String vdo_url) {
		// The video URL goes to whatever app handles viewing it; this app does not play videos
		// itself.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vdo_url)));
	}

	@Override
	public void onImageClick(String thumbnail_url, int img_position) {
		// Constants here is the imageloader package's class. Its static IMAGES array is replaced
		// on every tap and is also sent in the intent extras.
		Constants.IMAGES = pictures.toArray(new String[pictures.size()]);
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", Constants.IMAGES);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", img_position);
		startActivity(intent);
	}

	@Override
	public void onRecommendedClick(HashMap<String, Object> recommendedApp) {
		// A recommended app opens through the same helper that the free-apps grid uses.
		Global.openFreeAppDetailActivity(this, recommendedApp);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
