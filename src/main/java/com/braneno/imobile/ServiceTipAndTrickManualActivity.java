/*
 * Shows one tip-and-trick manual entry. It fetches the entry's details by id from a remote JSON
 * endpoint in a background task. It then fills in the title, an HTML description, an optional
 * YouTube video, a PDF link and a horizontal thumbnail gallery. onCreate reads the intent extras,
 * binds the views and starts ExecuteConnection, whose onPostExecute checks a two-level response
 * code and either calls renderDetail or shows an error dialog. renderDetail saves pdf, videoId and
 * the text into fields that later callbacks read: the YouTube init callback cues videoId, the PDF
 * click opens pdf, and thumbnail taps hand the whole gallery to an image pager.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.braneno.imobile.htmlhandler.MyTagHandler;
import com.braneno.imobile.imageloader.Constants;
import com.braneno.imobile.imageloader.ImagePagerActivity;
import com.braneno.imobile.imageloader.MyImageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.GetOkHttp;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTipAndTrickManualActivity extends YouTubeBaseActivity
		implements View.OnClickListener, YouTubePlayer.OnInitializedListener {

	Activity activity;
	Bundle extras;
	/**
	 * Accumulates gallery items from the response; setVisibleWidget reads its size to decide
	 * whether the album label stays visible.
	 */
	private List<HashMap<String, Object>> galleryFeedListObj;
	private JSONParser json;
	/**
	 * Written by the background task and returned from doInBackground, so onPostExecute receives
	 * this same map.
	 */
	private HashMap<String, Object> result;
	// field
	IMobileTextView service_tipandtrick_title_manual_msg;
	IMobileTextView service_tipandtrick_pdf;
	IMobileTextView service_tipandtrick_description;
	LinearLayout service_tipandtrick_album_label_frame;
	LinearLayout service_tipandtrick_detail_album_frame;
	YouTubePlayerView youtube_player;

	String TAG = "tip&trick";

	String id = "";
	String title = "";
	String video = "";
	/**
	 * Set by renderDetail before the player is initialized, because onInitializationSuccess cues
	 * whatever value this holds at callback time.
	 */
	String videoId = "";
	String pdf = "";
	String text_desc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws; it
		// enables the title-bar spinner toggled by onSetProgressVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_service_tipandtrick_manual);
		Map<String, String> FlurryMap = new HashMap<String, String>();
		FlurryMap.put("page", "service tipantrick manual");
		FlurryAgent.logEvent("open feature", FlurryMap);
		// Extras are read first because init writes the title into its view and the request URL
		// built in the background task uses id.
		getExtra();
		init();
		new ExecuteConnection().execute("");
	}

	private void getExtra() {
		try {
			extras = getIntent().getExtras();
			// If extras are absent, or title is missing so equalsIgnoreCase throws, the catch
			// resets both id and title to empty strings.
			id = extras.getString("id");
			title = extras.getString("title");
			// A title that is the literal text "null" is shown as blank.
			title = ((title.equalsIgnoreCase("null")) ? "" : title);
		} catch (Exception e) {
			id = "";
			title = "";
		}
	}

	private void init() {
		activity = this;
		galleryFeedListObj = new ArrayList<HashMap<String, Object>>();

		Resources systemResources = Resources.getSystem();
		// Looks up the platform's own action bar title view by resource name; the lookup can
		// return no view, hence the null check before styling it.
		int titleId = systemResources.getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17f);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		// action bar custom title
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources()
						.getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.service_menu_007));
		getActionBar().setIcon(R.drawable.btn_home);
		
		// field
		service_tipandtrick_title_manual_msg = (IMobileTextView) findViewById(R.id.service_tipandtrick_title_manual_msg);
		service_tipandtrick_pdf = (IMobileTextView) findViewById(R.id.service_tipandtrick_pdf);
		service_tipandtrick_description = (IMobileTextView) findViewById(R.id.service_tipandtrick_description);
		service_tipandtrick_album_label_frame = (LinearLayout) findViewById(R.id.service_tipandtrick_album_label_frame);
		service_tipandtrick_detail_album_frame = (LinearLayout) findViewById(R.id.service_tipandtrick_detail_album_frame);
		service_tipandtrick_title_manual_msg.setText(title);
		service_tipandtrick_pdf.setOnClickListener(this);
		// The image loader must be initialized here, before renderAlbum calls start on it for each
		// thumbnail.
		MyImageloader.getInstance().init(activity);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home/up icon simply closes this screen instead of navigating to a parent.
			ServiceTipAndTrickManualActivity.this.finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void onSetProgressVisibility(boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}

	private class ExecuteConnection extends
			AsyncTask<String, Void, HashMap<String, Object>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onSetProgressVisibility(true);
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... url) {
			try {
				GetOkHttp getOkHttp = new GetOkHttp();
				// The entry id from the intent is appended as the last path segment; an empty id
				// still sends the request.
				String urlGetMenu = "https://api.tipsvendor.example/tipandtrick/manual/" + id;
				Log.d(TAG, "[GET manual] url:" + urlGetMenu);
				String response = getOkHttp.run(urlGetMenu);
				Log.d(TAG, "[GET manual] response:" + response);
				json = new JSONParser(activity, response);
				result = json.convertJson2HashMap();
				Log.e(TAG, " " + String.valueOf(result));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("tip&trick error", "" + e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			try {
				// String.valueOf turns a missing key into "null", so codes and messages are
				// compared as strings; if result itself is null the call throws and the catch
				// below shows the generic error.
				if (String.valueOf(result.get("res-code")).equalsIgnoreCase(
						"200")) {
					HashMap<String, Object> header = (HashMap<String, Object>) result
							.get("header");
					// Two checks in turn: res-code carries the transport outcome and header.code
					// the service outcome; only when both are "200" is the data map rendered.
					if (String.valueOf(header.get("code")).equalsIgnoreCase(
							"200")) {
						HashMap<String, Object> data = (HashMap<String, Object>) result
								.get("data");
						renderDetail(data);
					} else if (String.valueOf(header.get("message")).equalsIgnoreCase(
									"null")) {
						Global.openDialogCommonType_1(
								activity,
								activity.getString(R.string.service_menu_007),
								activity.getString(R.string.error_msg_20),
								activity.getString(R.string.btn_ok));
					} else {		// open dialog error service return
						Global.openDialogCommonType_1(
								activity,
								activity.getString(R.string.service_menu_007),
								String.valueOf(header.get("message")),
								activity.getString(R.string.btn_ok));						
					}
				} else {
					if (String.valueOf(result.get("res-description"))
							.equalsIgnoreCase("null")) {
						Global.openDialogCommonType_1(
								activity,
								activity.getString(R.string.main_menu_title_003),
								activity.getString(R.string.error_msg_20),
								activity.getString(R.string.btn_ok));
					} else {
						Global.openDialogCommonType_1(
								activity,
								activity.getString(R.string.main_menu_title_003),
								String.valueOf(result.get("res-description")),
								activity.getString(R.string.btn_ok));
					}
				}
			} catch (Exception e) {
				// Covers failed casts and null maps anywhere above, always with the generic error
				// message.
				Global.openDialogCommonType_1(
						activity,
						activity.getString(R.string.main_menu_title_003),
						activity.getString(R.string.error_msg_20),
						activity.getString(R.string.btn_ok));
			}
			// Runs after every branch, including the catch, so the spinner always stops.
			onSetProgressVisibility(false);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		// On a restored player the previous cue is kept rather than loaded again.
		if (!wasRestored) {
			player.cueVideo(videoId);
		}
	}

	public void renderDetail(HashMap<String, Object> data) {
		// pdf
		pdf = Global.validateHashMapStrObj(data, "pdf");
		video = Global.validateHashMapStrObj(data, "video");
		// Must be set before initialize, since the success callback reads it.
		videoId = getYoutubeId(video);
		// With no video id, the player view is neither looked up nor initialized.
		if (!videoId.isEmpty()) {
			youtube_player = (YouTubePlayerView) findViewById(R.id.youtube_player);
			youtube_player.setVisibility(View.VISIBLE);
			youtube_player.initialize(getString(R.string.google_api_key), this);
		}
		text_desc = Global.validateHashMapStrObj(data, "text");
		// The description is parsed as HTML, with MyTagHandler handling the tags that Html does
		// not support itself.
		service_tipandtrick_description.setText(Html.fromHtml(text_desc, null,
				new MyTagHandler()));

		// gallery
		List<HashMap<String, Object>> galleryList = (List<HashMap<String, Object>>) data
				.get("gallery");
		if (galleryList != null) {
			if (galleryList.size() > 0) {
				for (int i = 0; i < galleryList.size(); i++) {
					// Items are copied into the field rather than kept as a local list, because
					// setVisibleWidget and the click handlers rely on the field.
					galleryFeedListObj.add(galleryList.get(i));
				}
				renderAlbum(galleryFeedListObj);
			}
		}
		// Called after the gallery is filled so the size check sees the new items; it only hides
		// views and never makes them visible again.
		setVisibleWidget();
	}

	private void setVisibleWidget() {
		if (pdf.isEmpty())
			service_tipandtrick_pdf.setVisibility(View.GONE);
		if (text_desc.isEmpty())
			service_tipandtrick_description.setVisibility(View.GONE);
		if (galleryFeedListObj.size() < 1)
			service_tipandtrick_album_label_frame.setVisibility(View.GONE);
	}

	private String getYoutubeId(String url) {
		// Takes the text after the first "v="; for example "watch?v=abc123" gives "abc123".
		// Without "v=" there is no second part, parts[1] throws, and the empty default is
		// returned.
		String[] parts = url.split("v=");
		String value = "";
		try {
			// A value that is the literal "null" also counts as no video.
			value = ((parts[1].equalsIgnoreCase("null")) ? "" : parts[1]);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Builds one horizontal row holding one fixed-size cell per gallery item and adds it to the
	 * album frame.
	 */
	private void renderAlbum(final List<HashMap<String, Object>> galleryFeedListObj) {
		if (galleryFeedListObj.size() > 0) {
			int row_num = galleryFeedListObj.size();
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			param.leftMargin = 5;
			param.rightMargin = 5;

			// new a column and set properties
			LinearLayout column = new LinearLayout(this);
			column.setLayoutParams(param);
			column.setOrientation(LinearLayout.HORIZONTAL);

			// row
			for (int i = 0; i < row_num; i++) {
				final HashMap<String, Object> galleryItem = galleryFeedListObj.get(i);
				// Each cell is sized from the placeholder drawable: its width plus 10 pixels, by
				// its height. The thumbnail is then loaded at the placeholder's width and height.
				int width = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_imobile_phone).getWidth() + 10;
				int width_template = BitmapFactory.decodeResource(
						getResources(), R.drawable.bg_imobile_phone)
						.getWidth();
				int height_template = BitmapFactory.decodeResource(
						getResources(), R.drawable.bg_imobile_phone)
						.getHeight();
				LinearLayout item = new LinearLayout(this);
				item.setLayoutParams(new LinearLayout.LayoutParams(width,
						height_template));

				ImageView img = new ImageView(this);
				img.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				img.setImageResource(R.drawable.bg_imobile_phone);
				// The tag stores the item's index; with three items, tapping the third cell gives
				// position 2 to the pager.
				img.setTag(Integer.valueOf(i));
				img.setBackgroundResource(R.drawable.gridview_item_bg);
				img.setPadding(10, 10, 10, 10);
				// Load Image
				MyImageloader.getInstance().start(
						String.valueOf(galleryItem.get("thumbnail_path")),
						img, width_template, height_template);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "getTag : " + v.getTag()
								+ " | v string :" + v.toString() + " | view : "
								+ v);
						Integer position = (Integer) v.getTag();
						openImagePager(position.intValue(),
								galleryItem, galleryFeedListObj);
					}
				});

				item.addView(img);
				column.addView(item);

			}
			service_tipandtrick_detail_album_frame.addView(column);
		} else { // no result
			service_tipandtrick_album_label_frame.setVisibility(View.GONE);
		}
	}

	private void openImagePager(int position,
			HashMap<String, Object> galleryItem,
			List<HashMap<String, Object>> galleryFeedListObj) {
		// Replaces the shared static array on every tap with the original_path of every item, in
		// gallery order, so the pager's indexes match the tags.
		Constants.IMAGES = new String[galleryFeedListObj.size()];
		for (int i = 0; i < galleryFeedListObj.size(); i++) {
			String tempImg = String.valueOf(galleryFeedListObj.get(i).get(
					"original_path"));
			Constants.IMAGES[i] = tempImg;
			Log.d(TAG, "iMobile image[" + i + "]" + Constants.IMAGES[i]);
		}
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", Constants.IMAGES);
		// The start index lets the pager open on the tapped image.
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_tipandtrick_pdf:
			//open pdf
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
			startActivity(browserIntent);
			break;

		default:
			break;
		}		
	}
}
