/*
 * Shows the user's profile header and the list of privileges the user has redeemed, and lets them
 * view a tapped redemption again. onCreate deserializes a profile map from the intent's "data"
 * extra and sets up an image loader, and init fills the name, username and photo before starting
 * the list adapter. onFeedClick copies the tapped row and its type, code and detail into fields,
 * then opens a dialog: type 1 for "sms", "show card" and "show code", type 2 for "e-coupon", and
 * nothing for any other type. The dialog buttons read those same fields and one shared dialog
 * slot, so they always act on the latest tap. "show card" and "e-coupon" each open a second dialog
 * from their OK button.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.io.CacheObj;
import com.renmerix.core.io.SerializerObject;
import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.adapter.ListAdapterHistoryPrivilege;
import com.braneno.imobile.adapter.ListAdapterHistoryPrivilege.OnHistoryPrivilegeListener;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class UserInfoHistoryPrivilegeActivity extends Activity implements OnHistoryPrivilegeListener{
	
	private CacheObj cache;
	private HashMap<String, String> rememberLoginObj = null;
	
	private Bundle extras;
	/**
	 * Comes from the "data" extra; init reads keys from it without a null check, so this screen
	 * expects that extra to be present.
	 */
	public HashMap<String, Object> dataObj = null;
	
	/* User Privilege History */
	private ImageView userinfo_history_privilege_img_profile;
	private IMobileTextView userinfo_history_privilege_txt_name, userinfo_history_privilege_txt_username;
	private Imageloader imgLoader;
	/**
	 * Decoded from the ic_user_big placeholder; its width and height become the target size for
	 * the profile photo.
	 */
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	
	private ListView userinfo_history_privilege_listview;
	private ListAdapterHistoryPrivilege adapter;
	
	/* Error in list feed*/
	public LinearLayout user_privilrege_error_frame;
	public IMobileTextView user_privilrege_error_msg;
	
	/* Privilege Redeem */
	private String privilege_type = "";
	private String privilege_code = "";
	private String privilege_detail = "";
	/**
	 * One slot for every dialog: each show method overwrites it, and each close button dismisses
	 * whatever it holds at that moment, which after a chained dialog is the new one.
	 */
	private AlertDialog dialog = null;
	private Builder builder = null;
	/**
	 * The row tapped most recently; showECoupon reads the voucher code and coupon image URLs from
	 * it.
	 */
	private HashMap<String, Object> redeemObj;
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			
			finish();
		}
		
		return false;
	}
	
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
		// Must come before setContentView, as window features cannot be requested once content is
		// added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_userinfo_history_privilege);
		
		setProgressBarIndeterminateVisibility(false);
		FlurryAgent.logEvent("user view privilege history");
		
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(0xFFFFFFFF);
		
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
			
		/* Show home button */
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.userinfo_text_04));
		getActionBar().setIcon(R.drawable.btn_home);
			
		cache = new CacheObj(this, getString(R.string.cache_name));
		
		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		
		/* Set profile detail */
		thumb_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_big);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		imgLoader = new Imageloader(this, getString(R.string.cache_name));
		
		extras = getIntent().getExtras();
		if(extras != null) {
			
			if(extras.containsKey("data")){
				
				// The extra is a byte array, turned back into the map here with an unchecked cast.
				dataObj = (HashMap<String, Object>) SerializerObject.deserializeObject((byte[])extras.get("data"));
			}
		}
		
		Global.printLog("dataObj", String.valueOf(dataObj), false);
		
		init();
			
	}
	
	private void init(){
		
		userinfo_history_privilege_listview = (ListView) findViewById(R.id.userinfo_history_privilege_listview);
		userinfo_history_privilege_img_profile = (ImageView) findViewById(R.id.userinfo_history_privilege_img_profile);
		
		userinfo_history_privilege_txt_name = (IMobileTextView) findViewById(R.id.userinfo_history_privilege_txt_name);
		userinfo_history_privilege_txt_username = (IMobileTextView) findViewById(R.id.userinfo_history_privilege_txt_username);
		
		// The photo URL is set as the view's tag just before the loader is given the same URL and
		// view; the e-coupon images use the same pairing.
		userinfo_history_privilege_img_profile.setTag(String.valueOf(dataObj.get("profile_image")));
		imgLoader.DisplayImage(String.valueOf(dataObj.get("profile_image")), this, userinfo_history_privilege_img_profile, width_template, height_template, R.drawable.ic_user_big);
		
		/* Assign username */
		userinfo_history_privilege_txt_username.setText(String.valueOf(rememberLoginObj.get("username")));
		
		/* Assign first and last name */
		String firstname = "";
		String lastname = "";
		// String.valueOf turns a missing or null value into "null", so both the "" and "null"
		// checks are needed. For example, first_name "Ann" with no last_name gives "Ann " with a
		// trailing space.
		if(!String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("") && !String.valueOf(dataObj.get("first_name")).equalsIgnoreCase("null")){
			
			firstname = String.valueOf(dataObj.get("first_name"));
		}
		
		if(!String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("") && !String.valueOf(dataObj.get("last_name")).equalsIgnoreCase("null")){
			
			lastname = String.valueOf(dataObj.get("last_name"));
		}
		
		userinfo_history_privilege_txt_name.setText(firstname+" "+lastname);
		
		
		/* User Privilege Error Frame */
		user_privilrege_error_frame = (LinearLayout) findViewById(R.id.user_privilrege_error_frame);
		user_privilrege_error_frame.setVisibility(LinearLayout.GONE);
		user_privilrege_error_msg = (IMobileTextView) findViewById(R.id.user_privilrege_error_msg);
		
		// The same cache-timeout value of 1 as the app history screen, passed as a literal.
		adapter = new ListAdapterHistoryPrivilege(this, userinfo_history_privilege_listview, cache, 1 ,user_privilrege_error_frame, user_privilrege_error_msg);
		adapter.setListener(this);
		adapter.fetching(false);
		
		// Stays on until the adapter calls onCloseLoadingFrame.
		onSetPRogressVisibility(true);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		boolean returnValue = false;
		
		switch(item.getItemId()){
			case android.R.id.home:
				
				finish();
				
			returnValue = true;
			break;
			default:
				
				returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}

	@Override
	public void onCloseLoadingFrame() {
		
		onSetPRogressVisibility(false);
	}

	@Override
	public void onFeedClick(HashMap<String, Object> obj) {
		
		redeemObj = obj;
		
		FlurryAgent.logEvent("user click privilege history");

		// A missing key becomes the text "null", which would then appear inside the dialog
		// messages.
		privilege_type = String.valueOf(obj.get("privilege_type"));
		privilege_code = String.valueOf(obj.get("voucher_code"));
		privilege_detail = String.valueOf(obj.get("privilege_detail"));
		
		if(privilege_type.equalsIgnoreCase("sms")){
			
			showDialogType1(getString(R.string.main_menu_title_001));			
		
		}else if(privilege_type.equalsIgnoreCase("e-coupon")){
			
			showDialogType2(getString(R.string.main_menu_title_001));
		
		}else if(privilege_type.equalsIgnoreCase("show card")){
			
			showDialogType1(getString(R.string.main_menu_title_001));
		
		}else if(privilege_type.equalsIgnoreCase("show code")){
			
			showDialogType1(getString(R.string.main_menu_title_001));
		}
	}
	
	private void onSetPRogressVisibility(boolean enable){
		setProgressBarIndeterminateVisibility(enable);
	}
	
	private void showDialogType1(String title){
		
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_type_1, null);
		
		IMobileTextView dialog_title = (IMobileTextView) v.findViewById(R.id.dialog_type_1_title);
		dialog_title.setText(title);
		
		IMobileTextView dialog_type_1_text = (IMobileTextView) v.findViewById(R.id.dialog_type_1_text);
		IMobileTextView dialog_type_1_btn_text_ok = (IMobileTextView) v.findViewById(R.id.dialog_type_1_btn_text_ok);
		
		if(privilege_type.equalsIgnoreCase("sms")){
			
			dialog_type_1_text.setText(R.string.dialog_show_sms);
			dialog_type_1_btn_text_ok.setText(R.string.btn_ok);
			
		}else if(privilege_type.equalsIgnoreCase("show code")){
			
			// Builds two quoted lines, first the privilege detail and then the voucher code,
			// separated by "\n\r".
			dialog_type_1_text.setText(getString(R.string.dialog_show_code_1)+" \""+privilege_detail+"\"\n\r"+getString(R.string.dialog_show_code_2)+" \""+privilege_code+"\"");
			dialog_type_1_btn_text_ok.setText(R.string.btn_ok);
			
		}else{
			
			dialog_type_1_text.setText(R.string.dialog_show_card);
			dialog_type_1_btn_text_ok.setText(R.string.iclub_btn_showcard);
		}
		
		RelativeLayout btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_type_1_btn_ok);
		// OK always closes this dialog; only for "show card" does it then open the card dialog.
		btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dialog != null){
					
					dialog.dismiss();
				}
				
				if(privilege_type.equalsIgnoreCase("show card")){
					
					showCard();
				}
			}
		});
		
		// A new builder and dialog are made on every call, replacing the shared fields.
		builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
		
	}
	
	private void showDialogType2(String title){
		
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_type_2, null);
		
		IMobileTextView dialog_title = (IMobileTextView) v.findViewById(R.id.dialog_type_2_title);
		dialog_title.setText(title);
		
		IMobileTextView dialog_type_2_text_title = (IMobileTextView) v.findViewById(R.id.dialog_type_2_text_title);
		IMobileTextView dialog_type_2_text_desc = (IMobileTextView) v.findViewById(R.id.dialog_type_2_text_desc);
		
		dialog_type_2_text_title.setText(getString(R.string.dialog_show_coupon_1)+" \""+privilege_detail+"\"");
		dialog_type_2_text_desc.setText(R.string.dialog_show_coupon_2);
		
		RelativeLayout btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_type_2_btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dialog != null){
					
					dialog.dismiss();
				}
				
				// The dialog is dismissed first so the coupon dialog can take over the shared
				// dialog field.
				showECoupon();
			}
		});
		
		RelativeLayout btn_cancel = (RelativeLayout) v.findViewById(R.id.dialog_type_2_btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dialog != null){
					
					dialog.dismiss();
				}
				
			}
		});
		
		builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
		
	}
	
	private void showCard(){
		
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View v = li.inflate(R.layout.dialog_show_card, null);
		
		IMobileTextView dialog_show_card_member_no = (IMobileTextView) v.findViewById(R.id.dialog_show_card_member_no);
		ImageView dialog_show_card_thumbnail = (ImageView) v.findViewById(R.id.dialog_show_card_thumbnail);
		ImageView dialog_show_card_btn_close = (ImageView) v.findViewById(R.id.dialog_show_card_btn_close);
		
		builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
		
		dialog_show_card_member_no.setText(String.valueOf(rememberLoginObj.get("cust_id")));
		
		// Any card_type other than "premium", including a missing one read as "null", shows the
		// platinum image.
		if(String.valueOf(rememberLoginObj.get("card_type")).equalsIgnoreCase("premium")){
			
			dialog_show_card_thumbnail.setImageResource(R.drawable.popup_premium);
			
		}else{
			
			dialog_show_card_thumbnail.setImageResource(R.drawable.popup_platinum);
		}
		
		
		dialog_show_card_btn_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dialog != null){
					
					dialog.dismiss();
				}
				
			}
		});
	}
	
	private void showECoupon(){
		
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View v = li.inflate(R.layout.dialog_show_ecoupon, null);
		
		IMobileTextView privilge_ecoupon_code = (IMobileTextView) v.findViewById(R.id.privilge_ecoupon_code);
		ImageView privilge_ecoupon_top_url = (ImageView) v.findViewById(R.id.privilge_ecoupon_top_url);
		ImageView privilge_ecoupon_bottom_url = (ImageView) v.findViewById(R.id.privilge_ecoupon_bottom_url);
		
		privilge_ecoupon_code.setText(String.valueOf(redeemObj.get("voucher_code")));
		
		privilge_ecoupon_top_url.setImageResource(R.drawable.preload_cou_top);
		privilge_ecoupon_top_url.setTag(String.valueOf(redeemObj.get("privilege_coupon_top_url")));
		
		privilge_ecoupon_bottom_url.setImageResource(R.drawable.preload_cou_bot);
		privilge_ecoupon_bottom_url.setTag(String.valueOf(redeemObj.get("privilege_coupon_bottom_url")));
		
		// Each placeholder is decoded twice here, once to read its width and once to read its
		// height.
		imgLoader.DisplayImage(String.valueOf(redeemObj.get("privilege_coupon_top_url")), this, privilge_ecoupon_top_url, BitmapFactory.decodeResource(getResources(), R.drawable.preload_cou_top).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.preload_cou_top).getHeight(), R.drawable.preload_cou_top);
		imgLoader.DisplayImage(String.valueOf(redeemObj.get("privilege_coupon_bottom_url")), this, privilge_ecoupon_bottom_url, BitmapFactory.decodeResource(getResources(), R.drawable.preload_cou_bot).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.preload_cou_bot).getHeight(), R.drawable.preload_cou_bot);
		
		builder = new AlertDialog.Builder(this);
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
		
	}
	
}
