/*
 * Shows and updates one status-bar notification for a single download, built from a custom
 * RemoteViews layout with a title, a percent label and a horizontal progress bar. The constructor
 * posts it at once under the given id. update() re-posts it as the percent rises, and finished()
 * or failed() cancel it and post an auto-cancelling, sound-playing version under the same id. The
 * view, notification and manager live in fields shared by every call, so the later methods depend
 * on the constructor having set them. remove() cancels whatever is shown under the id.
 */
package com.braneno.imobile.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.braneno.imobile.R;

import java.util.HashMap;

public class DownloadNotification {
	
//===============================================================================	
	private int id=0; //application id
	/**
	 * Highest percent drawn so far; starting at 0 means the first update with a positive value is
	 * shown.
	 */
	private int progress=0; //value percent	
	/**
	 * Only its "app_name" entry is read; String.valueOf turns a missing entry into the text "null"
	 * rather than throwing.
	 */
	private HashMap<String, Object> data = null; //application data	
	private Context ctx = null;
	private Intent intent = null;
	/**
	 * Created once in the constructor and changed in place by every later call, so text set in one
	 * state stays until it is overwritten.
	 */
	private RemoteViews contentView = null;
	private Notification notification = null;
	private NotificationManager notificationMgr = null;
	private String title = "";
	private String display_date = "";
	
//===============================================================================	
	public DownloadNotification(Context context, int id, HashMap<String, Object> data)
	{				
		// The same id is passed to every notify and cancel, so two instances built with one id
		// share a single status-bar entry.
		this.id = id;
		this.data = data;
		this.ctx = context;
		 
		// Any failure here, such as a null data map, is printed and swallowed, which can leave the
		// later fields null; later calls then fail inside their own catch blocks.
		try
		{
			
			//app name
			this.title = String.valueOf(this.data.get("app_name"));
		
			//notification
			this.notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			this.notification = new Notification();
			this.notification.icon = R.drawable.ic_download_big;
			this.notification.flags = Notification.FLAG_ONGOING_EVENT; // ongoing while downloading
			
			//notification view
			this.contentView = new RemoteViews(this.ctx.getPackageName(), R.layout.view_download);
			this.contentView.setImageViewResource(R.id.download_img_icon, R.drawable.ic_download_big);
			this.contentView.setTextViewText(R.id.download_text_title, "Downloading " + this.title);
			this.contentView.setTextViewText(R.id.download_text_filesize, "0%");
			// Max 100 with a determinate bar, so progress values are treated as percents from 0 to
			// 100.
			this.contentView.setProgressBar(R.id.download_progress_horizontal, 100, 0, false);
			this.notification.contentView = this.contentView;
			//fire a notification now
			this.notificationMgr.notify(this.id, this.notification);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
//	=============================================================================== 
	public void update(int percent)
	{
		// Exceptions here are discarded without any output.
		try
		{
			//update the status
			if(percent > this.progress){
	
				this.progress = percent;
				//update
				this.contentView.setTextViewText(R.id.download_text_filesize, String.valueOf(this.progress) + "%");
				this.contentView.setProgressBar(R.id.download_progress_horizontal, 100, this.progress, false);
				this.notification.contentView = this.contentView;
				this.notificationMgr.notify(this.id, this.notification);
			}			
			
		} catch(Exception ex){ }			
	}
//===============================================================================	
	public void finished()
	{
		try
		{			
			// The ongoing notification is cancelled first, and then a fresh Notification object is
			// posted under the same id.
			remove(); // remove old notification
			
			this.notification = new Notification();
			this.notification.icon = R.drawable.ic_download_big;
			// The flags are replaced rather than combined, so the ongoing flag is dropped and only
			// auto cancel is set.
			this.notification.flags = 0;			
			this.notification.flags += Notification.FLAG_AUTO_CANCEL;
			this.notification.defaults |= Notification.DEFAULT_SOUND; // when downloaded have a sound							
			
			//notification view
			this.contentView.setTextViewText(R.id.download_text_title, String.valueOf(this.data.get("app_name")));
			// The progress bar set during downloading stays in the reused view; only the two text
			// fields change.
			this.contentView.setTextViewText(R.id.download_text_filesize, "Download Completed!");
			this.notification.contentView = this.contentView;
			
			//finished, re-notify
			this.notificationMgr.notify(this.id, this.notification);				
			
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}
//===============================================================================	
	public void failed()
	{
		try
		{			
			// Same sequence as finished(), differing only in the status text.
			remove(); // remove old notification
			
			this.notification = new Notification();
			this.notification.icon = R.drawable.ic_download_big;
			this.notification.flags = 0;			
			this.notification.flags += Notification.FLAG_AUTO_CANCEL;
			this.notification.defaults |= Notification.DEFAULT_SOUND; // play a sound on failure							
			
			//notification view
			this.contentView.setTextViewText(R.id.download_text_title, String.valueOf(this.data.get("app_name")));
			this.contentView.setTextViewText(R.id.download_text_filesize, "Download Failed!");
			this.notification.contentView = this.contentView;
			
			//re-notify
			this.notificationMgr.notify(this.id, this.notification);				
			
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}
//===============================================================================	
	public void remove()
	{
		try{
						
			// Cancels by the stored id; finished() and failed() also call this before they
			// re-post.
			this.notificationMgr.cancel(id);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}
//===============================================================================	
}
