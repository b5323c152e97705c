/*
 * Shows the signed-in user's profile screen, built either from a serialized profile map passed in
 * the intent or from a GET request whose reply arrives in onHttpSuccess. That callback dispatches
 * on the connection key: "getUserInfo" fills dataObj and the views, "reGenerateAccessToken" stores
 * a new token and fetches again, and KEY_POST_TERMINATE settles the push-notification preference
 * and checkbox. init must run before initUserProfile or getUserInfo, because they use the views,
 * image loader and connections it creates. The static activity, chkbx_notify and mProgressDialog
 * fields let static code and other screens reach this instance, and the public refresh flag makes
 * onResume redraw from dataObj.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.http.UtilHttpConnection.OnHttpListener;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.io.SerializerObject;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.service.GCMRegister;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;

/**
 * One instance serves as the click listener, the HTTP listener for both connections and the
 * checkbox listener, so each callback must tell its source apart by view id or connection key.
 */
public class UserProfileActivity extends Activity implements OnClickListener,
		OnHttpListener, OnCheckedChangeListener {

	/**
	 * Shared by getUserInfo and reGenerateAccesstoken; the key passed to setURL is what
	 * onHttpSuccess later sees as connection_key.
	 */
	private UtilHttpConnection connection;
	/**
	 * Map parsed from the latest HTTP reply; "res-code" is checked first, then "code" and "data"
	 * per request.
	 */
	private HashMap<String, Object> result;
	/**
	 * Profile map holding first_name, last_name, profile_image, user_token and an optional nested
	 * "iclub" map; most readers dereference it without a null check, so it must be set before they
	 * run.
	 */
	public HashMap<String, Object> dataObj;
	private Bundle extras;

	private IMobileTextView userinfo_txt_username;
	private IMobileTextView userinfo_txt_name;
	private ImageView userinfo_img_profile;

	private LinearLayout userinfo_iclub_registration_frame,
			userinfo_iclub_body_frame;

	private ImageView userinfo_iclub_card, userinfo_btn_regis_old_iclubmember,
			userinfo_btn_regis_new_iclubmember;
	private IMobileTextView userinfo_btn_mymobile, userinfo_member_no,
			userinfo_btn_history_member, userinfo_btn_history_app,
			userinfo_btn_contact, userinfo_btn_logout;

	/**
	 * Stored login values read through LoginHelper (username, password, provider, identifier,
	 * user_token, cust_id); re-read in onResume and after each LoginHelper write so reads see
	 * current values.
	 */
	private HashMap<String, String> rememberLoginObj;
	private Imageloader imgLoader;

	/**
	 * Static so the static gcmRegister can hand it to GCMRegister.
	 */
	static CheckBox chkbx_notify;
	/**
	 * Replaced with a fresh connection on every connectionTerminate call.
	 */
	private UtilHttpConnection connectionTerminate;
	/**
	 * Connection key that routes the terminate reply to its branch in onHttpSuccess.
	 */
	String KEY_POST_TERMINATE = "KEY_POST_TERMINATE";
	String KEY_GET_STATUS = "KEY_GET_STATUS";
	String LOG = "notification";

	/**
	 * Attached only to the terminate connection, with cache_timeout 1 in whatever unit CacheObj
	 * uses.
	 */
	private CacheObj cache;
	private int cache_timeout;

	/**
	 * Set in onCreate and cleared on the back key; used as the Context in getSettingNotify,
	 * onCheckedChanged, the progress dialog calls and OpenDialogOfIclubInfo.
	 */
	static UserProfileActivity activity;
	/**
	 * Created with the instance on the main thread, so Runnables posted by onHttpError run on the
	 * UI thread.
	 */
	Handler handler = new Handler();

	/*
	 * Progress dialog
	 */
	static ProgressDialog mProgressDialog;

	/**
	 * use for json parsing
	 */
	private JSONParser json;

	private final boolean LOGGER = true;

	/**
	 * Default avatar bitmap; its width and height become the target size for every profile image
	 * the loader displays.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	/**
	 * Kept in fields so the logout dialog's button listeners can dismiss it.
	 */
	private AlertDialog dialog = null;
	private AlertDialog.Builder builder = null;
	/**
	 * Null until onCreateOptionsMenu runs, which is why getUserInfo and onHttpSuccess check it
	 * before enabling or disabling items.
	 */
	private Menu menu;
	/**
	 * When true, the next onResume writes dataObj back into the stored login and redraws name and
	 * image, then resets it.
	 */
	public boolean refresh = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity = null;
			refresh = false;
			if (IClubDetailActivity.activity != null) {
				IClubDetailActivity.activity.refresh = true;
			}
			finish();
		}
		return false;
	}
	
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
		// The framework requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_userinfo);
		activity = this;
		extras = getIntent().getExtras();
		// Must come before both branches below, since they use the views, loader and connections
		// init creates.
		init();
		if (extras != null) {
			// The extra is a byte array produced by SerializerObject; deserializing it skips the
			// network round trip.
			if (extras.containsKey("data")) {
				dataObj = (HashMap<String, Object>) SerializerObject
						.deserializeObject((byte[]) extras.get("data"));
				initUserProfile();
			} else {
				getUserInfo();
			}
		} else {
			getUserInfo();
		}

		// setChecked only fires onCheckedChanged when the state changes: the box starts unchecked,
		// so a stored true fires the callback with checked true, which does nothing because the
		// preference already matches.
		getSettingNotify();
	}

	@Override
	protected void onResume() {
		super.onResume();
		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		RefreshUserProfileInfo();
	}

	/**
	 * Set init "user profile" page
	 */
	private void init() {
		setProgressBarIndeterminateVisibility(false);
		FlurryAgent.logEvent("profile show");
		
		// Looks up the platform's action bar title view by name; it may be absent, hence the null
		// check.
		int titleId = Resources.getSystem().getIdentifier( "action_bar_title", "id", "android" );
		TextView actionbar_title =(TextView) findViewById( titleId );
		if (actionbar_title != null) {
			actionbar_title.setTextColor( Color.WHITE );
			actionbar_title.setTypeface( Global.setActionBarFont(this) );
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.userinfo_text_01));
		getActionBar().setIcon(R.drawable.btn_home);
		
		
		thumb_bmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_user_big);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		imgLoader = new Imageloader(this, getString(R.string.cache_name));
		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		Global.printLog("rememberLoginObj",
				String.valueOf(rememberLoginObj), false);

		// Both connections report to this activity; onHttpSuccess separates their replies by
		// connection key.
		connection = new UtilHttpConnection(this);
		connection.setOnHttpListener(this);
		connectionTerminate = new UtilHttpConnection(this);
		connectionTerminate.setOnHttpListener(this);

		userinfo_iclub_body_frame = (LinearLayout) findViewById(R.id.userinfo_iclub_body_frame);
		userinfo_iclub_registration_frame = (LinearLayout) findViewById(R.id.userinfo_iclub_registration_frame);

		userinfo_btn_logout = (IMobileTextView) findViewById(R.id.userinfo_btn_logout);
		userinfo_btn_history_app = (IMobileTextView) findViewById(R.id.userinfo_btn_history_app);
		userinfo_btn_contact = (IMobileTextView) findViewById(R.id.userinfo_btn_contact);
		
		chkbx_notify = (CheckBox) findViewById(R.id.chkbx_notify);
		chkbx_notify.setOnCheckedChangeListener(this);

		userinfo_iclub_body_frame.setVisibility(View.GONE);
		userinfo_iclub_registration_frame.setVisibility(View.GONE);

		userinfo_btn_logout.setVisibility(View.GONE);
		userinfo_btn_history_app.setVisibility(View.GONE);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.iclub_msg_waiting));
		mProgressDialog.setCancelable(false);
		
		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1;
	}

	/**
	 * set userprofile info
	 */
	private void initUserProfile() {
		userinfo_txt_username = (IMobileTextView) findViewById(R.id.userinfo_txt_username);
		userinfo_txt_name = (IMobileTextView) findViewById(R.id.userinfo_txt_name);
		userinfo_img_profile = (ImageView) findViewById(R.id.userinfo_img_profile);
		
		String firstname = "";
		String lastname = "";
		// String.valueOf yields "null" for a missing key, so this test drops missing values and
		// literal "null"; e.g. first_name "Ann" with no last_name shows "Ann " with a trailing
		// space.
		if(!String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("") 
				&& !String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("null")) {
			firstname = String.valueOf(dataObj.get("first_name"));
		}
		
		if(!String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("") 
				&& !String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("null")) {
			lastname = String.valueOf(dataObj.get("last_name"));
		}
		
		// The username comes from the stored login, not from dataObj.
		userinfo_txt_username.setText(String.valueOf(rememberLoginObj
				.get("username")));
		userinfo_txt_name.setText(firstname + " " + lastname);
		userinfo_img_profile.setTag(String.valueOf(dataObj.get("profile_image")));
		imgLoader.DisplayImage(String.valueOf(dataObj.get("profile_image")), this,
				userinfo_img_profile, width_template, height_template,
				R.drawable.ic_user_big);
		
		userinfo_btn_logout.setVisibility(View.VISIBLE);
		userinfo_btn_logout.setOnClickListener(this);
		userinfo_btn_contact.setOnClickListener(this);
		userinfo_btn_history_app.setVisibility(View.VISIBLE);
		userinfo_btn_history_app.setOnClickListener(this);
		
		// Only an empty stored cust_id shows registration; a missing cust_id becomes "null", which
		// is not empty, so the membership body is shown instead.
		if(String.valueOf(rememberLoginObj
				.get("cust_id")).equalsIgnoreCase("")){
			userinfo_iclub_body_frame.setVisibility(View.GONE);
			userinfo_iclub_registration_frame.setVisibility(View.VISIBLE);
			createViewIClubRegistration();
		} else {
			userinfo_iclub_body_frame.setVisibility(View.VISIBLE);
			userinfo_iclub_registration_frame.setVisibility(View.GONE);
			userinfo_txt_name.setVisibility(View.VISIBLE);
			createViewIClubBody();
		}
	}

	/**
	 * Get Settting Notify
	 */
	private void getSettingNotify() {
		boolean status_notify = Global.getBoolData(activity, "shareprImobileNotify", true);
		if (status_notify) {
			chkbx_notify.setChecked(true);
		} else {
			chkbx_notify.setChecked(false);
		}
	}
	
	/**
	 * set iclub registration buttons
	 */
	private void createViewIClubRegistration() {
		userinfo_btn_regis_old_iclubmember = (ImageView) findViewById(R.id.userinfo_btn_regis_old_iclubmember);
		userinfo_btn_regis_new_iclubmember = (ImageView) findViewById(R.id.userinfo_btn_regis_new_iclubmember);

		userinfo_btn_regis_old_iclubmember.setOnClickListener(this);
		userinfo_btn_regis_new_iclubmember.setOnClickListener(this);
	}

	/**
	 * set users profile iclub information
	 */
	private void createViewIClubBody() {
		if(dataObj.get("iclub") != null) {
			try {
				HashMap<String, Object> iclubinfo = (HashMap<String, Object>) dataObj.get("iclub");
				
				String firstname = "";
				String lastname = "";
				if(!String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("") 
						&& !String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("null")) {
					firstname = String.valueOf(dataObj.get("first_name"));
				}
				
				if(!String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("") 
						&& !String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("null")) {
					lastname = String.valueOf(dataObj.get("last_name"));
				}
				
				userinfo_iclub_card = (ImageView) findViewById(R.id.userinfo_iclub_card);
				userinfo_member_no = (IMobileTextView) findViewById(R.id.userinfo_member_no);
				userinfo_btn_mymobile = (IMobileTextView) findViewById(R.id.userinfo_btn_mymobile);
				userinfo_btn_history_member = (IMobileTextView) findViewById(R.id.userinfo_btn_history_member);
				
				userinfo_btn_history_member.setVisibility(View.VISIBLE);
				// Case-insensitive match: "Premium" also selects the premium card, any other value
				// the standard card.
				if(String.valueOf(iclubinfo.get("card_type")).equalsIgnoreCase("premium")) {
					userinfo_iclub_card.setImageResource(R.drawable.card_pre);
				} else {
					userinfo_iclub_card.setImageResource(R.drawable.card);
				}
				
				// The member number shown is the stored cust_id, not a value from the iclub map.
				userinfo_member_no.setText(String.valueOf(rememberLoginObj.get("cust_id")));
				userinfo_txt_name.setText(firstname + " " + lastname);
				userinfo_btn_mymobile.setOnClickListener(this);
				userinfo_btn_history_member.setOnClickListener(this);
			} catch (Exception e) {
				Log.e("test", "Exception");
				OpenDialogOfIclubInfo();
			}
		} else {
			Log.e("test", "data of null");
		}
	}
	
	/**
	 * set register status push notification
	 * @param context
	 */
	private static void gcmRegister(Context context){
		boolean register = true;
		//check connect network
		if(Global.CheckConnectNetwork(context)){
			//set register
			GCMRegister.getInStance().initUserProfile(context, mProgressDialog, chkbx_notify);
			GCMRegister.getInStance().active(register);
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id; the two registration buttons pass a flow key so the terms screen
		// knows which registration follows.
		switch (v.getId()) {
		case R.id.userinfo_btn_regis_old_iclubmember:
			Global.openTermAndConditionActivity(this, "iclub_register_oldmember", dataObj);
			break;

		case R.id.userinfo_btn_regis_new_iclubmember:
			Global.openTermAndConditionActivity(this, "iclub_register_newmember", dataObj);
			break;

		case R.id.userinfo_btn_mymobile:
			Global.openUserInfoIclubInfoActivity(this, dataObj);
			break;

		case R.id.userinfo_btn_history_member:
			Global.openUserInfoHistoryPrivilegeActivity(this, dataObj);
			break;

		case R.id.userinfo_btn_history_app:
			Global.openUserInfoHistoryAppsActivity(this);
			break;

		case R.id.userinfo_btn_contact:
			Global.openContactActivity(this);
			break;

		case R.id.userinfo_btn_logout:
			FlurryAgent.logEvent("logout");
			showLogoutDialog();
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		boolean status_notify = Global.getBoolData(activity, "shareprImobileNotify", true);
		
		if (buttonView.isChecked()) {// register push notify
			if (!status_notify) {
				gcmRegister(activity);
			}
		} else {// unregister push notify
			if (status_notify) {
				connectionTerminate();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.userprofile_activity_actions, menu);
		this.menu = menu;
		this.menu.findItem(R.id.userprofile_menu_btn_about).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.userprofile_menu_btn_edit:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("update", "basic");
			FlurryAgent.logEvent("profile update", map);
			
			if (dataObj != null) {
				Global.openUpdateUserProfileActivity(this, dataObj);
			} 
			break;
			
		case R.id.userprofile_menu_btn_about:
			Global.openAboutActivity(this);
			break;

		default:
			status = super.onOptionsItemSelected(item);
			break;
		}
		return status;
	}

	@Override
	public void onHttpError(final String msg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				onSetPRogressVisibility(false);
				Global.onSetProgressDialog(activity, mProgressDialog, false);
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openDialogCommonType_1(
							UserProfileActivity.this,
							getString(R.string.main_menu_title_005),
							getString(R.string.error_msg_01),
							getString(R.string.btn_ok));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openDialogCommonType_1(
							UserProfileActivity.this,
							getString(R.string.main_menu_title_005),
							getString(R.string.error_msg_02),
							getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					json = new JSONParser(UserProfileActivity.this, data);
					result = json.convertJson2HashMap();
					Log.d("test", "result UserProfileAcitivity  "+result.toString());
					
					if (String.valueOf(result.get("res-code")).equalsIgnoreCase(
							"200")) {
						if (connection_key
								.equalsIgnoreCase("getUserInfo")) {
							if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("200")) {
								// Replaces the profile and stores its user_token as the access
								// token before the views are rebuilt.
								dataObj = (HashMap<String, Object>) result
										.get("data");
								Global.printLog("UserProfileActivity.this.dataObj", String.valueOf(dataObj), false);
								LoginHelper.getInstance(UserProfileActivity.this)
										.setAccessToken(
												String.valueOf(dataObj
														.get("user_token")));
								onSetPRogressVisibility(false);
								initUserProfile();
								
								if(menu != null) {
									menu.findItem(R.id.userprofile_menu_btn_about).setEnabled(true);
									menu.findItem(R.id.userprofile_menu_btn_edit).setEnabled(true);
								}
							} else if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("402")) {
								reGenerateAccesstoken();
							} else {
								Global.openDialogCommonType_1(
										UserProfileActivity.this,
										getString(R.string.main_menu_title_005),
										String.valueOf(result.get("message")),
										getString(R.string.btn_ok));
							}
						} else if (connection_key
								.equalsIgnoreCase("reGenerateAccessToken")) {
							if (String.valueOf(result.get("code"))
									.equalsIgnoreCase("200")) {
								HashMap<String, Object> tokenObj = (HashMap<String, Object>) result
										.get("data");
								LoginHelper.getInstance(UserProfileActivity.this)
										.setAccessToken(
												String.valueOf(tokenObj
														.get("user_token")));
								getUserInfo();
							} else {
								Global.openDialogCommonType_1(
										UserProfileActivity.this,
										getString(R.string.main_menu_title_005),
										String.valueOf(result.get("message")),
										getString(R.string.btn_ok));
							}
						} else if (connection_key.equalsIgnoreCase(KEY_POST_TERMINATE)) {
							// Success stores false and unchecks the box; failure restores true and
							// rechecks it, which fires onCheckedChanged with a matching preference
							// and so does nothing more.
							if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
								Global.setBoolData(UserProfileActivity.this, "shareprImobileNotify", false);
								chkbx_notify.setChecked(false);
							} else {
								Global.setBoolData(UserProfileActivity.this, "shareprImobileNotify", true);
								chkbx_notify.setChecked(true);
								Global.printLog("SaleTrackerActivity", String.valueOf(result.get("message")), true);
								// A missing message becomes "null", so a stock error text is shown
								// instead.
								if(String.valueOf(result.get("message")).equalsIgnoreCase("null")){
									Global.openDialogCommonType_1_and_ForceClose(
											UserProfileActivity.this,
											getString(R.string.main_menu_title_003),
											getString(R.string.error_msg_20),
											getString(R.string.btn_ok));
								} else {
									Global.openDialogCommonType_1_and_ForceClose(
											UserProfileActivity.this,
											getString(R.string.main_menu_title_003),
											String.valueOf(result.get("message")),
											getString(R.string.btn_ok));
								}
							}
							// The progress dialog shown by connectionTerminate is closed for both
							// outcomes.
							Global.onSetProgressDialog(activity, mProgressDialog, false);
						}
					} else {
						Global.onSetProgressDialog(activity, mProgressDialog, false);
						Global.openDialogCommonType_1(UserProfileActivity.this,
								getString(R.string.main_menu_title_005),
								String.valueOf(result.get("res-description")),
								getString(R.string.btn_ok));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Global.onSetProgressDialog(activity, mProgressDialog, false);
					
					userinfo_btn_logout.setVisibility(View.VISIBLE);
					userinfo_btn_contact.setVisibility(View.VISIBLE);
					userinfo_btn_logout.setOnClickListener(UserProfileActivity.this);
					userinfo_btn_contact.setOnClickListener(UserProfileActivity.this);
					
					onSetPRogressVisibility(false);
					Global.openDialogCommonType_1(UserProfileActivity.this,
							getString(R.string.main_menu_title_005),
							getString(R.string.error_msg_15),
							getString(R.string.btn_ok));
				} catch (Exception e) {
					e.printStackTrace();
					
					userinfo_btn_logout.setVisibility(View.VISIBLE);
					userinfo_btn_contact.setVisibility(View.VISIBLE);
					userinfo_btn_logout.setOnClickListener(UserProfileActivity.this);
					userinfo_btn_contact.setOnClickListener(UserProfileActivity.this);
					
					onSetPRogressVisibility(false);
					Global.openDialogCommonType_1(UserProfileActivity.this,
							getString(R.string.main_menu_title_005),
							getString(R.string.error_msg_15),
							getString(R.string.btn_ok));
				}
			}
		});
	}

	/**
	 * Toggles the title-bar spinner enabled by FEATURE_INDETERMINATE_PROGRESS in onCreate.
	 */
	private void onSetPRogressVisibility(boolean enable) {
		setProgressBarIndeterminateVisibility(enable);
	}

	/**
	 * get user info
	 */
	private void getUserInfo() {
		StringBuffer url = new StringBuffer();
		url.append("https://api.example/api/user/info");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_API_SECRET&");
		url.append("provider=" + String.valueOf(rememberLoginObj.get("provider")) + "&");
		try {
			url.append("username=" + URLEncoder.encode(String.valueOf(rememberLoginObj.get("username")), "UTF-8") + "&");
			url.append("password=" + URLEncoder.encode(String.valueOf(rememberLoginObj.get("password")), "UTF-8"));
			if(String.valueOf(rememberLoginObj.get("provider")).equalsIgnoreCase("facebook")
					|| String.valueOf(rememberLoginObj.get("provider")).equalsIgnoreCase("google")) {
				url.append("&identifier=" + URLEncoder.encode(String.valueOf(rememberLoginObj.get("identifier")), "UTF-8"));
			}
		} catch (Exception e) {}
		
		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL(url.toString(), "getUserInfo");
		connection.send(true);
		onSetPRogressVisibility(true);
		// Menu items stay disabled until a 200 "getUserInfo" reply enables them again.
		if(menu != null) {
			menu.findItem(R.id.userprofile_menu_btn_about).setEnabled(false);
			menu.findItem(R.id.userprofile_menu_btn_edit).setEnabled(false);
		}
	}

	/**
	 * reGenerateAccessToken
	 */
	private void reGenerateAccesstoken() {
		StringBuffer url = new StringBuffer();
		url.append("https://api.example/api/user/retoken");
		url.append("?");
		url.append("accesstoken=YOUR_ACCESS_TOKEN&");
		url.append("secret=YOUR_API_SECRET&");
		url.append("username=" + String.valueOf(rememberLoginObj.get("username")) + "&");
		url.append("user_token=" + String.valueOf(rememberLoginObj.get("user_token")));

		connection.setMethod(UtilHttpConnection.METHOD_GET);
		connection.setURL(url.toString(), "reGenerateAccessToken");
		connection.send(true);
		onSetPRogressVisibility(true);
	}
	
	
	
	/**
	 * connection termianate push notify
	 */
	private void connectionTerminate() {
		String mail = Global.getEmail(this);
		String app_id = getString(R.string.gcm_appid);
		try {
			connectionTerminate = new UtilHttpConnection(this);
			connectionTerminate.setOnHttpListener(this);
			if (cache != null) {
				connectionTerminate.setCache(cache, getString(R.string.cache_name), cache_timeout);
			}
			connectionTerminate.setMethod(UtilHttpConnection.METHOD_POST);
			connectionTerminate.setURL("http://api.example/api/imobile/noti/terminate", KEY_POST_TERMINATE);
			connectionTerminate.addField("appid", app_id);
			connectionTerminate.addField("type", "android");
			connectionTerminate.addField("email", mail);
			connectionTerminate.send(true);
			Global.onSetProgressDialog(activity, mProgressDialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * setting logout
	 */
	private void showLogoutDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_common_type_2, null);

		IMobileTextView dialog_title = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_title);
		dialog_title.setText(getString(R.string.userinfo_text_01));

		IMobileTextView dialog_type_2_text_msg = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_text_msg);
		IMobileTextView dialog_type_2_btn_01_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		IMobileTextView dialog_type_2_btn_02_text = (IMobileTextView) v
				.findViewById(R.id.dialog_common_type_2_btn_cancel_text);

		dialog_type_2_btn_01_text.setText(R.string.btn_logout);
		dialog_type_2_btn_02_text.setText(R.string.btn_cancel);
		dialog_type_2_text_msg.setText(R.string.userinfo_text_11);

		RelativeLayout btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.getInstance(UserProfileActivity.this).deleteRememberLogin();
				if(HomeActivity.activity != null) {
					HomeActivity.activity.refresh = true;
				}
				
				if (dialog != null) {
					dialog.dismiss();
				}
				Global.openLoginActivity(UserProfileActivity.this);
				finish();
			}
		});
		RelativeLayout btn_cancal = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_cancel);
		btn_cancal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Refresh User Profile Information
	 */
	private void RefreshUserProfileInfo() {
		if (refresh) {
			Global.printLog("dataObj", String.valueOf(dataObj), false);
			// A present "iclub" map also stores cust_id and card_type and switches to the
			// membership section; without it only the image and name are stored.
			if (!String.valueOf(dataObj.get("iclub")).equalsIgnoreCase("null")) {
				HashMap<String, Object> iclubObj = (HashMap<String, Object>) dataObj.get("iclub");
				LoginHelper.getInstance(this).setCustomerID(String.valueOf(iclubObj.get("cust_id")));
				LoginHelper.getInstance(this).setCustomerType(
						String.valueOf(iclubObj.get("card_type")));
				LoginHelper.getInstance(this).setProfileImage(String.valueOf(dataObj.get("profile_image")));
				LoginHelper.getInstance(this).setName(String.valueOf(dataObj.get("first_name")), String.valueOf(dataObj.get("last_name")));
				// Re-read so createViewIClubBody shows the cust_id just written.
				rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
				userinfo_iclub_body_frame.setVisibility(View.VISIBLE);
				userinfo_iclub_registration_frame.setVisibility(View.GONE);
				userinfo_txt_name.setVisibility(View.VISIBLE);
				createViewIClubBody();
			} else {
				LoginHelper.getInstance(this).setProfileImage(String.valueOf(dataObj.get("profile_image")));
				LoginHelper.getInstance(this).setName(String.valueOf(dataObj.get("first_name")), String.valueOf(dataObj.get("last_name")));
				rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
			}
			
			String firstname = "";
			String lastname = "";
			if(!String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("") 
					&& !String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("null")) {
				firstname = String.valueOf(dataObj.get("first_name"));
			}
			
			if(!String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("") 
					&& !String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("null")) {
				lastname = String.valueOf(dataObj.get("last_name"));
			}
			
			userinfo_txt_name.setText(firstname + " " + lastname);
			// Shows the default avatar first so the old picture isn't left visible while the new
			// one loads.
			userinfo_img_profile.setImageResource(R.drawable.ic_user_big);
			userinfo_img_profile.setTag(String.valueOf(dataObj.get("profile_image")));
			imgLoader.DisplayImage(String.valueOf(dataObj.get("profile_image")), this,
					userinfo_img_profile, width_template, height_template,
					R.drawable.ic_user_big);
			// Reset so the refresh happens once per time the flag is set.
			refresh = false;
		}
	}
	
	/**
	 * show dialog iclub info
	 */
	public void OpenDialogOfIclubInfo() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_type_1, null);
		IMobileTextView dialog_title = (IMobileTextView) v.findViewById(R.id.dialog_type_1_title);
		dialog_title.setText(R.string.userinfo_text_01);
		IMobileTextView dialog_type_1_text = (IMobileTextView) v.findViewById(R.id.dialog_type_1_text);
		IMobileTextView dialog_type_1_btn_text_ok = (IMobileTextView) v.findViewById(R.id.dialog_type_1_btn_text_ok);
		dialog_type_1_text.setText(R.string.error_msg_20);
		dialog_type_1_btn_text_ok.setText(R.string.btn_ok);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(v);
		final AlertDialog dialog = builder.create();
		RelativeLayout btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_type_1_btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				createViewIClubBody();
			}
		});
		
		if (dialog != null) {
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}
}
