/*
 * Downloads a vCard file from a URL passed in the launching Intent, saves it under the app's
 * folder in external storage, and hands it to the bound VCardIO service for import into contacts.
 * onCreate reads the extras, starts and binds the service, then starts DownloadFileAsync; when the
 * download finishes it calls startImportContact. The service reports back through the
 * OnVcardListener methods, and updateProgress finishes the activity at 100 percent. A single
 * managed progress dialog is shared by the download and import stages.
 */
package com.braneno.imobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braneno.imobile.util.Global;
import com.braneno.imobile.vcard.io.VCardIO;
import com.braneno.imobile.widget.IMobileTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ContactImportActivity extends Activity implements VCardIO.OnVcardListener{
	
	/*** Java ***/
	public static String TAG = "import_contact";
	public static String TAG_DL = "download_file";
	
	/**
	 * Local path of the saved file; set in doInBackground and again in onPostExecute, and left
	 * empty when the download fails.
	 */
	String PATH_FILENAME	= "";
	String urlFile			= "";
	String vcard_name		= "";
	
	/*** Progress Download***/	
	ProgressDialog mProgressDialog;
	/**
	 * Identifier passed to showDialog and dismissDialog for the one managed progress dialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	
	/*** class ***/
	Intent serviceIntent;
	Bundle bundle;
	
	/*** integer ***/
	int contact_amount = 0;
	
	Handler mHandler = new Handler();
	/**
	 * Set in onResume and cleared in onPause; updateProgress only touches the UI while this is
	 * true.
	 */
	boolean isActive;
	/**
	 * Last progress received while paused, replayed by onResume so a 100 arriving in the
	 * background still finishes the activity.
	 */
	int mLastProgress;
	
	/** Binder For Import **/
	VCardIO mBoundService = null;
	/**
	 * Passed unchanged to doImport as its replace flag.
	 */
	boolean mReplaceOnImport = true;

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		updateProgress(mLastProgress);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);  
	    
	    requestWindowFeature(Window.FEATURE_PROGRESS);
	    // 10000 is the top of the window progress range, so the window bar starts at its finished
	    // value.
	    setProgress(10000);
	    		
	    setContentView(R.layout.activity_import_import);
	   
	    // init must run first because it reads the extras that startDownload sends to the task.
	    init();
	    setupImportVCF();

	    startDownload();
	}
	
	private void setupImportVCF(){
		serviceIntent = new Intent(this, VCardIO.class);	
    	// The service is started and bound, so it keeps running on its own. Binding connects
    	// asynchronously while the download is already underway.
    	startService(serviceIntent);
    	bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void init(){
		/*** ActionBar ***/
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionbar_title = (TextView)findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);		
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg) ));	
		getActionBar().setTitle(getString(R.string.userinfo_text_12));
		getActionBar().setIcon(R.drawable.btn_home);
	
		
		getExtra();
		
		/*** Dialog Progress ***/
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.iclub_msg_waiting));
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Any failure here, such as missing extras or a non-numeric contact_amount that makes parseInt
	 * throw, resets all three values to their defaults. This includes a urlFile that was already
	 * read.
	 */
	private void getExtra(){
		try {
			bundle 			= this.getIntent().getExtras();
			urlFile 		= bundle.getString("urlFile");	
			vcard_name 		= bundle.getString("vcard_name");
			contact_amount 	= Integer.parseInt(bundle.getString("contact_amount"));
			  
		} catch (Exception e) {
			e.printStackTrace();
			urlFile = "";
			vcard_name = "";
			contact_amount = 0;
		}
		Log.d(TAG, "urlFile : urlFile | vcard_name : "+vcard_name);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	       
	        setFinishActivity();
	    }
	    // Back ends the activity through setFinishActivity, and every key returns false without
	    // calling super.
	    return false;
	}
	
	/**
	 * showDialog calls this only the first time for an id and reuses the result afterwards. This
	 * replaces the indeterminate dialog built in init with a horizontal 0–100 bar.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Processing...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            dialog = mProgressDialog;
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
	
	private void startDownload(){		
       new DownloadFileAsync().execute(urlFile, vcard_name, String.valueOf(contact_amount));
    }
		
	/**
	 * Parameters are the URL, the file name and the contact count. The result is the saved path,
	 * or an empty string.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
    	
	    @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... param) {
        	try {
        		Log.d(TAG_DL, "url download... : "+param[0]);	
            	URL url = new URL(param[0]);
            	URLConnection conexion = url.openConnection();
            	conexion.connect();
            	// this will be useful so that you can show a tipical 0-100% progress bar
            	int lenghtOfFile = conexion.getContentLength();
            	Log.d(TAG_DL, "Lenght of file: " + lenghtOfFile);
            	
            	// Set Max to 100, as progress is published as a percentage
            	mProgressDialog.setMax(100);
           	 	
           	 	// Set PATH To Save
           	 	String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.cache_name)+"/contact";
           	 	PATH_FILENAME = PATH+"/"+param[1];
           	 	
           	 	File baseDir = new File(PATH);
           	 	File targetFile = new File(baseDir, param[1]);
           	 	// The canonical target must lie strictly inside the contact folder. A name like
           	 	// "../x" resolves outside it and is rejected, which ends in the empty-path result.
           	 	if (!targetFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
           	 		throw new IOException("Invalid file name: " + param[1]);
           	 	}
           	 	baseDir.mkdirs();
           	 	
           	 	Log.d(TAG_DL, "PATH_FILENAME:"+PATH_FILENAME);
           	 
           	 	// Set and Write File
            	InputStream input = new BufferedInputStream(url.openStream());
            	OutputStream output = new FileOutputStream(PATH_FILENAME);
            
            	byte data[] = new byte[1024];
            	long total = 0;
            	int count;
            	
            	while ((count = input.read(data)) != -1) {
            	    total += count;
            	    // publishing the progress....
            	    // After this onProgressUpdate will be called
            	    if (lenghtOfFile > 0) {
            	        // The percentage is the bytes read times 100 divided by the length. For
            	        // example, 512 of 2048 bytes publishes "25".
            	        publishProgress(""+(int)((total*100)/lenghtOfFile));
            	    }
            
            	    // writing data to file
            	    output.write(data, 0, count);
            	}
            	
            	// flushing output
            	output.flush();            
            	// closing streams
            	output.close();
            	input.close();
                   
           } catch (Exception e) {
              e.printStackTrace();
              // An empty path tells startImportContact that the download failed; every failure
              // here, including a bad name, ends the same way.
              PATH_FILENAME = "";
           }
        	return PATH_FILENAME;
        }
       
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
        	Log.d(TAG_DL, progress[0]);
       	 	// Runs on the UI thread with the percentage string built in doInBackground.
       	 	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
       }
        
       @Override
       protected void onPostExecute(String pathFileName) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);             
            // Copies the result back because the field may have been cleared on failure.
            PATH_FILENAME = pathFileName;
            startImportContact();
       }
    }
	
	private void startImportContact(){
		// Import Vcard
        if(mBoundService!=null){
        	setProgress(0);
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			Log.d("download_file", "Path File : "+PATH_FILENAME);
			// The service calls back into this activity's listener methods, which were registered
			// in onServiceConnected.
			mBoundService.doImport(PATH_FILENAME, mReplaceOnImport, this);
        }
	}
		
	/** Implement Vcard **/	
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a binder returned by VCardIO in the same process.
            mBoundService = ((VCardIO.LocalBinder)service).getService();
            mBoundService.setListener(ContactImportActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
	
	/**
	 * Dismisses the progress dialog and shows an error popup whose OK button closes the activity.
	 */
	public void onErrorImport(String msgError) {
		dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		openDialogCommonType_1_and_Close(
				ContactImportActivity.this, 
				getString(R.string.main_menu_title_003), 
				getString(R.string.error_msg_15), 
				getString(R.string.btn_ok)
		);
	}

	public void onErrorExport(String msgError) {
		
	}
	
	/**
	 * Callbacks may arrive off the UI thread, so work is posted to mHandler. For the window bar,
	 * progress is scaled by 100, so 50 becomes 5000 of 10000. The dialog gets the raw 0–100 value.
	 */
	public void updateProgress(final int progress) {
		mHandler.post(new Runnable() {
			public void run() {
				if (isActive) {
					setProgress(progress*100);
					mProgressDialog.setProgress(progress);
					
					if(progress==100){
						dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
						setFinishActivity();
					}
				}
				else {
					mLastProgress = progress;
				}
			}
		});
	}
	
	public void updateStatus(final String status) {
		mHandler.post(new Runnable() {
			public void run() {
				if (isActive) {

				}
			}
		});
	}
	
	/**
	 * Used by the back key, the finished import and the error popup. It returns RESULT_CANCELED in
	 * every case and releases the service binding.
	 */
	public void setFinishActivity(){
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);        
		finish();
		
		unbindService(mConnection);
	}
	
	@SuppressLint("NewApi")
	public void openDialogCommonType_1_and_Close(Context context, String title, String msg, String btn_text){
		/* ########## Begin : Alert Dialog POPUP ########## */
		// get dialog layout view
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom layout supplies the title, message and OK button that are filled in below.
		View v = layoutInflater.inflate(R.layout.dialog_common_type_1, null);
			
		/*** Custom Font ***/
		IMobileTextView dialog_common_type_1_title 			= (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_title);
		dialog_common_type_1_title.setText(title);
			
		IMobileTextView dialog_common_type_1_text_msg 		= (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_text_msg);
		IMobileTextView dialog_common_type_1_btn_text_ok 	= (IMobileTextView) v.findViewById(R.id.dialog_common_type_1_btn_text_ok);				
		dialog_common_type_1_text_msg.setText(String.valueOf(msg));
		dialog_common_type_1_btn_text_ok.setText(String.valueOf(btn_text));
				
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// set dialog layout to alertdialog builder
		builder.setView(v);
		final AlertDialog dialog = builder.create();
				
		RelativeLayout dialog_common_type_1_btn_ok = (RelativeLayout) v.findViewById(R.id.dialog_common_type_1_btn_ok);
		dialog_common_type_1_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dialog!=null){ dialog.dismiss(); }
				// Dismissing alone would leave the activity open; this also finishes and unbinds.
				setFinishActivity();				
			}
		});
				
		if (dialog != null) {
			try{
				// Exceptions from showing the dialog are swallowed, so the popup may simply not
				// appear.
				dialog.show();
			}catch(Exception e){}
		}
		/* ########## END : Alert Dialog POPUP ########## */

	}
}
