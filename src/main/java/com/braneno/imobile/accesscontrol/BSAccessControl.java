/*
 * Starts an access check when a network connection exists, and reads the stored mode through the
 * GetMode singleton. The context from the constructor or from checkAccessControl goes into a
 * static field, which the no-argument GetMode reads.
 */
package com.braneno.imobile.accesscontrol;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class BSAccessControl {
	private static Context context;
	private static BSAccessControl instance;

	public BSAccessControl(Context context) {
		BSAccessControl.context = context;
	}

	public static void checkAccessControl(Context c) {
        context = c;
        if (NetworkHelper.isInternetAvailable(context)) {
            AccessControlAsyncTask device = new AccessControlAsyncTask(context);
            device.execute();
            //1. Set Timeout 10000L = 10 Sec
            try {
                // Blocks the caller for up to ten seconds. A timeout, an interruption or a task
                // failure lands in the catch, which dismisses the task's dialog if one exists.
                device.get(10000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                if(device.dialog!=null){
                	device.dialog.dismiss();
                }
            }
        } else {
        	Log.e("test", "Not network connect");
        }	
	}
	 	 
	public static String GetMode() {
		return GetMode.getInstance(context).getMode();
	}
	
	public static String GetMode(Context context){
		return GetMode.getInstance(context).getMode();
	}	
	
	public static String AccessControlVersion() {
		String Version = new String("Version 1.1");
		return Version;
	}
		
}
