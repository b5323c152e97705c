/*
 * Builds a collapsible category section: the header shows the map's "categoryName" and each tap on
 * it toggles the item frame between VISIBLE and GONE. Under the frame it places one
 * ViewIMobileCatalogItemList per pair of maps taken from data's "item" map's "rows" list.
 * setOnClickVisibility can later remove or restore that toggle, and it always leaves the frame
 * shown.
 */
package com.braneno.imobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.braneno.imobile.R;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;
import java.util.List;

public class ViewIMobileCatalogList extends LinearLayout{
	
	private HashMap<String, Object> data;
	private Context context;
	
	private View v = null;
	private LayoutInflater inflater = null;
	
	private IMobileTextView view_imobile_catalog_txt;
	private LinearLayout view_imobile_catalog_frame;
	
	private ViewIMobileCatalogItemList item_view;
	
	private List<HashMap<String, Object>> rows;
	private int row_no = 0;
	
	public ViewIMobileCatalogList(Context context, HashMap<String, Object> data) {
		super(context);
		
		this.data 			= data;
		this.context 		= context;	
		
		 inflater = (LayoutInflater) context
         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Inflating with a null root drops the layout_* attributes of the XML root, so addView
		 // gives it this layout's default params.
		 v = inflater.inflate(R.layout.view_imobile_catalog_list, null);
		 addView(v);
		 
		 // init must run after v is inflated, because it finds its child views inside v.
		 init();
	}
	
	private void init() {
		view_imobile_catalog_txt 		= (IMobileTextView) v.findViewById(R.id.view_imobile_catalog_txt);
		view_imobile_catalog_frame 		= (LinearLayout) v.findViewById(R.id.view_imobile_catalog_frame);
		
		view_imobile_catalog_txt.setText(String.valueOf(data.get("categoryName")));
		view_imobile_catalog_txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(view_imobile_catalog_frame.getVisibility() == View.VISIBLE) {
					view_imobile_catalog_frame.setVisibility(View.GONE);
				} else {
					view_imobile_catalog_frame.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// data must hold an "item" map with a "rows" list; if either get returns null, this line
		// throws NullPointerException.
		rows = (List<HashMap<String, Object>>) ((HashMap<String, Object>)data.get("item")).get("rows");
		// Two rows per item view, rounded up: 5 rows gives ceil(2.5) = 3 views, and an empty list
		// gives 0.
		row_no = (int) Math.ceil((double)rows.size()/2);
		// i counts item views and ii is the index of the first row in each pair; with 5 rows ii
		// takes 0, 2 and 4, and at 4 the index 5 is out of range, so the second slot is null.
		for(int i = 0, ii = 0; i < row_no; i++,ii+=2) {
			if(ii+1 < rows.size())
				item_view = new ViewIMobileCatalogItemList(context, rows.get(ii), rows.get(ii+1));
			else
				item_view = new ViewIMobileCatalogItemList(context, rows.get(ii), null);
			view_imobile_catalog_frame.addView(item_view);
		}
	}
	
	/**
	 * false removes the header listener so taps no longer collapse the frame; true installs the
	 * same toggle that init sets.
	 */
	public void setOnClickVisibility(boolean on) {
		if(!on) {
			view_imobile_catalog_txt.setOnClickListener(null);
		}else {
			view_imobile_catalog_txt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(view_imobile_catalog_frame.getVisibility() == View.VISIBLE) {
						view_imobile_catalog_frame.setVisibility(View.GONE);
					} else {
						view_imobile_catalog_frame.setVisibility(View.VISIBLE);
					}
				}
			});	
		}
		// The frame is made visible in both cases, so turning the toggle off cannot leave the
		// section collapsed.
		view_imobile_catalog_frame.setVisibility(View.VISIBLE);
	}

}
