/*
 * Shows one row per contact backup with device name, contact count, creation date and imei, each
 * read through Global.validateHashMapStrObj. A tap passes the row to onFeedClick only when both
 * "vcard_download" and "vcard_name" are non-empty, otherwise an error dialog is shown; a long
 * press passes the row to onFeedLongClick. Counting and lookup use the list given to the
 * constructor, so callers change that list and then notify the adapter.
 */
package com.braneno.imobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;
import java.util.List;

public class ListAdapterRestoreContact extends ArrayAdapter<HashMap<String, Object>> {
  private Context context;
  private List<HashMap<String, Object>> dataFeedListObj;
  private OnContactRestoreListener listener;
  /*  constructor   **********/
  public ListAdapterRestoreContact(Context context, int textViewResourceId, List<HashMap<String, Object>> items) {
    super(context, textViewResourceId, items);
    this.context = context;
    // The caller's list is kept by reference and read directly by getCount, getItem and getView.
    this.dataFeedListObj = items;
  }
  
  public void setListener(OnContactRestoreListener listener){
    this.listener = listener;
  }
  
  @Override
  public int getCount() {
    return dataFeedListObj.size();
  }

  @Override
  public HashMap<String, Object> getItem(int position) {
    return dataFeedListObj.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.row_restore_contact, null);
      holder = new ViewHolder();
      holder.row_contact_name = (IMobileTextView) convertView.findViewById(R.id.row_contact_name);
      holder.row_contact_count = (IMobileTextView) convertView.findViewById(R.id.row_contact_count);
      holder.row_contact_date = (IMobileTextView) convertView.findViewById(R.id.row_contact_date);
      holder.row_contact_imei = (IMobileTextView) convertView.findViewById(R.id.row_contact_imei);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Final so the click handlers built below capture the row bound at this position.
    final HashMap<String, Object> row = dataFeedListObj.get(position);
    if (row != null) {
      // Built as prefix, amount, suffix with spaces, so a "contact_amount" of 12 gives
      // contact_msg4, then "12", then contact_msg1.
      String msgCount = context.getString(R.string.contact_msg4) + " " + Global.validateHashMapStrObj(row, "contact_amount") + " " + context.getString(R.string.contact_msg1);
      String imei = context.getString(R.string.contact_msg3) + " : " + Global.validateHashMapStrObj(row, "imei");
      holder.row_contact_name.setText(Global.validateHashMapStrObj(row, "device_name"));
      holder.row_contact_count.setText(msgCount);
      holder.row_contact_date.setText(Global.validateHashMapStrObj(row, "created_date"));
      holder.row_contact_imei.setText(imei);
    }
    // Background and both listeners are set on every bind, so a recycled view always acts on its
    // current row.
    convertView.setBackgroundResource(R.drawable.row_iclub_bg);
    convertView.setOnLongClickListener(new View.OnLongClickListener(){
      @Override
      public boolean onLongClick(View v) {
        if(listener!=null){
          listener.onFeedLongClick(row);
        }
        // Returning true consumes the long click, so the row's click does not also fire.
        return true;
      }
    });
    convertView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        String urlFile = Global.validateHashMapStrObj(row, "vcard_download");
        String vcard_name = Global.validateHashMapStrObj(row, "vcard_name");
        // Both a download url and a file name are needed before the row is passed on; with either
        // empty only the error dialog appears.
        if(!urlFile.isEmpty() && !vcard_name.isEmpty()){
          if(listener!=null){
            listener.onFeedClick(row);
          }
        }else{
          Global.openDialogCommonType_1(context, context.getString(R.string.main_menu_title_003), context.getString(R.string.error_msg_15), context.getString(R.string.btn_ok));
        }
      }
    });
    
    return convertView;
  }
  public static interface OnContactRestoreListener {
    public void onFeedClick(HashMap<String, Object> selectedObj);
    public void onFeedLongClick(HashMap<String, Object> selectedObj);
  }
  
  static class ViewHolder {
    IMobileTextView row_contact_name, row_contact_count, row_contact_date, row_contact_imei;
  }
}
