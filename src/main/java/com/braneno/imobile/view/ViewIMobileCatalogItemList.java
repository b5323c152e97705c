/*
 * Lays out one row of up to two catalog entries, each with a title, a picture loaded through the
 * shared MyImageloader instance, and a click that opens the catalog detail screen for that entry's
 * id and title. The constructor reads the placeholder picture's size, initializes the shared
 * loader with the Activity, inflates the layout and then calls init. init sizes the row to the
 * full screen width and each entry to a share of it, all at the placeholder's height. data_1 must
 * be non-null. When data_2 is null, the second slot stays invisible but keeps its space.
 */
package com.braneno.imobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.imageloader.MyImageloader;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class ViewIMobileCatalogItemList extends LinearLayout {
	private final String TAG = "imobile";
	private View v = null;
	private LayoutInflater inflater = null;
	private Imageloader imgLoader;
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;
	
	private LinearLayout view_imobile_catalog_btn;
	private LinearLayout view_imobile_catalog_btn_1;
	private ImageView view_imobile_catalog_img_1;
	private IMobileTextView view_imobile_catalog_title_1;
	private LinearLayout view_imobile_catalog_btn_2;
	private ImageView view_imobile_catalog_img_2;
	private IMobileTextView view_imobile_catalog_title_2;
	private Context context;
	private HashMap<String, Object> data_1;
	private HashMap<String, Object> data_2;
	
	public ViewIMobileCatalogItemList(Context context, HashMap<String, Object> data_1, HashMap<String, Object> data_2) {
		super(context);
		this.context = context;
		this.data_1 = data_1;
		this.data_2 = data_2;
		
		// The placeholder is decoded only for its size. Its height becomes the height of the row
		// and of both entries, and both values become the loader's target size.
		this.thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.bg_imobile_phone);
		this.width_template = thumb_bmp.getWidth();
		this.height_template = thumb_bmp.getHeight();
		// The shared loader is initialized again for every row with this Activity, so the context
		// must be an Activity or the cast fails.
		MyImageloader.getInstance().init((Activity)this.context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.view_imobile_catalog_item, null);
		addView(v);
		init();
	}
	
	private void init(){
		view_imobile_catalog_btn_1 = (LinearLayout)v.findViewById(R.id.view_imobile_catalog_btn_1);
		view_imobile_catalog_btn_2 = (LinearLayout)v.findViewById(R.id.view_imobile_catalog_btn_2);
		view_imobile_catalog_btn = (LinearLayout)v.findViewById(R.id.view_imobile_catalog_btn);
		
		int screen_width = Global.getScreenWidth(context);
		// Each entry takes half the screen minus 19. For example, a 480-wide screen gives 240 - 16
		// - 3 = 221 per entry.
		int share_width = (screen_width/2)-16-3;
		view_imobile_catalog_btn.setLayoutParams(new LinearLayout.LayoutParams(screen_width, height_template));
		view_imobile_catalog_btn_1.setLayoutParams(new LinearLayout.LayoutParams(share_width, height_template));
		// The padding values are raw pixels, not dp.
		view_imobile_catalog_btn_1.setPadding(8, 8, 8, 8);
		view_imobile_catalog_btn_2.setLayoutParams(new LinearLayout.LayoutParams(share_width, height_template));
		view_imobile_catalog_btn_2.setPadding(8, 8, 8, 8);
		
		view_imobile_catalog_title_1 = (IMobileTextView)v.findViewById(R.id.view_imobile_catalog_title_1);
		// A missing "title" key shows the text "null".
		view_imobile_catalog_title_1.setText(String.valueOf(data_1.get("title")));
		view_imobile_catalog_btn_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The entry id and title are read from data_1 when the click happens, not when the
				// row is built.
				Global.openIMobileCatalogDetailActivity(context, String.valueOf(data_1.get("entry_id")), String.valueOf(data_1.get("title")));
			}
		});
		
		view_imobile_catalog_img_1 = (ImageView)v.findViewById(R.id.view_imobile_catalog_img_1);
		view_imobile_catalog_img_1.setImageResource(R.drawable.bg_imobile_phone);
		view_imobile_catalog_img_1.setTag(String.valueOf(data_1.get("picture")));
		// The tag set above carries the same URL string that is passed to the loader here.
		MyImageloader.getInstance().start(String.valueOf(data_1.get("picture")), view_imobile_catalog_img_1 , width_template, height_template);
		
		
		// The second entry gets its title, click and picture only when data_2 is present.
		// Otherwise its views keep their layout defaults.
		if(data_2 != null){
			view_imobile_catalog_btn_2.setVisibility(View.VISIBLE);
			view_imobile_catalog_title_2 = (IMobileTextView)v.findViewById(R.id.view_imobile_catalog_title_2);
			view_imobile_catalog_title_2.setText(String.valueOf(data_2.get("title")));
			view_imobile_catalog_btn_2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Global.openIMobileCatalogDetailActivity(context, String.valueOf(data_2.get("entry_id")), String.valueOf(data_2.get("title")));
				}
			});
			
			view_imobile_catalog_img_2 = (ImageView)v.findViewById(R.id.view_imobile_catalog_img_2);
			view_imobile_catalog_img_2.setImageResource(R.drawable.bg_imobile_phone);
			view_imobile_catalog_img_2.setTag(String.valueOf(data_2.get("picture")));
			MyImageloader.getInstance().start(String.valueOf(data_2.get("picture")), view_imobile_catalog_img_2 , width_template, height_template);
		}else{
			// INVISIBLE, unlike GONE, keeps the slot's width, so a lone first entry stays at its
			// half-width position.
			view_imobile_catalog_btn_2.setVisibility(View.INVISIBLE);
		}
	}
}
