/*
 * The dialog GcmIntentService opens with a push: its title, message and picture. Open goes where
 * the push's url leads, as its notification does (a privilege scheme to that iClub category, any
 * other url to the browser), and removes the notification; close only closes.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.braneno.imobile.imageloader.MyImageloader;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

public class PushDialogActivity extends Activity implements OnClickListener {

	/**
	 * The three arrays are read at the same index and must stay in the same order. Example: a url
	 * equal, ignoring case, to the notify_scheme_healthy text matches index 1, which opens the
	 * list titled iclub_menu_title_003 with cat_id "113".
	 */
	private static final int[] SCHEMES = { R.string.notify_scheme_food, R.string.notify_scheme_healthy,
			R.string.notify_scheme_hotelresort, R.string.notify_scheme_shopping };
	private static final int[] TITLES = { R.string.iclub_menu_title_004, R.string.iclub_menu_title_003,
			R.string.iclub_menu_title_002, R.string.iclub_menu_title_005 };
	private static final String[] CAT_IDS = { "114", "113", "112", "115" };

	private String url;
	private int notifyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_dialog);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// Defaults to 0 when the intent carries no id; the open button cancels this id.
		notifyId = intent.getIntExtra("notifyId", 0);
		((IMobileTextView) findViewById(R.id.push_dialog_title)).setText(intent.getStringExtra("title"));
		((IMobileTextView) findViewById(R.id.push_dialog_text_msg)).setText(intent.getStringExtra("message"));

		String image = intent.getStringExtra("image");
		// The picture view is shown only for a non-blank image URL, and the loader is initialised
		// before it starts the load.
		if (image != null && !image.trim().isEmpty()) {
			ImageView push_dialog_image = (ImageView) findViewById(R.id.push_dialog_image);
			push_dialog_image.setVisibility(View.VISIBLE);
			MyImageloader.getInstance().init(this);
			MyImageloader.getInstance().start(image, push_dialog_image, 0, 0);
		}

		findViewById(R.id.push_dialog_btn_open).setOnClickListener(this);
		findViewById(R.id.push_dialog_btn_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the open button follows the url and removes the notification; every click, close
		// included, then finishes the dialog.
		if (v.getId() == R.id.push_dialog_btn_open) {
			openPush();
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
		}
		finish();
	}

	/**
	 * The first scheme string that equals the url wins; a url matching none of the four, null
	 * included, goes to Global.openExternalLink.
	 */
	private void openPush() {
		for (int i = 0; i < SCHEMES.length; i++) {
			if (getString(SCHEMES[i]).equalsIgnoreCase(url)) {
				Intent intent = new Intent(this, IClubListActivity.class);
				intent.putExtra("title", getString(TITLES[i]));
				intent.putExtra("cat_id", CAT_IDS[i]);
				startActivity(intent);
				return;
			}
		}
		Global.openExternalLink(this, url);
	}
}
