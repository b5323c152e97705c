/*
 * Shows a single tip-and-trick entry as a full-width row with the map's "title". A tap opens the
 * tip screen through Global, passing entry_id and title taken from the first data map.
 */
package com.braneno.imobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class ViewTipAndTrickCatalogItemList extends LinearLayout {
	
	private final String TAG = "Tip&Trick";
	
	private View v = null;
	private LayoutInflater inflater = null;
	
	private IMobileTextView view_tipandtrick_catalog_title;
	private HashMap<String, Object> data_1;
	private Context context;

	public ViewTipAndTrickCatalogItemList(Context context, HashMap<String, Object> data_1, HashMap<String, Object> data_2) {
		super(context);
		
		this.context = context;
		this.data_1 = data_1;
		
		inflater = LayoutInflater.from(context);
		v = inflater.inflate(R.layout.view_tipandtrick_catalog_item, null);
		
		// Because v was inflated with a null root, its XML layout params are dropped, so full
		// width and content height are set here.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		addView(v, params);
		
		init();
	}
	
	private void init() {
		view_tipandtrick_catalog_title = (IMobileTextView) v.findViewById(R.id.view_tipandtrick_catalog_title);
		view_tipandtrick_catalog_title.setText(String.valueOf(data_1.get("title")));
		
		v.setBackgroundResource(R.drawable.row_tipandtrickmenu_bg);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// String.valueOf sends the string "null" for a missing entry_id or title.
				Global.openServiceTipAndTrickActivity(context, String.valueOf(data_1.get("entry_id")), String.valueOf(data_1.get("title")));
			}
		});
	}
}
