/*
 * Registers the device for Google Cloud Messaging push and reports the registration to the app's
 * backend, reusing one shared instance. A caller first calls init or initUserProfile to supply an
 * Activity context and progress dialog, then calls active. That call checks Play Services and
 * starts an AsyncTask, which gets a registration id and posts it with device details through
 * UtilHttpConnection. The HTTP callbacks parse the reply on the UI thread, save the id and version
 * data, and update the notify checkbox. The regid, context, dialog and checkbox fields carry state
 * from one step to the next.
 */
package com.braneno.imobile.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.CheckBox;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmerix.core.http.UtilHttpConnection;
import com.braneno.imobile.R;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class GCMRegister implements UtilHttpConnection.OnHttpListener {

	static final String TAG_GCM = "GCMDemo";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Passed to every Global.printLog call here; it is always true, so each of those log lines is
	 * requested.
	 */
	private final boolean LOGGER = true;
	/**
	 * Lazily created shared instance, so the fields below carry over between screens until one of
	 * the init methods overwrites them.
	 */
	public static GCMRegister instance;
	GoogleCloudMessaging gcm;
	public Context context;
	/**
	 * Written by doInBackground and read later by storeParamUpdate when the HTTP success callback
	 * runs, so it must hold the id that was just sent.
	 */
	String regid;
	/**
	 * These connection keys travel with the request and come back in onHttpSuccess, which uses
	 * them to tell a register reply from an update reply.
	 */
	String KEY_POST_REGISTER = "KEY_POST_REGISTER";
	String KEY_POST_UPDATE = "KEY_POST_UPDATE";
	private UtilHttpConnection connection_register;
	ProgressDialog mProgressDialog;
	private JSONParser json;
	private HashMap<String, Object> result;
	/**
	 * Bound to the looper of the thread that first builds the instance; onHttpError posts through
	 * it, while onHttpSuccess uses runOnUiThread instead.
	 */
	Handler handler = new Handler();
    /**
     * When true, both HTTP callbacks finish the Activity after showing their result.
     */
    public boolean close ;
    public CheckBox chkbx_notify;
	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static GCMRegister getInStance() {
		if (instance == null)
			instance = new GCMRegister();
		return instance;
	}

	/**
	 * Sets the context, close flag and dialog. It leaves chkbx_notify as it was, so a checkbox
	 * from an earlier initUserProfile call still gets updated.
	 */
	public void init(Context context,boolean close,ProgressDialog mProgressDialog) {
		this.context = context;
        this.close = close;
        this.mProgressDialog = mProgressDialog;
	}
	/**
	 * Sets the checkbox that setWidget updates. The close flag keeps its last value.
	 */
	public void initUserProfile(Context context,ProgressDialog mProgressDialog,CheckBox chkbx_notify) {
		this.context = context;
        this.chkbx_notify = chkbx_notify;
        this.mProgressDialog = mProgressDialog;
	}
	@SuppressLint("NewApi")
	public void active(boolean register){
		// The context is cast to Activity here and in every callback, so init or initUserProfile
		// must have been given an Activity before this call.
		boolean havePlayServices = Global.checkPlayServices(((Activity)context), PLAY_SERVICES_RESOLUTION_REQUEST);
		if(havePlayServices){
			// Only a fresh registration builds the GoogleCloudMessaging instance here;
			// doInBackground builds it lazily in either case if it is still null.
			if(register){
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			registerInBackground(register);
		}else{
	        Log.i(TAG_GCM, "No valid Google Play Services APK found.");
			Global.openDialogCommonType_1_and_ForceClose(context, context.getString(R.string.main_menu_title_003), context.getString(R.string.error_msg_26), context.getString(R.string.btn_ok));
		}
	}
	
	 /**
	  * Runs the blocking GCM registration off the UI thread. The progress dialog is shown first in
	  * onPreExecute, and any exception hides it again.
	  */
	 private void registerInBackground(final boolean register) {
		   new AsyncTask<Void, Void, String>() {
			   @Override
                protected void onPreExecute() {
				   Global.onSetProgressDialog(((Activity)context), mProgressDialog, true);
				}
		@Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                    	// With register true, a new id is always requested from GCM; otherwise the
                    	// id saved under registration_id is reused.
                    	if(register){
	                        if (gcm == null) {
	                            gcm = GoogleCloudMessaging.getInstance(context);
	                        }
	                        String sender_id = context.getString(R.string.gcm_senderid);
	                        Log.d(TAG_GCM, "sender_id : " +sender_id);
	                        regid = gcm.register(sender_id);
	                        msg = "Device registered, registration ID=" + regid;
                    	}else{
		                     // Update path: GCM is asked again only when nothing was saved yet,
		                     // for example on a first run where storeParamUpdate has never
		                     // succeeded.
		                     regid = Global.getData(context, "registration_id", "");
 	                    	if(regid.isEmpty()){
 		                        if (gcm == null) {
		                            gcm = GoogleCloudMessaging.getInstance(context);
		                        }
 		                       String sender_id = context.getString(R.string.gcm_senderid);
		                        regid = gcm.register(sender_id);
		                        msg = "Device registered, registration ID=" + regid;
 	                    	}
                    	}
                        // Send the registration ID to the server over HTTP.
                        sendRegistrationIdToBackend(regid,register);
                    } catch (IOException ex) {
                        // Either failure returns an error text that onPostExecute only logs, and
                        // no request reaches the backend.
                        msg = "Error :" + ex.getMessage();
                    	 Log.d(TAG_GCM, "msg:"+msg+" :Error:"+"registerInBackground");
                         Global.onSetProgressDialog(((Activity)context), mProgressDialog, false);
                    }catch (Exception ex) {
                        msg = "Error :" + ex.getMessage();
                    	Log.d(TAG_GCM, "msg:"+msg+" :Error:"+"Exception");
                         Global.onSetProgressDialog(((Activity)context), mProgressDialog, false);
                    }
                    return msg;
                }

				@Override
                protected void onPostExecute(String msg) {
                    Log.d(TAG_GCM,"Registered with GCM Server."+msg);
                    
                }
            }.execute(null, null, null);
    }
	
	/**
	 * Sends the registration ID and device details to the server over HTTP.
	 */
	private void sendRegistrationIdToBackend(String regid,boolean register) {
		// The Settings.Secure.ANDROID_ID value is what gets posted as unique_udid; the GCM regid
		// goes as udid.
		String imsi = Settings.Secure.getString(
	                context.getContentResolver(),
	                Settings.Secure.ANDROID_ID);
	       String mail = Global.getEmail(context);
	       String model = Global.getDeviceName();
	       String app_id = context.getString(R.string.gcm_appid);
	       String app_name = context.getString(R.string.app_name); 
           String app_versionname = Global.getVersionName(context); 
           String app_versioncode = String.valueOf(Global.getVersionCode(context)); 
	       String os_versionname = Global.getAndroidversionName(); 
       	   String os_versioncode = Global.getAndroidversionCode();
	       // Used only for the log line below. It leaves out model and os_versioncode, which are
	       // still posted.
	       String param = "parameter : imsi:" + imsi
							+ " |regid:" + regid + " |register::" + register
							+ "\t|email:" + mail
							+ " |app_id=" + app_id + " |app_name="+ app_name
							+ " |app_versionname="+ app_versionname
							+ " |app_versioncode="+ app_versioncode
							+ " |os_versionname="+ os_versionname;
		Global.printLog(TAG_GCM, param, LOGGER);
        try{
        	// A new connection is built on each call with this object as listener, so replies
        	// arrive in onHttpSuccess or onHttpError.
        	connection_register = new UtilHttpConnection(context);
    		connection_register.setOnHttpListener(this);
    	    connection_register.setMethod(UtilHttpConnection.METHOD_POST);
        // Both branches post to the same address; only the connection key differs, and
        // onHttpSuccess branches on it.
        if(register){
        	connection_register.setURL("https://push.example/api/imobile/noti/register", KEY_POST_REGISTER);
        } else {
        	connection_register.setURL("https://push.example/api/imobile/noti/register", KEY_POST_UPDATE);
        }
    		 // The same Global.getEmail value is sent as both username and email.
    		 connection_register.addField("unique_udid", imsi);
    		 connection_register.addField("udid", regid);
    		 connection_register.addField("appid", app_id);
    		 connection_register.addField("appname", app_name); 
    		 connection_register.addField("type", "android");
    		 connection_register.addField("username", mail); 
    		 connection_register.addField("email", mail);
    		 connection_register.addField("model_name", model);
    		 connection_register.addField("appversionname", app_versionname);
    		 connection_register.addField("appversioncode", app_versioncode);
    		 connection_register.addField("osversionname", os_versionname);
        	 connection_register.addField("osversioncode", os_versioncode);
    		 connection_register.send(true);
    		 // Shows the progress dialog again, after it was already shown in onPreExecute; the
    		 // callbacks hide it.
    		 Global.onSetProgressDialog(((Activity)context), mProgressDialog, true);
    		 
        }catch(Exception e){
              e.printStackTrace();
        }
	}
	
	/**
	 * Called only after a backend reply with code 200. It saves the id that was sent, which the
	 * update path later reads as registration_id, plus the current app and OS versions.
	 */
	private void storeParamUpdate(){
		 String app_versionname = Global.getVersionName(context); 
         String app_versioncode = String.valueOf(Global.getVersionCode(context)); 
       	 String os_versionname = Global.getAndroidversionName(); 
         String os_versioncode = Global.getAndroidversionCode();
    	 String param = "parameter : app_versionname=" + app_versionname
				 			+ " |app_versioncode=" + app_versioncode
				 			+ " |os_versionname=" + os_versionname;
         Global.printLog(TAG_GCM, param, LOGGER);
         // store new param
         Global.setStrData(context, "registration_id", regid);
         Global.setStrData(context, "appVersionName", app_versionname);
         Global.setStrData(context, "appVersionCode", app_versioncode);
         Global.setStrData(context, "osVersionName", os_versionname);
         Global.setStrData(context, "osVersionCode", os_versioncode);
         
	}
	/**
	 * Does nothing unless initUserProfile supplied a checkbox. It writes the shareprImobileNotify
	 * preference, which GcmIntentService reads before showing a push, and then ticks the box to
	 * match.
	 */
	private void setWidget(boolean value){
        if(chkbx_notify != null){
        	if(value){
        		Global.setBoolData(context, "shareprImobileNotify", true);
        	}else{
        		Global.setBoolData(context, "shareprImobileNotify", false);
        	}
        	chkbx_notify.setChecked(value);
        }
	}
	/**
	 * HTTP CALL BACK ---------------------------------------------------------
	 */
	@Override
	public void onHttpError(final String msg) {
		// Posts to the handler so the dialog work runs on that handler's thread, not on the thread
		// that delivered the error.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Global.onSetProgressDialog(((Activity) context),
						mProgressDialog, false);
				// The message text picks the dialog; any text other than the two shown falls
				// through to the same error_msg_02 dialog as the not-responding case.
				if (String.valueOf(msg).equalsIgnoreCase(
						"Please, Connect the internet!")) {
					Global.openDialogCommonType_1_and_ForceClose(context,
							context.getString(R.string.main_menu_title_003),
							context.getString(R.string.error_msg_01),
							context.getString(R.string.btn_close));
				} else if (String.valueOf(msg).equalsIgnoreCase(
						"Server is not responding.")) {
					Global.openDialogCommonType_1_and_ForceClose(context,
							context.getString(R.string.main_menu_title_003),
							context.getString(R.string.error_msg_02),
							context.getString(R.string.btn_close));
				} else {
					Global.openDialogCommonType_1_and_ForceClose(context,
							context.getString(R.string.main_menu_title_003),
							context.getString(R.string.error_msg_02),
							context.getString(R.string.btn_close));
				}
                // The Activity is finished after the dialog is opened, even when it was opened
                // with a force-close helper.
                if(close){
                	((Activity) context).finish();
                }
			}
		});
	}
	@Override
	public void onHttpSuccess(final String data, final String connection_key) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The JSON reply is turned into a map. A parse failure goes to the
						// JSONException handler, which shows the error_msg_02 dialog.
						json = new JSONParser(context, data);
						result = json.convertJson2HashMap();
						Global.printLog(TAG_GCM + ":success", "result:"+ String.valueOf(result), LOGGER);
						// Two levels of status: res-code is checked first, then code inside the
						// matching key branch. String.valueOf on a missing key gives the text
						// "null", which never equals 200.
						if (String.valueOf(result.get("res-code"))
								.equalsIgnoreCase("200")) {
							Global.printLog("GCMDemo", "connection key:"+ connection_key, LOGGER);
							// A key matching neither constant gets no dialog; it only hides the
							// progress dialog below.
							if (connection_key.equalsIgnoreCase(KEY_POST_REGISTER)) {
								if (String.valueOf(result.get("code"))
										.equalsIgnoreCase("200")) {
									  Global.printLog("GCMDemo", "KEY_POST_REGISTER", LOGGER);
									  String status;
									  String subscribe_id;
									  String message;
									  try{
										  status = String.valueOf(result.get("status"));
									  }catch(Exception e){
										  status = "error";
									  }
									  try{
										  subscribe_id = String.valueOf(result.get("subscribe_id"));
									  }catch(Exception e){
										  subscribe_id = "0";
									  }
									  try{
										  message = String.valueOf(result.get("message"));
									  }catch(Exception e){
										  message = "";
									  }
									  String msg = "status:"+status+" \n message:"+message+" \n subscribe_id:"+subscribe_id;
									  Global.printLog("GCMDemo",msg, LOGGER);
									  // The id and versions are saved before the checkbox and
									  // preference are switched on.
									  storeParamUpdate();
									  setWidget(true);
									} else {
									Global.printLog("SaleTrackerActivity",String.valueOf(result.get("message")), LOGGER);
									// A missing message key becomes the text "null" through
									// String.valueOf, so the generic error_msg_02 text is shown
									// instead of the word null.
									if (String.valueOf(result.get("message")).equalsIgnoreCase("null")) {
										Global.openDialogCommonType_1_and_ForceClose(context,
												context.getString(R.string.main_menu_title_003),
												context.getString(R.string.error_msg_02),
												context.getString(R.string.btn_ok));
									} else {
										Global.openDialogCommonType_1_and_ForceClose(context,
												context.getString(R.string.main_menu_title_003),
												String.valueOf(result.get("message")),
												context.getString(R.string.btn_ok));
									}
								}
						} else if(connection_key.equalsIgnoreCase(KEY_POST_UPDATE)) {
							// The update reply is handled the same way as the register reply; only
							// the log tag differs.
							if (String.valueOf(result.get("code")).equalsIgnoreCase("200")) {
								Global.printLog("GCMDemo", "KEY_POST_UPDATE", LOGGER);
								String status;
								String subscribe_id;
								String message;
								try{
									status = String.valueOf(result.get("status"));
								}catch(Exception e){
									status = "error";
								}
								try{
									subscribe_id = String.valueOf(result.get("subscribe_id"));
								}catch(Exception e){
									subscribe_id = "0";
								}
								try{
									message = String.valueOf(result.get("message"));
								}catch(Exception e){
									message = "";
								}
								String msg = "status:"+status+" \n message:"+message+" \n subscribe_id:"+subscribe_id;
								Global.printLog("GCMDemo",msg, LOGGER);

									 storeParamUpdate();
									 setWidget(true);
								} else {
								 Global.printLog("SaleTrackerActivity", String.valueOf(result.get("message")), LOGGER);
								 if (String.valueOf(result.get("message")).equalsIgnoreCase("null")) {
								 Global.openDialogCommonType_1_and_ForceClose(context,
											 context.getString(R.string.main_menu_title_003),
											 context.getString(R.string.error_msg_02),
											 context.getString(R.string.btn_ok));
								 } else {
									Global.openDialogCommonType_1_and_ForceClose(context,
											 context.getString(R.string.main_menu_title_003),
											 String.valueOf(result.get("message")),
											 context.getString(R.string.btn_ok));
								 }
						      }
							}
						} else {
						// A non-200 res-code shows res-description, or error_msg_01 when that key
						// is missing, under the app name as title.
						if (String.valueOf(result.get("res-description")) .equalsIgnoreCase("null")) {
							Global.openDialogCommonType_1_and_ForceClose(context,
									context.getString(R.string.app_name),
									context.getString(R.string.error_msg_01),
									context.getString(R.string.btn_ok));
						} else {
							Global.openDialogCommonType_1_and_ForceClose(context,
									context.getString(R.string.app_name),
									String.valueOf(result.get("res-description")),
									context.getString(R.string.btn_ok));
						}
					}
						// Runs after every branch that did not throw; the two catch blocks hide
						// the dialog themselves.
						Global.onSetProgressDialog(((Activity) context),mProgressDialog, false);
					} catch (JSONException e) {
						e.printStackTrace();
						Global.openDialogCommonType_1_and_ForceClose(context,
								context.getString(R.string.main_menu_title_005),
								context.getString(R.string.error_msg_02),
								context.getString(R.string.btn_ok));
						Global.onSetProgressDialog(((Activity) context),
								mProgressDialog, false);
					} catch (Exception e) {
						e.printStackTrace();
						Global.openDialogCommonType_1_and_ForceClose(context,
								context.getString(R.string.main_menu_title_005),
								context.getString(R.string.error_msg_02),
								context.getString(R.string.btn_ok));
						Global.onSetProgressDialog(((Activity) context),
								mProgressDialog, false);
					}
                    // Runs after the try block, so it applies on both success and parse failure.
                    if(close){
                    	((Activity) context).finish();
                    }
				}
			});
	}
	/**
	 * END HTTP CALL BACK -----------------------------------------------------
	 */
	
	
}
