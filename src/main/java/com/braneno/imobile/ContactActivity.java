/*
 * Runs a contact backup and restore screen. Tapping backup opens a confirmation dialog whose OK
 * button starts ExportFileVCFAsynctask with the shared progress dialog. getFileVCF takes an
 * exported file path and contact count, checks that the file exists, and calls
 * callAPIBackupContact, which posts a multipart request through the one UtilHttpConnection built
 * in onCreate. Replies arrive through onHttpSuccess or onHttpError, which move to the main thread,
 * hide the progress dialog and show a result or error dialog. Restore opens ContactRestoreActivity
 * instead. onCreate must set rememberLoginObj and the connection before init reads the login map
 * and builds mProgressDialog.
 */
package com.braneno.imobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.adapter.ExportFileVCFAsynctask;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;
import com.braneno.imobile.util.TelephonyInfo;
import com.braneno.imobile.widget.IMobileTextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

@SuppressLint("DefaultLocale")
public class ContactActivity extends Activity implements View.OnClickListener, UtilHttpConnection.OnHttpListener {
	
	/**
	 * The two image buttons that start backup and restore; init registers this activity as their
	 * click listener.
	 */
	ImageView userinfo_btn_backup_contact, userinfo_btn_restore_contact;
	/**
	 * Dialog ids handled by onCreateDialog; only this id builds a dialog, while
	 * DIALOG_UPDATE_PROGRESS falls through to the default and yields null.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_UPDATE_PROGRESS = 1;
	/**
	 * Remembered login values from LoginHelper; this class reads the "provider", "username" and
	 * "uid" keys.
	 */
	private HashMap<String, String> rememberLoginObj;
	/**
	 * One progress dialog shared by the export task, the upload call and both HTTP callbacks;
	 * onCreateDialog can replace it with a new instance.
	 */
	public ProgressDialog mProgressDialog;
	/**
	 * Sent as the "user_id" form field of every backup request.
	 */
	private String user_id = "";
	private final boolean LOGGER = true;
	

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted from
	 * onHttpError run on the UI thread.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, but returning false reports the key as unhandled for every
		// key code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onStart() {
	    super.onStart();
    	// Starts an analytics session that onStop ends, so each visible period of the screen
    	// counts as one session.
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	private JSONParser json;
	private CacheObj cache;
	private int cache_timeout; 
	/**
	 * Holds the last parsed response map; onHttpSuccess overwrites it on each reply.
	 */
	private HashMap<String, Object> result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		rememberLoginObj = LoginHelper.getInstance(this).getRememberLogin();
		HashMap<String, String> logFlurry = new HashMap<String, String>();
		logFlurry.put("provider", String.valueOf(rememberLoginObj.get("provider")));
		logFlurry.put("user name", String.valueOf(rememberLoginObj.get("username")));
		FlurryAgent.logEvent("Contact Main", logFlurry);
		
		// The cache is built before the connection so that setCache can attach it with the same
		// cache name.
		cache = new CacheObj(this, getString(R.string.cache_name));
		cache_timeout = 1; 
		// One connection is created here and reused for every backup, with this activity as its
		// listener for success and error callbacks.
		connection_backupContact = new UtilHttpConnection(this);
		connection_backupContact.setOnHttpListener(this);
		if(cache != null){
			connection_backupContact.setCache(cache, getString(R.string.cache_name), cache_timeout);
		}
		// init must run after rememberLoginObj is assigned, since it reads "uid" from that map.
		init();
	}

	private void init() {

		// Looks up the platform's own action bar title view so its font and colour can be styled.
		// Where the device has no view with that internal id, the styling is skipped.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(actionBarTitleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17f);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		
		// Assumes the activity theme provides an action bar; getActionBar would otherwise return
		// null.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.userinfo_text_12));
		getActionBar().setIcon(R.drawable.btn_home);
		
		userinfo_btn_backup_contact = (ImageView) findViewById(R.id.userinfo_btn_backup_contact);
		userinfo_btn_restore_contact = (ImageView) findViewById(R.id.userinfo_btn_restore_contact);
		
		userinfo_btn_backup_contact.setOnClickListener(this);
		userinfo_btn_restore_contact.setOnClickListener(this);

		try{
			// A missing "uid" key leaves user_id null rather than empty, because HashMap.get
			// returns null instead of throwing.
			user_id = rememberLoginObj.get("uid");
		}catch(Exception e){
			user_id = "";
		}
		mProgressDialog = new ProgressDialog(this);
		// Indeterminate and non-cancelable, so the user cannot dismiss it while an upload runs;
		// Global.onSetProgressDialog shows and hides it.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.iclub_msg_waiting));
		mProgressDialog.setCancelable(false);
	}

	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			// Replaces the shared dialog with a horizontal-style one, so getProgressDialog and
			// later callbacks act on this new instance.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Processing...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_UPDATE_PROGRESS:
		default:
			return null;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id; any view other than the two buttons is ignored.
		switch(v.getId()){
			case R.id.userinfo_btn_backup_contact:
				showConfirmBackupDialog();
				break;
			case R.id.userinfo_btn_restore_contact:
				// Restore is handled by a separate screen, which receives its title through the
				// "title" extra.
				Intent gotoRestore = new Intent();
				gotoRestore.setClass(this,ContactRestoreActivity.class);
				gotoRestore.putExtra("title", getString(R.string.userinfo_text_14));
				startActivity(gotoRestore);
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// The action bar home icon works as up by closing this screen.
	    	case android.R.id.home:
	            this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Uploads an exported vCard file: the device name is trimmed and lower-cased, the IMEI is
	 * read, and a missing file shows an error dialog instead of sending.
	 */
	public void getFileVCF(String storage_path, int count_contact){
		String pathFileVCF = storage_path;
		File file = new File(pathFileVCF);
		String strMyDevice = Global.getDeviceName().trim().toLowerCase();
		String strImei = TelephonyInfo.getImei(this);
		int countContact = count_contact;
		
		if(file.exists()){
			callAPIBackupContact(file, strMyDevice, strImei, countContact);
		}else{
			Global.openDialogCommonType_1(this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_25), getString(R.string.btn_ok));
		}
	}
	
	private UtilHttpConnection connection_backupContact;
	/**
	 * Builds a multipart POST with user id, device name, IMEI, the vcf file and the contact count.
	 * The "backup_contact" key passed with the URL comes back as connection_key in onHttpSuccess.
	 */
	private void callAPIBackupContact(File file, String strMyDevice, String strImei, int countContact){
		try {
			connection_backupContact.setMethod(UtilHttpConnection.METHOD_POST);
			connection_backupContact.setURL("https://backup-service.example/api/contact/backup", "backup_contact");
			connection_backupContact.addField("user_id", user_id);
			connection_backupContact.addField("device_name", strMyDevice);
			connection_backupContact.addField("imei", strImei);
			connection_backupContact.addFile("vcard_file", file, "vcf");
			connection_backupContact.addField("contact_amount", String.valueOf(countContact));
			Log.d("backupContact", "user_id:"+ user_id +" ||strMyDevice:"+strMyDevice+" ||strImei:"+strImei+" ||countContact:"+countContact+" ||file"+file);
			connection_backupContact.send(true);
			// The progress dialog is shown only after send returns; an
			// UnsupportedEncodingException skips both send and the dialog and is only printed.
			Global.onSetProgressDialog(this, mProgressDialog, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onHttpError(final String msg) {
		// The callback may arrive off the main thread, so all dialog work is posted to the
		// handler.
		handler.post(new Runnable() {
			public void run() {
				Global.onSetProgressDialog(ContactActivity.this, mProgressDialog, false);
				// String.valueOf turns a null msg into "null", so the checks never throw; only the
				// no-internet text gets error_msg_01, and every other message shows error_msg_02.
				if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")){
					Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_01), 
							getString(R.string.btn_ok));
				}else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")){
					Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_02), 
							getString(R.string.btn_ok));
				}else{
					Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_02), 
							getString(R.string.btn_ok));
				}
			}
		});
	}

	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
		// Parsing and dialogs run on the UI thread, since this callback may come from the
		// connection's worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Global.printLog(connection_key + ":Data", String.valueOf(data), true);
					json = new JSONParser(ContactActivity.this, data);
					result = json.convertJson2HashMap();
					Log.e("result", " " + String.valueOf(result));
					// Two levels are checked: "res-code" for the envelope, then "code" inside it.
					// For example, res-code "200", code "500" and no "message" key show
					// error_msg_20, because a missing value becomes the string "null".
					if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")){
						// A reply with any other connection key shows no dialog; only the progress
						// dialog is hidden below.
						if(connection_key.equalsIgnoreCase("backup_contact")){
							if(String.valueOf(result.get("code")).equalsIgnoreCase("200")){
								render(result);
							}else{
								Global.printLog("ContactActivity:backup_contact", String.valueOf(result.get("message")), true);
								if(String.valueOf(result.get("message")).equalsIgnoreCase("null")){
									Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), 
											getString(R.string.btn_ok));
								}else{
									Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), String.valueOf(result.get("message")), 
											getString(R.string.btn_ok));
								}
							}
						}
					}else{
						Global.printLog("ContactActivity:Res-Description", String.valueOf(result.get("res-description")), true);
						if(String.valueOf(result.get("res-description")).equalsIgnoreCase("null")){
							Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), 
									getString(R.string.btn_ok));
						}else{
							Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), String.valueOf(result.get("res-description")), 
									getString(R.string.btn_ok));
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure shows a generic error under a different title and hides the
					// progress dialog.
					Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_005), getString(R.string.error_msg_15), getString(R.string.btn_ok));
					Global.onSetProgressDialog(ContactActivity.this, mProgressDialog, false);
				} catch (Exception e) {
					e.printStackTrace();
					Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_005), getString(R.string.error_msg_15), getString(R.string.btn_ok));
					Global.onSetProgressDialog(ContactActivity.this, mProgressDialog, false);
				}
				// Runs on every path, so the progress dialog is hidden even after a success or a
				// handled error.
				Global.onSetProgressDialog(ContactActivity.this, mProgressDialog, false);
			}
		});
	}

	/**
	 * Shows the server's success message, falling back to error_msg_20 when "message" is absent or
	 * literally "null".
	 */
	private void render(HashMap<String, Object> result) {
		if(String.valueOf(result.get("message")).equalsIgnoreCase("null")){
			Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), getString(R.string.error_msg_20), 
					getString(R.string.btn_ok));
		}else{
			Global.openDialogCommonType_1(ContactActivity.this, getString(R.string.main_menu_title_003), String.valueOf(result.get("message")), 
					getString(R.string.btn_ok));
		}
	}

	/**
	 * Builds a custom two-button dialog from the common layout rather than using the builder's own
	 * buttons; it always returns true.
	 */
	public boolean showConfirmBackupDialog(){
		boolean returnOpenSetting = true;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_common_type_2, null);
		final IMobileTextView dialog_common_type_2_title = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_title);
		dialog_common_type_2_title.setText(getString(R.string.app_name));
		final IMobileTextView dialog_common_type_2_text_msg = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_text_msg);
		dialog_common_type_2_text_msg.setText(R.string.dialog_show_confirm_backupcontact);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		final AlertDialog dialog = builder.create();

		final IMobileTextView dialog_common_type_2_btn_ok_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_ok_text);
		dialog_common_type_2_btn_ok_text.setText(getString(R.string.btn_ok));
		final RelativeLayout dialog_common_type_2_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_ok);
		dialog_common_type_2_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dialog!=null){
					// The confirmation is dismissed before the export starts, so the progress
					// dialog handed to the task is not stacked over it.
					dialog.dismiss();
				}
				//export file vcf
				new ExportFileVCFAsynctask(ContactActivity.this, mProgressDialog).execute("");
			}
		});
		final IMobileTextView dialog_common_type_2_btn_cancel_text = (IMobileTextView) v.findViewById(R.id.dialog_common_type_2_btn_cancel_text);
		dialog_common_type_2_btn_cancel_text.setText(getString(R.string.btn_cancel));
		final RelativeLayout dialog_common_type_2_btn_cancel = (RelativeLayout) v.findViewById(R.id.dialog_common_type_2_btn_cancel);
		dialog_common_type_2_btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});

		try {
			if(dialog!=null){
				// Any exception from show is swallowed, so a failure leaves no dialog and reports
				// no error.
				dialog.show();
			}
		}catch (Exception e){
		}

		return returnOpenSetting;
	}
}
