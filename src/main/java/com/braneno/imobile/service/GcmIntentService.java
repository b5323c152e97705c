/*
 * Handles incoming GCM push intents one by one on the IntentService worker thread, turning each
 * into a dialog activity and a status-bar notification. getExtra reads the payload into fields.
 * checkNewHandleIntent and countShow then limit showing to once per distinct url while this
 * service instance lives. The user preference shareprImobileNotify can block showing altogether.
 * Before showing, processSendNotification waits about 25 seconds, then launches PushDialogActivity
 * and posts a notification that opens either the url or an IClubListActivity category.
 */
package com.braneno.imobile.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.braneno.imobile.IClubListActivity;
import com.braneno.imobile.PushDialogActivity;
import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;

import java.util.Random;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    String title;
    String message;
    String url;
    String url_old;
    /**
     * Parsed from the string extra "badge"; a missing or non-numeric value becomes 0 in getExtra.
     */
    int badge;
    String type;
    String image;
    Bundle extras;
    /**
     * Number of notifications shown since the last url change. These fields live as long as the
     * service instance, so the limit resets when the service is recreated.
     */
    int countShow=0;
    String TAG = "GCM";
    Random random;
    /**
     * Random value from 0 to 99, used as the notification id, the club PendingIntent request code
     * and the notifyId extra. It is re-drawn only when the url changes, so a repeat with the same
     * id replaces the earlier notification.
     */
    int numId;
    Context context;
    public GcmIntentService() {
        super("GcmIntentService");
        Log.d(TAG,"start notify");
        countShow = 0;
        random = new Random();
        numId = random.nextInt(100);
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d(TAG,"start HandleIntent:"+ intent);
    	getExtra(intent);
    	checkNewHandleIntent();
    	/*
         * Filter messages based on message type; only regular GCM messages
         * produce a notification.
        */
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        boolean checkSettingPass = checkSettingOpenNotify();
        // All three must hold: the user has not turned notifications off, the intent is a regular
        // GCM message, and nothing has been shown yet for this url.
        if (checkSettingPass && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && countShow < 1) {
            processSendNotification();
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        Log.d(TAG,"GCM receiver : Extra:"+extras+" | title:"+title+" | message:"+message+" | url:"+url+" | badge:"+badge);
    }
    private boolean checkSettingOpenNotify(){
        // Defaults to true, so notifications show until setWidget or other code stores false.
        boolean status_notify = Global.getBoolData(this, "shareprImobileNotify",true);
        return status_notify;
    }

    private void getExtra(Intent intent){

        // Each catch only covers a call that throws, mainly when extras is null. A key that is
        // simply absent returns null from getString, not the fallback.
        try {
            extras = intent.getExtras();
        }catch (Exception e){
            extras = null;
        }
        try {
            title = extras.getString("title");
        }catch (Exception e){
            title = getString(R.string.app_name);
        }
        try {
            message = extras.getString("message");
        }catch (Exception e){
            message = "";
        }
        try {
            url = extras.getString("url");
        }catch (Exception e){
            url = "";
        }
        try {
             // Integer.valueOf on null or non-numeric text throws, so badge falls back to 0.
             badge = Integer.valueOf(extras.getString("badge"));
        }catch (Exception e){
            badge = 0;
        }
        try {
            type = extras.getString("type");
        }catch (Exception e){
            type = "";
        }
        try {
            image = extras.getString("image");
        }catch (Exception e){
            image = "";
        }
        // url_old is recorded only before the first showing, so it keeps the url that was last
        // shown.
        if(countShow == 0){
            url_old = url ;
        }
        Log.d(TAG,"Extra:"+extras+" | title:"+title+" | message:"+message+" | url:"+url+" | badge:"+badge);
    }

    /**
     * Example: url A is shown and countShow becomes 1. A second A push keeps countShow at 1 and is
     * skipped. A later push with url B resets countShow to 0 and picks a new numId, so B shows as
     * a separate notification.
     */
    private void checkNewHandleIntent(){
        if(countShow > 0){
            if(url != null){
                if(!url.equalsIgnoreCase(url_old)){
                    url_old = url;
                    countShow = 0;
                    numId = random.nextInt(100);
                }
            }
        }
    }
    private void processSendNotification(){
        // Five sleeps of 5000 ms each, so the dialog and notification appear about 25 seconds
        // after the intent arrives. An interrupt only cuts that sleep short.
        for (int i = 0; i < 5; i++) {
            Log.d(TAG, "Working... " + (i + 1)
                    + "/5 @ " + SystemClock.elapsedRealtime());
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
        Log.d(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
        
        sendPushDialog();
        
        sendNotification();
        
        // Counted after both the dialog and the notification are sent, which blocks further
        // showings for the same url.
        countShow++;
    }

    /**
     * Compares the url case-insensitively with the four scheme strings and returns the matching
     * category id, or an empty string when none matches; getIclubTitle uses the same order.
     */
    private String getIclubCategory(){
        String catId = "";
        if(url.equalsIgnoreCase(getString(R.string.notify_scheme_food))){
            catId =  "114";
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_healthy))){
            catId =  "113";
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_hotelresort))){
            catId =  "112";
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_shopping))){
            catId =  "115";
        }else {
            catId =  "";
        }
        return catId;
    }
    private String getIclubTitle(){
        String strtitle = "";
        if(url.equalsIgnoreCase(getString(R.string.notify_scheme_food))){
            strtitle = getString(R.string.iclub_menu_title_004);
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_healthy))){
            strtitle = getString(R.string.iclub_menu_title_003);
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_hotelresort))){
            strtitle = getString(R.string.iclub_menu_title_002);
        }else if(url.equalsIgnoreCase(getString(R.string.notify_scheme_shopping))){
            strtitle = getString(R.string.iclub_menu_title_005);
        }else {
            strtitle = "";
        }
        return strtitle;
    }
    // Put the message into a notification and post it.
    private void sendNotification() {
    	try{
            //notification sound
    		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    		PendingIntent pendingIntent;

    		// Non-category urls are opened by any ACTION_VIEW handler, with request code 0 and no
    		// flags.
    		if(getIclubCategory().equalsIgnoreCase("")){//open the url
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                pendingIntent  = PendingIntent.getActivity(this, 0, intent, 0);
            } else {//go to ICLUB LIST
                String titleIClub = getIclubTitle();
                String catIdIClub = getIclubCategory();
                // intent opened when the notification is clicked
                Intent intentToIClub = new Intent(this, IClubListActivity.class);
                intentToIClub.putExtra("title",titleIClub);
                intentToIClub.putExtra("cat_id",catIdIClub);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(IClubListActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(intentToIClub);
                // The request code is the notification id, so FLAG_UPDATE_CURRENT updates only the
                // pending club intent of the notification this push replaces.
                pendingIntent = stackBuilder.getPendingIntent(
                        numId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

    		mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


    		boolean isBuildVersionLOLIPOP = Global.isBuildVersionLOLIPOP();

    		// On the Lollipop path the notification gets high priority but no sound set here;
    		// older versions get the default notification sound and BigTextStyle.
    		if(isBuildVersionLOLIPOP){

    			 Notification notification  = new NotificationCompat.Builder(this)
                 .setContentTitle(title)
        		 .setContentText(message)
        		 .setSmallIcon(getNotificationIcon())
        		 .setAutoCancel(true)
        		 .setContentIntent(pendingIntent)
        		 .setPriority(Notification.PRIORITY_HIGH)
        		 .build();

    			 mNotificationManager.notify(numId,notification);

    		}else{

    			 NotificationCompat.Builder mBuilder =
                         new NotificationCompat.Builder(this)
                 .setSmallIcon(getNotificationIcon())
                 .setSound(soundUri)
                 .setContentTitle(title)
        		 .setContentText(message)
        		 .setAutoCancel(true)
        		 .setStyle(new NotificationCompat.BigTextStyle());
        		 mBuilder.setContentIntent(pendingIntent);

        		 mNotificationManager.notify(numId,mBuilder.build());

    		}
    	}catch(Exception ex){

    	}

    }
    /**
     * Chooses the notification icon with the same version check as sendNotification.
     */
    private int getNotificationIcon() {

		boolean isBuildVersionLOLIPOP = Global.isBuildVersionLOLIPOP();

		return isBuildVersionLOLIPOP?R.drawable.ic_notification_txt:R.drawable.ic_launcher;

	}

    private void sendPushDialog(){
            Intent intent = new Intent(GcmIntentService.this, PushDialogActivity.class);
            intent.putExtra("badge", String.valueOf(badge));
            intent.putExtra("type", type);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("image", image);
            intent.putExtra("notifyId", numId);
            // NEW_TASK is needed to start an activity from a service context. Combined with
            // CLEAR_TASK, it clears any task the dialog already had, and NO_HISTORY keeps it off
            // the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

    }
}
