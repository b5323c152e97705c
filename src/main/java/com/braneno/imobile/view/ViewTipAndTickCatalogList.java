/*
 * Builds a collapsible tip-and-trick category: the header shows "categoryName" and toggles the
 * frame between VISIBLE and GONE on each tap. The frame then gets one
 * ViewTipAndTrickCatalogItemList per map in data's "item" map's "rows" list, in list order.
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

public class ViewTipAndTickCatalogList extends LinearLayout {
	
	private HashMap<String, Object> data;
	private Context context;
	
	private View v = null;
	private LayoutInflater inflater = null;
	
	private IMobileTextView view_tipandtrick_catalog_txt;
	private LinearLayout view_tipandtrick_catalog_frame;
	
	private ViewTipAndTrickCatalogItemList item_view;
	
	private List<HashMap<String, Object>> rows;
	private int row_no = 0;
	
	public ViewTipAndTickCatalogList(Context context, HashMap<String, Object> data) {
		super(context);
		
		this.data 			= data;
		this.context 		= context;	
		
		inflater = LayoutInflater.from(context);
		v = inflater.inflate(R.layout.view_tipandtick_catalog_list, null);
		// add view
		addView(v);
		
		init();
	}

	private void init() {
		view_tipandtrick_catalog_txt 		= (IMobileTextView) v.findViewById(R.id.view_tipandtrick_catalog_txt);
		view_tipandtrick_catalog_frame 		= (LinearLayout) v.findViewById(R.id.view_tipandtrick_catalog_frame);
		
		view_tipandtrick_catalog_txt.setText(String.valueOf(data.get("categoryName")));
		view_tipandtrick_catalog_txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(view_tipandtrick_catalog_frame.getVisibility() == View.VISIBLE) {
					view_tipandtrick_catalog_frame.setVisibility(View.GONE);
				} else {
					view_tipandtrick_catalog_frame.setVisibility(View.VISIBLE);
				}				
			}
		});
		
		// As in the other catalog list, data needs an "item" map holding a "rows" list, or this
		// throws NullPointerException.
		rows = (List<HashMap<String, Object>>) ((HashMap<String, Object>)data.get("item")).get("rows");
		// One item view per row, not per pair; an empty list leaves the frame with no children.
		for(int i = 0; i < rows.size() ; i++) {
			// The second map is passed as null; the item view's display and click read only the
			// first.
			item_view = new ViewTipAndTrickCatalogItemList(context, rows.get(i), null);		
			view_tipandtrick_catalog_frame.addView(item_view);
		}
	}

}
