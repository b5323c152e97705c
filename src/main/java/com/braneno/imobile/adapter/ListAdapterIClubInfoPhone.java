/*
 * Shows a list of phone entries. The constructor binds an inner ArrayAdapter to the ListView over
 * a list this class owns, and setData copies the caller's rows into that list and refreshes the
 * view.
 */
package com.braneno.imobile.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braneno.imobile.R;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * สำหรับการจัดการ ListView หน้า iClub Info Phone
 */
public class ListAdapterIClubInfoPhone {

	private Context context;
	/**
	 * Owned here and handed to the adapter, which reads this same list object as its items.
	 */
	private List<HashMap<String, Object>> phoneListObj;
	private ListView listViewObj;
	private ListAdapter adapter;

	public ListAdapterIClubInfoPhone(Context context, ListView listViewObj) {
		this.context = context;
		this.listViewObj = listViewObj;
		this.phoneListObj = new ArrayList<HashMap<String, Object>>();
		this.adapter = new ListAdapter(this.context,
				R.layout.row_iclubinfo_phone, this.phoneListObj);
		this.listViewObj.setAdapter(this.adapter);
	}

	/**
	 * Copies element references one by one, so later adds or removes on the caller's list do not
	 * change the rows, though the maps themselves are shared. data must not be null, since its
	 * size is read right away.
	 */
	public void setData(List<HashMap<String, Object>> data) {
		this.phoneListObj.clear();
		this.adapter.notifyDataSetChanged();
		for (int i = 0; i < data.size(); i++) {
			this.phoneListObj.add(data.get(i));
		}

		// The clear above was already reported, so empty data leaves the list empty.
		if (this.phoneListObj.size() > 0) {
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Class holder
	 */
	static class ViewHolder {
		IMobileTextView iclubinfo_text_phone_imei, iclubinfo_text_phone_model;
	}

	/**
	 * Adapter
	 */
	class ListAdapter extends ArrayAdapter<HashMap<String, Object>> {

		Context context;

		private List<HashMap<String, Object>> items;

		public ListAdapter(Context context, int textViewResourceId,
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
			return position;
		}

		/**
		 * Model text comes from iseries_text and the serial from product_serial after an "IMEI: "
		 * prefix. A missing key shows as "null". A null item is only logged, so a recycled view
		 * keeps its earlier text.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_iclubinfo_phone, null);
				holder = new ViewHolder();

				holder.iclubinfo_text_phone_imei = (IMobileTextView) v.findViewById(R.id.iclubinfo_text_phone_imei);
				holder.iclubinfo_text_phone_model = (IMobileTextView) v.findViewById(R.id.iclubinfo_text_phone_model);

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			HashMap<String, Object> item = items.get(position);
			if (item != null) {
				holder.iclubinfo_text_phone_model.setText(String.valueOf(item.get("iseries_text")));
				holder.iclubinfo_text_phone_imei.setText("IMEI: " + item.get("product_serial"));
			}else {
				Log.e("test","o = null ");
			}

			return v;
		}
	}

}
