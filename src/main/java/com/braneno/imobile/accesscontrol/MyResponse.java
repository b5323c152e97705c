/*
 * Models the server's access-control reply. newFromJSONObject copies the known JSON keys into
 * string fields and turns the "news" array into MyNews items, and the Parcelable methods let the
 * result travel between Android components. writeToParcel and the private Parcel constructor must
 * keep the same field order, because a Parcel is read back strictly in the order it was written.
 * Fields that were missing, JSON null, or not reached before a parse error remain null.
 */
package com.braneno.imobile.accesscontrol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyResponse implements Parcelable {
	/**
	 * Rebuilds instances through the private Parcel constructor; newArray only allocates an array
	 * of null slots for the framework.
	 */
	public static Parcelable.Creator<MyResponse> CREATOR = new Parcelable.Creator<MyResponse>() {

		@Override
		public MyResponse createFromParcel(Parcel source) {
			return new MyResponse(source);
		}

		@Override
		public MyResponse[] newArray(int size) {
			return new MyResponse[size];
		}
	};
    
    private String code;
    private String error;
    private String appname;
    private String verSupport;
    private String verLatest;
    private String buildSupport;
    private String buildLatest;
    private String enable;
    private String carrierAllow;
    private String mode;
    private String access;
    private String access_msg;
    private String downloadUrl;
    private String downloadVersion;
    private String News;
    /**
     * Filled from the "news" array, and null after parsing when the reply has no news or parsing
     * failed before the list was created.
     */
    private ArrayList<MyNews> mNewsList;
    
    public String getCode() { return code; }
    public String getError() { return error; }
    public String getAppName() { return appname; }
    public String getVerSupport() { return verSupport; }
    public String getVerLatest() { return verLatest; }
    public String getBuildSupport() { return buildSupport; }
    public String getBuildLatest() { return buildLatest; }
    public String getEnable() { return enable; }
    public String getCarrierAllow() { return carrierAllow; }
    public String getMode() { return mode; }
    public String getAccess() { return access; }
    public String getAccess_msg() { return access_msg; }
    public String getDownloadURl(){ return downloadUrl; }
    public String getDownloadVersion(){ return downloadVersion; }
    public String getNews(){ return News; }
    
    /**
     * Returns a fresh list holding the same MyNews references, empty when none were parsed, so
     * callers can add or remove entries without changing this object.
     */
    public ArrayList<MyNews> getmNewsList(){
    	ArrayList<MyNews> list = new ArrayList<MyNews>();
    	if (mNewsList != null) {
    		for (MyNews mNewsList1 : mNewsList) {
    			list.add(mNewsList1);
    		}
    	}
    	return list;
    }
    
    /**
     * A null argument yields an object whose fields are all null. For
     * {"code":"200","message":"ok","mode":"A"}, code becomes "200", error becomes "ok", mode
     * becomes "A", and every other field stays null.
     */
    public static MyResponse newFromJSONObject(JSONObject jsonObject) {
    	MyResponse item = new MyResponse();

        if (jsonObject != null) {
            try {    	
              	// isNull is true for an absent key as well as for an explicit JSON null, so either
              	// case leaves the field untouched instead of throwing.
              	if (!jsonObject.isNull("code")) {
            		item.code = jsonObject.getString("code");
            	}
            	// The reply's "message" key is stored in error and read back with getError.
            	if (!jsonObject.isNull("message")) {
            		item.error = jsonObject.getString("message");
            	}
            	if (!jsonObject.isNull("appname")) {
            		item.appname = jsonObject.getString("appname");
            	}            	
            	if (!jsonObject.isNull("ver-support")) {
            		item.verSupport = jsonObject.getString("ver-support");
            	}	   
            	if (!jsonObject.isNull("ver-latest")) {
            		item.verLatest = jsonObject.getString("ver-latest");
            	}	   
            	if (!jsonObject.isNull("build-support")) {
            		item.buildSupport = jsonObject.getString("build-support");
            	}	   
            	if (!jsonObject.isNull("build-latest")) {
            		item.buildLatest = jsonObject.getString("build-latest");
            	}	      
            	if (!jsonObject.isNull("enable")) {
            		item.enable = jsonObject.getString("enable");
            	}  
            	if (!jsonObject.isNull("carrier-allow")) {
            		item.carrierAllow = jsonObject.getString("carrier-allow");
            	}  	    	
            	if (!jsonObject.isNull("mode")) {
            		item.mode = jsonObject.getString("mode");
            	}
            	if (!jsonObject.isNull("access")) {
            		item.access = jsonObject.getString("access");
            	}  
            	if (!jsonObject.isNull("access-msg")) {
            		item.access_msg = jsonObject.getString("access-msg");
            	}            	
            	if (!jsonObject.isNull("download_url")) {
            		item.downloadUrl = jsonObject.getString("download_url");
            	}
            	if (!jsonObject.isNull("download_version")) {
            		item.downloadVersion = jsonObject.getString("download_version");
            	}
            	if (!jsonObject.isNull("news")) {
            		// getString coerces non-string values to their JSON text, so when "news" is an
            		// array this field keeps the raw array text alongside the parsed list.
            		item.News = jsonObject.getString("news");
            	}
            	   	
                if (!jsonObject.isNull("news")) {
                       // getJSONArray throws when "news" is not an array, and getJSONObject throws
                       // for a non-object element. Either case jumps to the catch below, keeping
                       // the earlier fields and any news items already added.
                       JSONArray news = jsonObject.getJSONArray("news");
                       if (news != null) {
                           item.mNewsList = new ArrayList<MyNews>();
                           int len = news.length();
                           for (int i = 0; i < len; i++) {
                        	   MyNews eachNews = MyNews.newFromJSONObject(news.getJSONObject(i));
                               item.mNewsList.add(eachNews);
                           }
                       }
                   } 
                 		
            } catch (Exception ex) {
                // keep the fields parsed so far
            }
        }

    	return item;
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(error);
        dest.writeString(appname);
        dest.writeString(verSupport);
        dest.writeString(verLatest);
        dest.writeString(buildSupport);
        dest.writeString(buildLatest);
        dest.writeString(enable);
        dest.writeString(carrierAllow);
        dest.writeString(mode);
        dest.writeString(access);
        dest.writeString(access_msg);
        dest.writeString(downloadUrl);
        dest.writeString(downloadVersion);
        dest.writeString(News);
        dest.writeTypedList(mNewsList);
    }

    public MyResponse() {
    }

    private MyResponse(Parcel in) {
    	code = in.readString();
    	error = in.readString();
    	appname = in.readString();
    	verSupport = in.readString();
    	verLatest = in.readString();
    	buildSupport = in.readString();
    	buildLatest = in.readString();
    	enable = in.readString();
    	carrierAllow = in.readString();
    	mode = in.readString();
    	access = in.readString();
    	access_msg = in.readString();
    	downloadUrl = in.readString();
    	downloadVersion = in.readString();
    	News = in.readString();
    	// A new list is created before reading, so mNewsList is never null after unparceling.
    	mNewsList = new ArrayList<MyNews>();
        in.readTypedList(mNewsList, MyNews.CREATOR);
    }
    
    
}
