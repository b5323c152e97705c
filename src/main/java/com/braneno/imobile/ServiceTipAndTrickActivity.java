/*
 * Lists the tip categories of one entry. The menu for entry_id is fetched on a background task,
 * and each element of the response's "data" becomes a row labelled by its "cat_name". Those rows
 * fill categoryListObj, which the adapter also holds. Tapping a row goes through onFeedClick,
 * which uses the category's "items" to decide where to go. It opens either
 * ServiceTipAndTrick2Activity, which fetches the same menu and keeps only that cat_id, or the
 * manual screen for the category's single item. A non-200 header code shows the inline error page,
 * and other failures show a dialog.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.GetOkHttp;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceTipAndTrickActivity extends Activity {

	
	ListView tipandtrick_productmenu_listview;
	LinearLayout service_tipandtrick_error_page;
	IMobileTextView service_tipandtrick_error_msg;
	
	String TAG = "Tip&Trick";
	
	private ListAdapter adapter;
	private List<HashMap<String, Object>> categoryListObj;
	
	/**
	 * onFeedClick passes these on to ServiceTipAndTrick2Activity; a key missing from a present
	 * bundle leaves null here instead of an empty string.
	 */
	String entry_id = "", title = "";
	Bundle extras;
	/**
	 * Holds the last parsed response. doInBackground returns this field even when the request or
	 * parsing throws, so a failure on the first run hands null to onPostExecute.
	 */
	private HashMap<String, Object> result;
	private JSONParser json;
	Activity activity;
	private Spannable wordtoSpan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because window features cannot be requested after
		// content is set; it enables the spinner that onSetProgressVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		setContentView(R.layout.activity_service_tipandtrick);

		HashMap<String,  String> hashMap = new HashMap<String,  String>();
		hashMap.put( "page","menu tipantrick" );
		FlurryAgent.logEvent( "open feature", hashMap );
		
		// init must run before the task because onPostExecute fills categoryListObj and notifies
		// the adapter; getExtra must too, because the request URL is built from entry_id.
		init();
		getExtra();
		new ExecuteConection().execute("");
        
	}
	
	
	/**
	 * With no extras, getExtras returns null and the first getString throws, so both fields fall
	 * back to empty strings.
	 */
	private void getExtra(){
		
		try {
			
			extras = getIntent().getExtras();
			entry_id = extras.getString("entry_id");
			title = extras.getString("title");
		} catch (Exception e) {

			entry_id = "";
			title = "";
		}
	}
	
	private void init() {
		
		activity = ServiceTipAndTrickActivity.this;
		
		// The action bar title is found by its framework resource name; if it is not found,
		// findViewById returns null and the styling below is skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		TextView actionbar_title = ((TextView) findViewById(titleId));
		if (actionbar_title != null) {
			actionbar_title.setTextColor(Color.WHITE);
			actionbar_title.setTypeface(Global.setActionBarFont(this));
			actionbar_title.setTextSize(17);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		
	    getActionBar().setTitle(getString(R.string.service_menu_007));
		getActionBar().setIcon(R.drawable.btn_home);
		
		tipandtrick_productmenu_listview = (ListView) findViewById(R.id.tipandtrick_productmenu_listview);
		service_tipandtrick_error_page = (LinearLayout) findViewById(R.id.service_tipandtrick_error_page);
		service_tipandtrick_error_msg = (IMobileTextView) findViewById(R.id.service_tipandtrick_error_msg);
				
		
		// The adapter and this activity share one list instance, so filling categoryListObj and
		// calling notifyDataSetChanged refreshes the rows.
		this.categoryListObj = new ArrayList<HashMap<String, Object>>();
		adapter = new ListAdapter(activity, R.layout.row_tipandtrick_list, categoryListObj);
		tipandtrick_productmenu_listview.setAdapter(adapter);
	}
	
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen and reports the item as handled; any other item gets the default
        // handling.
        boolean bRet = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
	
	/**
	 * Called from onPostExecute when the header code is not 200; it reveals the error page and
	 * fills it with the header's "message" value.
	 */
	public void rendererror(HashMap<String, Object> header){
		
		service_tipandtrick_error_page.setVisibility(View.VISIBLE);
		String message = Global.validateHashMapStrObj(header, "message");
		this.wordtoSpan = new SpannableString(message);
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), message.length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_tipandtrick_error_msg.setText(wordtoSpan);
    	
	}

	
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>>{
		
		String TAG = "Tip&Trick";
		private List<HashMap<String, Object>> items;
		Context context;
		
		public ListAdapter(Context context, int textViewResourceId,	List<HashMap<String, Object>> items) {
			
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
			Log.d(TAG, "init: item="+items+" | context="+items);
		}

		@Override
		public int getCount() {  
			
			Log.d(TAG, "getCount = "+items.size());

			// Counts the list shared with the activity, so rows added in onPostExecute appear
			// after notifyDataSetChanged.
			return items.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {

			Log.d(TAG, "getItem getposition = "+String.valueOf(items.get(position)));
			
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			Log.d(TAG, "getItemId:"+position);
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			ViewHolder holder;
			final int positions = position;
			
			// A recycled row already holds its ViewHolder in its tag, so inflation and the view
			// lookup happen only for new rows.
			if (convertView == null) {  
							
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_tipandtrick_list, null);  

				holder 							= new ViewHolder();
				holder.row_tipandtrick_menutext 	= (IMobileTextView) v.findViewById(R.id.row_tipandtrick_menutext);
				v.setTag(holder);  
	        } else {
	             holder = (ViewHolder) v.getTag();
	        }
			
			
			if(categoryListObj.size()>0){
				
				Log.d(TAG, "getView: categoryListObj:"+categoryListObj.size());

				// The position indexes categoryListObj, the same list counted as items, so it
				// stays within getCount.
				final HashMap<String, Object> rowData = categoryListObj.get(positions);
				
				if(rowData!=null){
					
					// A category without "cat_name" shows the word "null", because String.valueOf
					// turns a missing value into that text.
					holder.row_tipandtrick_menutext.setText(String.valueOf(rowData.get("cat_name")));
					v.setBackgroundResource(R.drawable.row_tipandtrickmenu_bg);
					
					

					// The listener is rebound on every call because recycled views keep the
					// previous row's listener; this one captures the current row's map.
					v.setOnClickListener(new View.OnClickListener() {  
		                   public void onClick(View v) {  
		                	   onFeedClick(rowData);
		                   }  
		            });  
				}
			}			
							
			return v;
		}

		
	}
	 
	 
	static class ViewHolder {  
		
		IMobileTextView row_tipandtrick_menutext;
	} 

	
	/**
	 * Example: items [a, b] opens the sub menu for the row's cat_id. A single items object {id
	 * "3", title "x"} is wrapped into one element and opens the manual for id "3". An empty list
	 * or a missing "items" does nothing.
	 */
	private void onFeedClick(final HashMap<String, Object> rowData) {
		
		// "items" may come as a single object instead of a list
		@SuppressWarnings("unchecked")
		List<HashMap<String, Object>> itemList;
		try {
			// A single object arrives as a HashMap, which makes this cast throw ClassCastException
			// so the catch wraps it. A missing key casts to null and is skipped by the null check
			// below.
			itemList = (java.util.List<HashMap<String, Object>>) rowData.get("items");
		} catch (Exception e) {
			itemList = new ArrayList<HashMap<String,Object>>();
			itemList.add((HashMap<String, Object>) rowData.get("items"));
		}
		
		if(itemList!=null){
			
			// several items open the sub menu, a single one opens its manual directly
			if(itemList.size()>1){
				
				Global.openServiceTipAndTrick2Activity(activity, entry_id, title, String.valueOf(rowData.get("cat_id")));
				
			}else if(itemList.size()>0){
				
				HashMap<String, Object> firstItem = itemList.get(0);
				
				Global.openServiceTipAndTrickManualActivity(activity, String.valueOf(firstItem.get("id")), String.valueOf(firstItem.get("title")));
			}
		}
		
	}
	
	
	private class ExecuteConection extends AsyncTask <String, Void, HashMap<String, Object>>{

		 
		@Override  
	    protected void onPreExecute() {
	            super.onPreExecute();
             
	         	// Runs on the UI thread before the request and shows the title-bar spinner that
	         	// onPostExecute hides.
	         	onSetProgressVisibility(true);
	    }

		@Override
		protected HashMap<String, Object> doInBackground(String... url) {

			String response = "";
			
			try {	            	
				
	        	GetOkHttp getOkHttp = new GetOkHttp();
	        	// ServiceTipAndTrick2Activity calls the same endpoint with this entry_id and then
	        	// filters by cat_id; for example, entry_id "12" ends the URL with "/menu/12".
	        	String urlGetMenu = "http://api.tips-service.example/tipandtrick/menu/"+entry_id;
            	Log.d("tip&trick", "[GET Menu] url:"+urlGetMenu);  
            	response = getOkHttp.run(urlGetMenu);
            	Log.d("tip&trick", "[GET Menu] response:"+response);

            	json = new JSONParser(activity, response);
		   		result = json.convertJson2HashMap();
		   		Log.e("tip&trick", " "+String.valueOf(result));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("tip&trick error", ""+e);
			}
			
			// If an exception came before the assignment, this returns the field's earlier value,
			// which is null on the first run.
			return result;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, Object> result) {  

             super.onPostExecute(result);
             
             try {
            	 
            	 // String.valueOf lets a numeric 200 or the string "200" match, and a missing key
            	 // reads as "null". A null result throws here and falls through to the generic
            	 // error dialog.
            	 if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")){
            		 
            		 HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
            		 
            		 if(String.valueOf(header.get("code")).equalsIgnoreCase("200")){
            			 

            			 // "data" may come as a single object instead of a list
            			 @SuppressWarnings("unchecked")
							List<HashMap<String, Object>> dataList;
     					try {
     						// A JSON object arrives as a HashMap, so this cast throws and the
     						// catch wraps it in a one-element list. A missing "data" casts to null
     						// and adds no rows.
     						dataList = (java.util.List<HashMap<String, Object>>) result.get("data");
     					} catch (Exception e) {
     						dataList = new ArrayList<HashMap<String,Object>>();
     						dataList.add((HashMap<String, Object>) result.get("data"));
     					}

     					
            			 if(dataList!=null){
            				 
            				 if(dataList.size()>0){
            					 
            					// Every element is appended in response order without filtering,
            					// and each map keeps its "items" for onFeedClick to inspect when
            					// tapped.
            					for (int i = 0; i < dataList.size(); i++) {
            						
            						categoryListObj.add(dataList.get(i));
		    					}
	    					}
            			 }
            			 
            			 
            		 }else{
            			 
            			 rendererror(header);
            		 }
            		 
            	 }else{
            		 // A missing description reads as "null" through String.valueOf, so the stock
            		 // error text is shown instead.
            		 if(String.valueOf(result.get("res-description")).equalsIgnoreCase("null")){
            			 Global.openDialogCommonType_1(activity, activity.getString(R.string.main_menu_title_003), activity.getString(R.string.error_msg_20), activity.getString(R.string.btn_ok));
            		 }else{
            			 Global.openDialogCommonType_1(activity, activity.getString(R.string.main_menu_title_003), String.valueOf(result.get("res-description")), activity.getString(R.string.btn_ok));
            		 }
        		 }

             } catch (Exception e) {
            	 Global.openDialogCommonType_1(activity, activity.getString(R.string.main_menu_title_003), activity.getString(R.string.error_msg_20), activity.getString(R.string.btn_ok));
			}

             // The adapter is refreshed only when rows exist, while the spinner is hidden on every
             // path, including after an error dialog.
             if(categoryListObj.size()>0){
              	adapter.notifyDataSetChanged();
             }

             onSetProgressVisibility(false);
             
        }
	}

	@SuppressWarnings("deprecation")
	private void onSetProgressVisibility(boolean bVisibility) {
		// This only has an effect because FEATURE_INDETERMINATE_PROGRESS was requested in
		// onCreate.
		setProgressBarIndeterminateVisibility(bVisibility);
	}
	 
}
