/*
 * Sends usage reports about an app to a remote HTTP service. Each of the three static methods
 * posts the same eight form fields it is given to a different endpoint. Each call builds its own
 * HTTP client and posts a UTF-8 URL-encoded form. It then reads the first line of the reply as a
 * JSON object, which is only logged, so nothing is returned. All failures are caught and logged,
 * the client's connection manager is shut down in every case, and the network call blocks the
 * calling thread.
 */
package com.braneno.imobile.report;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Report 
{
	//================================================================================================
	//Notify
	public static void AppInfo(
			String uid,
			String app_id,
			String provider,
			String brand,
			String model,
			String portal_version,
			String app_version,
			String android_version
	){
		
		// On API 10 and above the thread policy is set to LAX, which detects nothing, so
		// StrictMode does not flag the blocking network call below. The policy stays in force on
		// this thread after the method returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		}		
		
	    // A new client is made for each call, and the finally block releases its connections.
	    DefaultHttpClient httpClient = new DefaultHttpClient();		    	    
	    // the host is a setting (system property report.appinfo.host) whose default is the report server
	    HttpPost httpPost = new HttpPost("http://" + System.getProperty("report.appinfo.host", "203.0.113.18") + "/api/reports/app-info");
	    
	    try
	    {
	    	Log.e("test", "App info");
			
		    	  	        
	        // Capacity 8 matches the eight fields; the order of the adds fixes the field order in
	        // the request body.
	        List<NameValuePair> pList = new ArrayList<NameValuePair>(8);
	        pList.add(new BasicNameValuePair("uid", uid));	
	        pList.add(new BasicNameValuePair("app_id", app_id));		        
	        pList.add(new BasicNameValuePair("provider", provider));
	        pList.add(new BasicNameValuePair("brand", brand));
	        pList.add(new BasicNameValuePair("model", model));
	        pList.add(new BasicNameValuePair("portal_version", portal_version));
	        pList.add(new BasicNameValuePair("app_version", app_version));     
	        pList.add(new BasicNameValuePair("android_version", android_version));
	        
	        // Names and values are percent-encoded as UTF-8. For example, a model value "Galaxy S"
	        // is sent as Galaxy+S.
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pList, "UTF-8");
	        httpPost.setEntity(entity);
	        
	        HttpResponse response = httpClient.execute(httpPost);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        
	        // Only the first line is read, so the reply must carry its whole JSON object on one
	        // line. A multi-line or non-JSON body makes the parse throw into the catch. The HTTP
	        // status code is not inspected, so every reply is handled the same way.
	        String jsonData = reader.readLine();
	        JSONTokener jsonTokener = new JSONTokener(jsonData);
	        // The parsed object is used only for the debug log line below.
	        JSONObject jsobj = new JSONObject(jsonTokener);	        
				  	        
	        //debug
	        Log.e("test", "response AppInfo>> " + jsobj.toString());						       
	        
            
	    }
	    catch(Exception ex){
	        // Any exception from the network, the encoding or the JSON parsing ends here and is
	        // only logged; the caller gets no sign of failure.
	        Log.e("test App info", "no success " + ex);
	    } 			
	    finally{
	        // Runs on success and failure alike and closes the connections opened by this call's
	        // client.
	        httpClient.getConnectionManager().shutdown();
	    }
	}
	
	//================================================================================================
	//Notify
	public static void AppDownload(
			String uid,
			String app_id,
			String provider,
			String brand,
			String model,
			String portal_version,
			String app_version,
			String android_version
	){
		
		// Same relaxed thread policy as AppInfo, with the same effect on the calling thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		}	  
		
	    DefaultHttpClient httpClient = new DefaultHttpClient();		    	    
	    // Unlike AppInfo, this endpoint's host is written in the code rather than read from a
	    // system property.
	    HttpPost httpPost = new HttpPost("http://reports.example/api/reports/app-download");
	    
	    try
	    {
	    	Log.e("test", "AppDownload");
			
		    	  	        
	        List<NameValuePair> pList = new ArrayList<NameValuePair>(8);
	        pList.add(new BasicNameValuePair("uid", uid));	
	        pList.add(new BasicNameValuePair("app_id", app_id));		        
	        pList.add(new BasicNameValuePair("provider", provider));
	        pList.add(new BasicNameValuePair("brand", brand));
	        pList.add(new BasicNameValuePair("model", model));
	        pList.add(new BasicNameValuePair("portal_version", portal_version));
	        pList.add(new BasicNameValuePair("app_version", app_version));     
	        pList.add(new BasicNameValuePair("android_version", android_version));
	        
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pList, "UTF-8");
	        httpPost.setEntity(entity);
	        
	        // From here on the steps match AppInfo: one line of JSON is read, parsed and logged.
	        HttpResponse response = httpClient.execute(httpPost);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        
	        String jsonData = reader.readLine();
	        JSONTokener jsonTokener = new JSONTokener(jsonData);
	        JSONObject jsobj = new JSONObject(jsonTokener);	        
				  	        
	        //debug
	        Log.e("test", "response App Download >> " + jsobj.toString());						       
	        
            
	    }
	    catch(Exception ex){
	        // The failure is logged under this method's own tag, so the report types can be told
	        // apart in the log.
	        Log.e("test App Download", "no success " + ex);
	    } 			
	    finally{
	        httpClient.getConnectionManager().shutdown();
	    }
	}
	
	//================================================================================================
	//Notify
	public static void AppRemove(
			String uid,
			String app_id,
			String provider,
			String brand,
			String model,
			String portal_version,
			String app_version,
			String android_version
	){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		}	   
		
	    DefaultHttpClient httpClient = new DefaultHttpClient();		    	    
	    // Same fixed host as AppDownload, with the remove path.
	    HttpPost httpPost = new HttpPost("http://reports.example/api/reports/app-remove"); 
	    
	    try
	    {
	    	Log.e("test", "App Remove");
			
		    	  	        
	        List<NameValuePair> pList = new ArrayList<NameValuePair>(8);
	        pList.add(new BasicNameValuePair("uid", uid));	
	        pList.add(new BasicNameValuePair("app_id", app_id));		        
	        pList.add(new BasicNameValuePair("provider", provider));
	        pList.add(new BasicNameValuePair("brand", brand));
	        pList.add(new BasicNameValuePair("model", model));
	        pList.add(new BasicNameValuePair("portal_version", portal_version));
	        pList.add(new BasicNameValuePair("app_version", app_version));     
	        pList.add(new BasicNameValuePair("android_version", android_version));
	        
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pList, "UTF-8");
	        httpPost.setEntity(entity);
	        
	        // The request blocks until the server replies or the client gives up, so the caller's
	        // thread waits for the whole round trip.
	        HttpResponse response = httpClient.execute(httpPost);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        
	        String jsonData = reader.readLine();
	        JSONTokener jsonTokener = new JSONTokener(jsonData);
	        JSONObject jsobj = new JSONObject(jsonTokener);	        
				  	        
	        //debug
	        Log.e("test", "response App Remove >>" + jsobj.toString());						       
	        
            
	    }
	    catch(Exception ex){
	        // As in the other two methods, errors are only logged and never passed back to the
	        // caller.
	        Log.e("test App Remove", "no success " + ex);
	    } 			
	    finally{
	        // Shutting down the per-call connection manager means no client state carries over
	        // between reports.
	        httpClient.getConnectionManager().shutdown();
	    }
	}	
//================================================================================================
}
