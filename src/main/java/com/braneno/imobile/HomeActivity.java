/*
 * The app's main screen: the main menu, and who is logged in.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braneno.imobile.service.GCMRegister;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

/**
 * Every direct child of the menu layout uses this activity as its click listener.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

	/**
	 * A static pointer to the live home screen, which lets other screens set refresh on it.
	 */
	public static HomeActivity activity;

	/** Set by screens that change the login; the status is read again on resume. */
	public boolean refresh = false;

	private IMobileTextView home_text_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The pointer is set before anything else runs, so screens opened from here can reach this
		// instance.
		activity = this;

		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setIcon(R.drawable.btn_home);
		getActionBar().setTitle(getString(R.string.app_name));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(titleId);
		if (title != null) {
			title.setTextColor(getResources().getColor(android.R.color.white));
			title.setTypeface(Global.setActionBarFont(this));
		}

		home_text_user = (IMobileTextView) findViewById(R.id.home_text_user);
		LinearLayout home_menu = (LinearLayout) findViewById(R.id.home_menu);
		// Only the menu's direct children get the listener. A child whose id has no case in
		// onClick falls through to default and does nothing.
		for (int i = 0; i < home_menu.getChildCount(); i++) {
			home_menu.getChildAt(i).setOnClickListener(this);
		}
		showLogin();
		// Push registration runs only when the stored flag is true. With no stored value the flag
		// defaults to true, so it runs. init is called before active.
		if (Global.getBoolData(this, "shareprImobileNotify", true)) {
			GCMRegister.getInStance().init(this, false, new ProgressDialog(this));
			GCMRegister.getInStance().active(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The login line is re-read only when a screen set refresh, and the flag is cleared first
		// so that later resumes skip the work.
		if (refresh) {
			refresh = false;
			showLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pointer is cleared only when it still points here, since a newer instance may have
		// replaced it.
		if (activity == this) {
			activity = null;
		}
	}

	private void showLogin() {
		HashMap<String, String> login = LoginHelper.getInstance(this).getRememberLogin();
		// A null username means no login is remembered, and the guest text is shown. With a
		// username such as "user1", the line reads home_status_user followed by " user1".
		if (login.get("username") == null) {
			home_text_user.setText(getString(R.string.home_status_guest));
		} else {
			home_text_user.setText(getString(R.string.home_status_user) + " " + login.get("username"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// services
			case R.id.home_btn_service_shop:
				startActivity(new Intent(this, ServiceShopActivity.class));
				break;
			case R.id.home_btn_service_repair:
				startActivity(new Intent(this, ServiceRepairActivity.class));
				break;
			case R.id.home_btn_service_warranty:
				startActivity(new Intent(this, ServiceWarrantyActivity.class));
				break;
			case R.id.home_btn_service_warranty_one:
				startActivity(new Intent(this, ServiceWarrantyAndroidOneActivity.class));
				break;

			// tips and tricks
			case R.id.home_btn_tipandtrick:
				startActivity(new Intent(this, ServiceTipAndTrickSearchActivity.class));
				break;

			// catalog
			case R.id.home_btn_imobile_catalog:
				startActivity(new Intent(this, IMobileCatalogActivity.class));
				break;

			// iClub
			case R.id.home_btn_iclub_hotelresort:
				// Every iClub button opens the same list screen and passes its own title string
				// and category code.
				Global.openIClubListActivity(this, getString(R.string.iclub_menu_title_002), "112");
				break;
			case R.id.home_btn_iclub_healthy:
				Global.openIClubListActivity(this, getString(R.string.iclub_menu_title_003), "113");
				break;
			case R.id.home_btn_iclub_food:
				Global.openIClubListActivity(this, getString(R.string.iclub_menu_title_004), "114");
				break;
			case R.id.home_btn_iclub_shopping:
				Global.openIClubListActivity(this, getString(R.string.iclub_menu_title_005), "115");
				break;

			// free apps
			case R.id.home_btn_freeapps:
				Global.openFreeAppsActivity(this);
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// The action-bar menu supplies the user and about items handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.home_btn_user:
				// refresh is set before the login screen opens, so coming back here re-reads the
				// login in onResume.
				refresh = true;
				Global.openLoginActivity(this);
				return true;
			case R.id.home_btn_about:
				Global.openAboutActivity(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
