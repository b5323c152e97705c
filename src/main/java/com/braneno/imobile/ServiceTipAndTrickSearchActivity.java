/*
 * Shows tips and tricks for the current device model, fetched from a remote service. onCreate sets
 * up the views and adapter in init, then starts ExecuteConection, which posts the device name off
 * the UI thread and parses the JSON reply into nested maps. On success the first data entry
 * decides the path: if it reports a direct match, the tip screen opens at once. Otherwise each
 * catalog is drawn as a view, and its rows are copied into two lists that feed the
 * AutoCompleteTextView search. ListAdapter shows filtered rows, and each row opens its entry when
 * tapped.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.PostOkHttp;
import com.braneno.imobile.view.ViewTipAndTickCatalogList;
import com.braneno.imobile.widget.IMobileTextView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ServiceTipAndTrickSearchActivity extends Activity{
	String TAG = "Tip&Trick";
	Activity activity;
	LinearLayout service_catalog_body_frame, service_tipandtrick_search_error_page;
	ScrollView scrv_device;
	AutoCompleteTextView search_device;
	IMobileTextView service_tipandtrick_search_error_msg;
	private Spannable wordtoSpan; 
	private List<ViewTipAndTickCatalogList> view_list;	
	private JSONParser json;
	private ViewTipAndTickCatalogList list;
	private HashMap<String, Object> result;
	/**
	 * Set only in onPostExecute from the reply's "data" list; it stays null until a successful
	 * reply arrives.
	 */
	private List<HashMap<String, Object>> data = null;
	/**
	 * Backing list given to the adapter at construction; the adapter's items field later points to
	 * filter results instead.
	 */
	private List<HashMap<String, Object>> dataFeedListObj;
	/**
	 * Unfiltered copy of every row; the filter always searches this list, so typing more or fewer
	 * characters can widen the matches as well as narrow them.
	 */
	private List<HashMap<String, Object>> mydataFeedListObj;
	private ListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_service_tipandtrick_search);
		
		Map<String, String> eventactionmenu = new HashMap<String, String>();
		eventactionmenu.put("page", "service tipantrick");
		FlurryAgent.logEvent("open feature" , eventactionmenu);

		// init must come first because the background task's callbacks use the views and adapter
		// it creates.
		init();
		new ExecuteConection().execute("");
	}
	
	private void render(){
		// Only the first entry is read for the match flags; an empty or null list throws here,
		// which onPostExecute's catch turns into the generic error dialog.
		HashMap<String, Object> catData = data.get(0);
		String strFound = String.valueOf(catData.get("found"));
		String strEntryId = String.valueOf(catData.get("entry_id"));
		String strTitle = String.valueOf(catData.get("title"));
		// A direct match for this device opens the tip right away; otherwise the catalog is shown
		if(strFound.equalsIgnoreCase("true")){
			Global.openServiceTipAndTrickActivity(activity,strEntryId,strTitle);
		}else{
			scrv_device.setVisibility(View.VISIBLE);	
			service_catalog_body_frame.setVisibility(View.VISIBLE);
			renderListView();
			renderAutoCompleteTextView(data);
		}
	}
	
	/**
	 * Flattens every catalog's rows into both search lists. For example, two catalogs with 3 and 2
	 * rows add 5 maps to each list.
	 */
	private void renderAutoCompleteTextView(List<HashMap<String, Object>> data){
		List<HashMap<String, Object>> datalist_rows;
		if(data != null){
			if(data.size() > 0){
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> catData = data.get(i);
					HashMap<String, Object> catObj = (HashMap<String, Object>) catData.get("item"); 
					try {
						// The cast fails when "rows" is not a list, and it also fails when "item"
						// is absent; the catch then wraps the entry's own top-level "rows" value
						// as a single-element list.
						datalist_rows = (List<HashMap<String, Object>>) catObj.get("rows");
					} catch (Exception e) {
						datalist_rows = new ArrayList<HashMap<String,Object>>();
						datalist_rows.add((HashMap<String, Object>) catData.get("rows"));
					} 
					for (int j = 0; j < datalist_rows.size(); j++) {
						dataFeedListObj.add(datalist_rows.get(j));
						mydataFeedListObj.add(datalist_rows.get(j));
					}
				} 
				Log.d(TAG, "dataFeedListObj:"+dataFeedListObj.toString());
			}
		}
	}
	
	private void renderListView(){
		// Every catalog gets its own view, appended in data order; the last one created is also
		// left in the list field.
		view_list = new ArrayList<ViewTipAndTickCatalogList>(); 
		if(data != null){
			if(data.size() > 0){
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> catData = data.get(i);
					list = new ViewTipAndTickCatalogList(this, catData);
					view_list.add(list);
					service_catalog_body_frame.addView(list);
				}
			}
		}
	}
 
	/**
	 * Shows the error panel with the server's header message, read through
	 * Global.validateHashMapStrObj.
	 */
	public void rendererror(HashMap<String, Object> header){ 
		service_tipandtrick_search_error_page.setVisibility(View.VISIBLE); 
		String strMessage = Global.validateHashMapStrObj(header, "message");
		wordtoSpan = new SpannableString(strMessage);
		// The span runs from the raw message length to the end of the text.
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF13274A), String.valueOf(header.get("message")).length(), wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		service_tipandtrick_search_error_msg.setText(wordtoSpan); 
	}
		
	private void init(){
		activity = this;
	    
		// The action bar title is found by its platform resource id; findViewById returns null if
		// that id is missing, and the styling below is then skipped.
		int titleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionbar_title = (TextView) findViewById(titleId);
		if (actionbar_title != null) {
			actionbar_title.setTextColor(0xFFFFFFFF);
			actionbar_title.setTypeface(Global.setActionBarFont(this)); 
			actionbar_title.setTextSize(18);
			actionbar_title.setPadding(0, 10, 0, 0);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		getActionBar().setTitle(getString(R.string.service_menu_007));
		getActionBar().setIcon(R.drawable.btn_home);
		
		scrv_device = (ScrollView)findViewById(R.id.scrv_device);
		service_catalog_body_frame = (LinearLayout)findViewById(R.id.service_catalog_body_frame);
		service_tipandtrick_search_error_page = (LinearLayout)findViewById(R.id.service_tipandtrick_search_error_page);
		service_tipandtrick_search_error_msg = (IMobileTextView)findViewById(R.id.service_tipandtrick_search_error_msg);
		search_device = (AutoCompleteTextView)findViewById(R.id.search_device);
		
		scrv_device.setVisibility(View.GONE);
		service_catalog_body_frame.setVisibility(View.GONE);
		service_tipandtrick_search_error_page.setVisibility(View.GONE); 
		dataFeedListObj = new ArrayList<HashMap<String,Object>>();
		mydataFeedListObj = new ArrayList<HashMap<String,Object>>();
		adapter = new ListAdapter(activity, R.layout.row_tipandtrick_list, dataFeedListObj);
		// Suggestions start after one typed character.
		search_device.setThreshold(1);
		search_device.setAdapter(adapter); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean bln = false;
		switch (item.getItemId()) {
		// The home icon was enabled as Up in init; it simply closes this screen.
		case android.R.id.home:
			finish();
			bln = true;
			break;
		default:
			bln = super.onOptionsItemSelected(item);
		}
		return bln;
	}
	
	private void onSetProgressVisibility(boolean bln){
		setProgressBarIndeterminateVisibility(bln);
	}
	
	private class ExecuteConection extends
			AsyncTask<String, Void, HashMap<String, Object>> {
 
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			onSetProgressVisibility(true);
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... param) {

			try { 
				PostOkHttp postOkHttp = new PostOkHttp();
				// Posts the device name as "model" and asks for at most 100 entries.
				RequestBody formBody = new FormEncodingBuilder()
						.add("model", Global.getDeviceName())
						.add("limit", String.valueOf(100))
						.build();
				String response = postOkHttp.post("https://api.tips-service.example/tipandtrick/model", formBody);
				json = new JSONParser(ServiceTipAndTrickSearchActivity.this, response);
				result = json.convertJson2HashMap();  
				Log.e("result"," "+String.valueOf(result));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("error"," "+e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			try {  
				if (String.valueOf(result.get("res-code"))
						.equalsIgnoreCase("200")) {
					HashMap<String, Object> header = (HashMap<String, Object>) result
							.get("header");
					if (String.valueOf(header.get("code"))
							.equalsIgnoreCase("200")) { 
						ServiceTipAndTrickSearchActivity.this.data = (List<HashMap<String, Object>>) result
								.get("data");
						render();
					} else {
						rendererror(header); 
					}
				} else if (String.valueOf(result.get("res-description")).equalsIgnoreCase("null")) { 
					Global.openDialogCommonType_1(
							activity,
							activity.getString(R.string.main_menu_title_003),
							activity.getString(R.string.error_msg_20),
							activity.getString(R.string.btn_ok));
				} else {
					Global.openDialogCommonType_1(
							activity,
							activity.getString(R.string.main_menu_title_003),
							String.valueOf(result.get("res-description")),
							activity.getString(R.string.btn_ok));
				}
			} catch (Exception e) {
				Global.openDialogCommonType_1(activity,
						activity.getString(R.string.main_menu_title_003),
						activity.getString(R.string.error_msg_20),
						activity.getString(R.string.btn_ok));
			}
			// Refreshes the dropdown only once render has filled the search lists from a non-empty
			// data list.
			if(data != null){
				if(data.size() > 0){
					adapter.notifyDataSetChanged();
				}
			}
			onSetProgressVisibility(false);
		}
	}
	
	/**
	 * Adapter for the search dropdown; items starts as the activity's backing list and is replaced
	 * by each non-empty filter result.
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		private List<HashMap<String, Object>> items;
		Context context;
		String TAG = "Tip&Trick";

		public ListAdapter(Context context,
				int textViewResourceId,
				List<HashMap<String, Object>> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id is only meaningful within the current filtered list.
			return position;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			int positions = position;
			// New rows are inflated once and keep a ViewHolder in their tag; recycled rows reuse
			// that holder and skip findViewById.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_tipandtrick_list, null);

				holder = new ViewHolder();
				holder.row_tipandtrick_menutext = (IMobileTextView) v
						.findViewById(R.id.row_tipandtrick_menutext);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			if(items.size() > 0){
				final HashMap<String, Object> rowData = items
						.get(positions);
				Log.d(TAG, "getView: newsFeedListObj:"+rowData.get("title")+" | position :"+positions);
				if (rowData != null) {
					holder.row_tipandtrick_menutext.setText(String.valueOf(rowData.get("title")));
					holder.row_tipandtrick_menutext.setTag(String.valueOf(rowData.get("title")));
					v.setBackgroundResource(R.drawable.row_tipandtrickmenu_bg);
					// The listener is reset on every bind, so a recycled row opens the entry it
					// now shows, not the one it first held.
					v.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							Global.openServiceTipAndTrickActivity(context,String.valueOf(rowData.get("entry_id")),String.valueOf(rowData.get("title")));
						}
					});
				}
			}
			return v;
		}

		Filter nameFilter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<HashMap<String, Object>> matchedRows = new ArrayList<HashMap<String, Object>>();
				// Stays null when the constraint is null, and publishResults then leaves the list
				// untouched.
				FilterResults results = null;
				if(mydataFeedListObj != null){
					if(constraint != null){
						if(mydataFeedListObj.size() > 0){
							for (int i = 0; i < mydataFeedListObj.size(); i++) {
								String myTitle = String.valueOf(mydataFeedListObj.get(i).get("title"));
								// Each title is tested against the lowercased typed text;
								// compareString also strips spaces from both sides.
								if(compareString(myTitle, constraint.toString().toLowerCase())){
									matchedRows.add(mydataFeedListObj.get(i));
								}
							}
						}
						results = new FilterResults();
						results.values = matchedRows;
						results.count = matchedRows.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if(results != null){
					if(results.count > 0){
						// Only a non-empty match list replaces items. Zero matches invalidate the
						// dropdown but keep the previous items.
						items = (ArrayList<HashMap<String, Object>>) results.values;
						notifyDataSetChanged();
					}else{
						notifyDataSetInvalidated();
					}
				}

			}
		};

		@Override
		public Filter getFilter() {
			return nameFilter;
		}
		
		// Case- and space-insensitive substring match
		private boolean compareString(String original, String compare){
			String myOriginal = original.replace(" ", "").toLowerCase();
			String myCompare = compare.replace(" ", "").toLowerCase();
			return myOriginal.matches("(.*)" + Pattern.quote(myCompare) + "(.*)");
		}
	}
	
	/**
	 * Static, so it holds no reference to the activity; it caches the single text view of a row.
	 */
	static class ViewHolder {
		IMobileTextView row_tipandtrick_menutext;
	}
}
