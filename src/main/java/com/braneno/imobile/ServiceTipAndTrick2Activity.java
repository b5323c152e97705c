/*
 * Shows the entries of one tip category. The menu for entry_id is fetched on a background task,
 * and the category whose cat_id matches the one passed in the intent is picked out. That
 * category's items become rows in the list. onCreate sets up the views and adapter, reads the
 * intent extras, then starts ExecuteConection; onPostExecute appends rows to menuListObj, the list
 * the adapter also holds, and refreshes it. Tapping a row opens the manual screen with that item's
 * id and title. A non-200 header code shows the inline error page, and other failures show a
 * dialog.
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

public class ServiceTipAndTrick2Activity extends Activity {

	
	ListView tipandtrick_productmenu2_listview;
	LinearLayout service_tipandtrick2_error_page;
	IMobileTextView service_tipandtrick2_error_msg;
	
	String TAG = "Tip&Trick";
	
	private ListAdapter adapter;
	private List<HashMap<String, Object>> menuListObj;
	
	/**
	 * These start as empty strings and getExtra overwrites them with the intent's values; a key
	 * missing from a present bundle gives null rather than an empty string.
	 */
	String entry_id = "", title = "", cat_id="";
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
		// This has to run before setContentView, because window features cannot be requested once
		// content is set; it enables the spinner that onSetProgressVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		setContentView(R.layout.activity_service_tipandtrick2);

		HashMap<String,  String> hashMap = new HashMap<String,  String>();
		hashMap.put( "page","menu tipantrick2" );
		FlurryAgent.logEvent( "open feature", hashMap );
		
		// init must run before the task starts, because onPostExecute writes into menuListObj and
		// the adapter; getExtra must also come first, because doInBackground builds the URL from
		// entry_id.
		init();
		getExtra();
		new ExecuteConection().execute("");
        
	}
	
	
	/**
	 * When the intent carries no extras, getExtras returns null and the first getString throws, so
	 * the catch resets all three fields to empty strings.
	 */
	private void getExtra(){
		
		try {
			extras = getIntent().getExtras();
			entry_id = extras.getString("entry_id");
			title = extras.getString("title");
			cat_id = extras.getString("cat_id");
		} catch (Exception e) {
			entry_id = "";
			title = "";
			cat_id = "";
		}
	}
	
	private void init() {
		
		activity = ServiceTipAndTrick2Activity.this;
		
		// The action bar title has no public id, so it is looked up by name in the framework
		// package; if the lookup fails, findViewById returns null and the styling calls below
		// are skipped.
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
		
		tipandtrick_productmenu2_listview = (ListView) findViewById(R.id.tipandtrick_productmenu2_listview);
		service_tipandtrick2_error_page = (LinearLayout) findViewById(R.id.service_tipandtrick2_error_page);
		service_tipandtrick2_error_msg = (IMobileTextView) findViewById(R.id.service_tipandtrick2_error_msg);
		
		// The adapter holds this same list instance, so rows are added to menuListObj and then
		// shown with notifyDataSetChanged instead of building a new adapter.
		this.menuListObj = new ArrayList<HashMap<String, Object>>();
		adapter = new ListAdapter(activity, R.layout.row_tipandtrick_list, menuListObj);
		tipandtrick_productmenu2_listview.setAdapter(adapter);
		
	}
	
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, which is the up arrow enabled in init, closes this screen and reports the item as
        // handled; any other item goes to the default handling.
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
		
		service_tipandtrick2_error_page.setVisibility(View.VISIBLE);
		String message = Global.validateHashMapStrObj(header, "message");
		this.wordtoSpan = new SpannableString(message);
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), message.length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_tipandtrick2_error_msg.setText(wordtoSpan);
    	
	}

	
	/**
	 * Rows are read from the activity's menuListObj, which is the same list passed in as
	 * items.
	 */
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

			// Counts the shared list directly, so rows added in onPostExecute appear as soon as
			// notifyDataSetChanged is called.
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
			
			// A recycled row already carries its ViewHolder in its tag, so inflation and the view
			// lookup happen only for new rows.
			if (convertView == null) {  
							
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The row is inflated with no parent, so layout parameters on the row layout's
				// root element are not applied.
				v = inflater.inflate(R.layout.row_tipandtrick_list, null);  

				holder 							= new ViewHolder();
				holder.row_tipandtrick_menutext 	= (IMobileTextView) v.findViewById(R.id.row_tipandtrick_menutext);
				v.setTag(holder);  
	        } else {
	             holder = (ViewHolder) v.getTag();
	        }
			
			
			if(menuListObj.size()>0){
				
				Log.d(TAG, "getView: menuListObj:"+menuListObj.size());

				// The position indexes menuListObj, which is the same list the adapter counts as
				// items, so it stays within getCount.
				final HashMap<String, Object> rowData = menuListObj.get(positions);
				
				if(rowData!=null){
					
					// A row without "title" shows the word "null", because String.valueOf turns a
					// missing value into that text.
					holder.row_tipandtrick_menutext.setText(String.valueOf(rowData.get("title")));
					v.setBackgroundResource(R.drawable.row_tipandtrickmenu_bg);
					
					

					// The listener is set again on every bind because a recycled view keeps the
					// listener of the row it showed before; the new one captures this row's data.
					v.setOnClickListener(new View.OnClickListener() {  
		                   public void onClick(View v) {  
		                	   Global.openServiceTipAndTrickManualActivity(activity, String.valueOf(rowData.get("id")), String.valueOf(rowData.get("title")));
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
	
	private class ExecuteConection extends AsyncTask <String, Void, HashMap<String, Object>>{

		 
		@Override  
	    protected void onPreExecute() {
	            super.onPreExecute();
             
	         	// Runs on the UI thread before the request starts and shows the title-bar spinner
	         	// that onPostExecute hides at the end.
	         	onSetProgressVisibility(true);
	    }

		@Override
		protected HashMap<String, Object> doInBackground(String... url) {

			String response = "";
			
			try {	            	
				
	        	GetOkHttp getOkHttp = new GetOkHttp();
	        	// This is the same menu endpoint that ServiceTipAndTrickActivity calls, and the
	        	// cat_id filtering happens afterwards in onPostExecute; for example, entry_id "12"
	        	// ends the URL with "/menu/12".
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
			
			// On an exception before the assignment, this returns whatever the field already held,
			// which is null on the first run.
			return result;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, Object> result) {  

             super.onPostExecute(result);
             
             try {
            	 
            	 // String.valueOf lets both a numeric 200 and the string "200" match, and it turns
            	 // a missing key into "null", which fails the check. A null result throws here,
            	 // and the catch then shows the generic error dialog.
            	 if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")){
            		 
            		 HashMap<String, Object> header = (HashMap<String, Object>) result.get("header");
            		 
            		 if(String.valueOf(header.get("code")).equalsIgnoreCase("200")){
            			 

            			 
            			 // "data" may come as a single object instead of a list
            			 @SuppressWarnings("unchecked")
							List<HashMap<String, Object>> datalist_categories;
     					try {
     						// A JSON object arrives as a HashMap, so this cast throws
     						// ClassCastException and the catch wraps the object in a one-element
     						// list. A missing "data" casts to null and is skipped below.
     						datalist_categories = (java.util.List<HashMap<String, Object>>) result.get("data");
     					} catch (Exception e) {
     						datalist_categories = new ArrayList<HashMap<String,Object>>();
     						datalist_categories.add((HashMap<String, Object>) result.get("data"));
     					}

     					
            			 if(datalist_categories!=null){
            				 
            				 if(datalist_categories.size()>0){
            					 
            					// Every category is scanned, so if several share the wanted
            					// cat_id, all their items are appended in response order. For
            					// example, data [{cat_id "5", items [a, b]}, {cat_id "7", items
            					// [c]}] with cat_id "5" yields the rows a and b.
            					for (int i = 0; i < datalist_categories.size(); i++) {
            						
            						HashMap<String, Object> catData = datalist_categories.get(i);
            						String myCatId = String.valueOf(catData.get("cat_id"));
            						
            						// equalsIgnoreCase(null) returns false, so a null cat_id from
            						// the intent matches no category and the list stays empty.
            						if(myCatId.equalsIgnoreCase(cat_id)){

	         							@SuppressWarnings("unchecked")
										List<HashMap<String, Object>> datalist_items;
	         	     					try {
	         	     						datalist_items = (java.util.List<HashMap<String, Object>>) catData.get("items");
	         	     					} catch (Exception e) {
	         	     						datalist_items = new ArrayList<HashMap<String,Object>>();
	         	     						datalist_items.add((HashMap<String, Object>) catData.get("items"));
	         	     					}
	         							
	         	     					for (int j = 0; j < datalist_items.size(); j++) {
	         	     						
	         							    menuListObj.add(datalist_items.get(j));
										}
            							
	         	     					
            						}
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
             if(menuListObj.size()>0){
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
