/*
 * Loads a list of interests over HTTP and shows each as a checkbox row in the given ListView,
 * ticking rows whose id is a key of the selected map. The constructor binds one shared row list to
 * the inner adapter and registers this object as the connection's listener. fetchingData empties
 * the rows and sends the request, and the connection later calls onHttpSuccess or onHttpError.
 * Success appends the "data" rows to that shared list and redraws; failure shows a dialog, and
 * both outcomes call onCloseLoadingFrame. getView reads the selected map, so setSelected needs a
 * map before rows are bound.
 */
package com.braneno.imobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.renmerix.core.http.UtilHttpConnection;
import com.renmerix.core.io.CacheObj;
import com.braneno.imobile.R;
import com.braneno.imobile.json.JSONParser;
import com.braneno.imobile.util.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ListAdapterInterest implements UtilHttpConnection.OnHttpListener {
  private final boolean LOGGER = false;
  private Context context;
  private CacheObj cache;
  private UtilHttpConnection connection;
  private JSONParser json;
  private HashMap<String, Object> result;
  private OnInterestFeedListener listener;
  private ListAdapter adapter;
  private List<HashMap<String, Object>> interestListObj;
  private HashMap<String, String> selectedObj;
  private ListView listViewObj;
  private int cache_timeout; 
  /**
   * Built on the thread that constructs this object, so onHttpError posts its dialog work to that
   * thread's looper.
   */
  Handler handler = new Handler();
  
  public ListAdapterInterest(Context context, ListView listViewObj, CacheObj cache, int cache_timeout){
    this.cache = cache;
    this.context = context; 
    this.listViewObj = listViewObj;
    this.cache_timeout = cache_timeout;
    // The adapter holds this same list object, and onHttpSuccess adds into it, so it must be
    // filled in place and never replaced.
    this.interestListObj = new ArrayList<HashMap<String, Object>>();
    this.adapter = new ListAdapter(this.context, R.layout.row_interest, this.interestListObj);
    this.listViewObj.setAdapter(adapter);
    /*  init obj   */
    this.connection = new UtilHttpConnection(this.context);
    this.connection.setOnHttpListener(this);
    // The cache is optional; with a null cache the connection is set up without one.
    if(this.cache!=null){
      this.connection.setCache(this.cache, context.getString(R.string.cache_name), this.cache_timeout);
    }
  }
  
  public void setSelected(HashMap<String, String> selectedObj){
    this.selectedObj = selectedObj;
  }
  
  public void setListener(OnInterestFeedListener listener){
    this.listener = listener;
  }
  
  public void fetchingData(boolean clearCache){
    // Clearing and notifying before the request removes the previous rows while the new load runs.
    interestListObj.clear();
    adapter.notifyDataSetChanged();
    connection.clearCache(clearCache);
    this.connection.setMethod(UtilHttpConnection.METHOD_GET);
    StringBuffer url = new StringBuffer();
    url.append("https://interest-service.example/api/interest/list");
    url.append("?");
    url.append("accesstoken=YOUR_ACCESS_TOKEN&");
    url.append("secret=YOUR_SECRET");
    // "getInterest" is the key handed back as connection_key, which onHttpSuccess does not check.
    this.connection.setURL(url.toString(), "getInterest");
    if(this.cache!=null){
      this.connection.setCache(this.cache, context.getString(R.string.cache_name), this.cache_timeout);
    }
    this.connection.send(false);
  }
  
  class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private List<HashMap<String, Object>> items;
    Context context;
    public ListAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      this.context = context;
    }
    @Override
    public int getCount() {
      return this.items.size();
    }
    @Override
    public HashMap<String, Object> getItem(int position) {
      return this.items.get(position);
    }
    @Override
    public long getItemId(int position) {
      return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      ViewHolder holder;
      if (v == null) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.row_interest, null);
        holder = new ViewHolder();
        holder.row_interest_checkbox = (CheckBox) v.findViewById(R.id.row_interest_checkbox);
        v.setTag(holder);
      } else
        holder = (ViewHolder) v.getTag();
      HashMap<String, Object> item = this.items.get(position);
      if (item != null) {
        /*** binding  **********/
        if(selectedObj.containsKey(String.valueOf(item.get("id")))){
          holder.row_interest_checkbox.setChecked(true);
        }else{
          holder.row_interest_checkbox.setChecked(false);
        }
        holder.row_interest_checkbox.setText(String.valueOf(item.get("interest_name")));
        // The id string is kept on the checkbox so the click handler reads the id of the row
        // currently bound to this recycled view.
        holder.row_interest_checkbox.setTag(String.valueOf(item.get("id")));
        /******  event listener  **********************/
        holder.row_interest_checkbox.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            CheckBox check = (CheckBox)v;
            if(listener!=null){
              listener.onFeedClick(String.valueOf(v.getTag()), check.isChecked());
            }
          }
        });
      }
      return v;
    }
  }
  /*****   holder   *******************/
  static class ViewHolder {
    CheckBox row_interest_checkbox;
  }
  

  
  @Override
  public void onHttpError(final String msg) {
    // Closes the loading frame first, then maps two known message texts to localized dialogs and
    // shows any other text as is.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        if(listener!=null){
          listener.onCloseLoadingFrame();
        }
        if(String.valueOf(msg).equalsIgnoreCase("Please, Connect the internet!")){
          Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_01), context.getString(R.string.btn_ok));
        }else if(String.valueOf(msg).equalsIgnoreCase("Server is not responding.")){
          Global.openIClubDialogType_1(context, context.getString(R.string.main_menu_title_001), context.getString(R.string.error_msg_02), context.getString(R.string.btn_ok));
        }else{
          Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_002), String.valueOf(msg), context.getString(R.string.btn_ok));
        }
      }
    });
  }
  @Override
  public void onHttpSuccess(String data, String connection_key) {
    final String dataObj = data;
    ((Activity)context).runOnUiThread(new Runnable() {
      @SuppressWarnings("unchecked")
      public void run() {
        try {
          json = new JSONParser(context, dataObj);
          result = json.convertJson2HashMap();
          // Rows are used only when both the transport "res-code" and the service "code" are
          // "200"; a missing key becomes "null" through String.valueOf and fails the test.
          if(String.valueOf(result.get("res-code")).equalsIgnoreCase("200")){
            if(String.valueOf(result.get("code")).equalsIgnoreCase("200")){
              List<HashMap<String, Object>> interest = null;
              try{
                // If "data" is missing the result is null, and if it is not a List the cast throws
                // and an empty list is used; either way no rows are added.
                interest = (List<HashMap<String, Object>>)result.get("data");
              }catch (Exception e) {
                interest = new ArrayList<HashMap<String,Object>>();
              }
              if(interest!=null && interest.size() > 0){
                for (int i = 0; i < interest.size(); i++) {
                  interestListObj.add(interest.get(i));
                }
              }
            }else{
              Global.openDialogCommonType_1(context, context.getString(R.string.iclub_btn_register), String.valueOf(result.get("message")), context.getString(R.string.btn_ok));
            }
          }else{
            Global.openDialogCommonType_1(context, context.getString(R.string.iclub_btn_register), String.valueOf(result.get("res-description")), context.getString(R.string.btn_ok));
          }
        } catch (JSONException e) {
          Global.openDialogCommonType_1(context, context.getString(R.string.iclub_btn_register), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
        } catch(Exception e){
          Global.openDialogCommonType_1(context, context.getString(R.string.iclub_btn_register), context.getString(R.string.error_msg_20), context.getString(R.string.btn_ok));
        }
        // Only notifies when rows exist; fetchingData already reported the clear, so an empty
        // result shows an empty list.
        if(interestListObj.size() > 0){
          adapter.notifyDataSetChanged();
        }
        if(listener!=null){
          listener.onCloseLoadingFrame();
        }
      }
    });
  }
  
  public static interface OnInterestFeedListener {
    public abstract void onFeedClick(String id, boolean isChecked);
    public abstract void onCloseLoadingFrame();
  }
}
