/*
 * Builds one recommended-app tile from a map of app fields: a placeholder icon that the loader
 * replaces from "app_icon", plus the name, company and subcategory texts. The constructor records
 * the map and the listener, reads the placeholder icon's size, inflates the row layout and calls
 * init. init also sizes the frame from the icon width and keeps those layout params in param,
 * which setMargin later edits. A tap anywhere on the tile hands the whole map back to the
 * listener.
 */
package com.braneno.imobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class ViewFreeAppRecommended extends RelativeLayout {
	private HashMap<String, Object> app;
	private RelativeLayout row_freeapp_recommended_frame;
	private ImageView row_freeapp_recommended_thumbnail;
	private IMobileTextView row_freeapp_recommended_title;
	private IMobileTextView row_freeapp_recommended_company_name;
	private IMobileTextView row_freeapp_recommended_subcategory;
	
	private View v = null;
	private LayoutInflater inflater = null;
	private Imageloader imgLoader;
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	private Context context;

	private RelativeLayout.LayoutParams param = null;
	private OnViewFreeAppRecommendedListener listener;
	
	public ViewFreeAppRecommended(Context context, HashMap<String, Object> app, OnViewFreeAppRecommendedListener listener) {
		super(context);
		this.app = app;
		this.context = context;
		this.listener = listener;

		// The placeholder is decoded only for its width and height, which are passed to the loader
		// as the target size.
		this.thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.freeapps_appsicon);
		this.width_template = thumb_bmp.getWidth();
		this.height_template = thumb_bmp.getHeight();

        this.imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.row_recommended, null);
        addView(v);
        init();
	}
	private void init(){
		row_freeapp_recommended_frame = (RelativeLayout)v.findViewById(R.id.row_freeapp_recommended_frame);
		row_freeapp_recommended_thumbnail = (ImageView)v.findViewById(R.id.row_freeapp_recommended_thumbnail);
		row_freeapp_recommended_title = (IMobileTextView)v.findViewById(R.id.row_freeapp_recommended_title);
		row_freeapp_recommended_company_name = (IMobileTextView)v.findViewById(R.id.row_freeapp_recommended_company_name);
		row_freeapp_recommended_subcategory = (IMobileTextView)v.findViewById(R.id.row_freeapp_recommended_subcategory);
		
		// Each value is read with String.valueOf, so a missing key shows or requests the text
		// "null" rather than failing.
		row_freeapp_recommended_thumbnail.setTag(String.valueOf(app.get("app_icon")));
		row_freeapp_recommended_thumbnail.setImageResource(R.drawable.freeapps_appsicon);
    	// The cast requires an Activity context. The placeholder resource is also passed as the
    	// loader's fallback.
    	imgLoader.DisplayImage(String.valueOf(app.get("app_icon")), (Activity)context, row_freeapp_recommended_thumbnail , width_template, height_template, R.drawable.freeapps_appsicon);
    	
    	row_freeapp_recommended_title.setText(String.valueOf(app.get("app_name")));
    	row_freeapp_recommended_company_name.setText(String.valueOf(app.get("company_name")));
    	row_freeapp_recommended_subcategory.setText(String.valueOf(app.get("subcategory_name")));

    	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.freeapps_appsicon);
    	int bmp_width = bmp.getWidth();
    	
    	// The frame is the icon width plus 15 when Global reports a screen width of exactly 320,
    	// and plus 18 otherwise. For example, a 72-pixel icon gives 87 or 90.
    	if(Global.getScreenWidth(context) == 320){
			param = new RelativeLayout.LayoutParams(bmp_width + 15, LayoutParams.WRAP_CONTENT);
		}else{
			param = new RelativeLayout.LayoutParams(bmp_width + 18, LayoutParams.WRAP_CONTENT);
		}
    	// param is kept as a field so setMargin can change these same params after construction.
    	row_freeapp_recommended_frame.setLayoutParams(param);
    	
    	// The listener is set on the whole inflated view, not only on the frame, so the text area
    	// is tappable too.
    	v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onRecommendedClick(app);
			}
		});
	}
	
	/**
	 * Only call this after construction, since param exists only once init has run. Both values
	 * are given in dp and converted to pixels, and they change the params object already attached
	 * to the frame.
	 */
	public void setMargin(int left, int right){
		param.leftMargin = Global.convertDP2PX(left);
		param.rightMargin = Global.convertDP2PX(right);
	}

	public static interface OnViewFreeAppRecommendedListener{
		public void onRecommendedClick(HashMap<String, Object> app);
	}
}
