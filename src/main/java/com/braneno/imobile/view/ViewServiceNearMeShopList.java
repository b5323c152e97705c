/*
 * Builds one shop row from a data map. The tag and discount views are hidden. The thumbnail is
 * loaded from "cover" at the size of the shop placeholder icon. The title and category are shown
 * with colored prefix labels. A tap on the row opens the shop detail screen through Global with
 * entry_id, title and cat_name.
 */
package com.braneno.imobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renmerix.core.util.Imageloader;
import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.widget.IMobileTextView;

import java.util.HashMap;

public class ViewServiceNearMeShopList extends RelativeLayout {
	
	private HashMap<String, Object> data;
	private Context context;
	private Imageloader imgLoader;
	
	private View v = null;
	private LayoutInflater inflater = null;
	
	private ImageView row_iclub_thumbnail;
	private IMobileTextView row_iclub_title;
	private IMobileTextView row_iclub_desc;
	private IMobileTextView row_iclub_discount;
	private ImageView row_iclub_tag;
	
	private Bitmap thumb_bmp = null;
	private int width_template 		= 0;
	private int height_template 	= 0;

	public ViewServiceNearMeShopList(Context context, HashMap<String, Object> data) {
		super(context);
		
		this.data 			= data;
		this.context 		= context;
		
		// The placeholder bitmap is decoded here only for its width and height, which are later
		// passed to DisplayImage as the target size.
		thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_imobile_shop);
		width_template = thumb_bmp.getWidth();
		height_template = thumb_bmp.getHeight();
		
		// The loader is built with the cache name from the string resources.
		imgLoader 			= new Imageloader(this.context, this.context.getString(R.string.cache_name));
		
		 inflater = (LayoutInflater) context
	         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 v = inflater.inflate(R.layout.row_iclub_list, null);
		 // add View
		 addView(v);

		 init();
	}

	private void init() {
		row_iclub_tag = (ImageView) v.findViewById(R.id.row_iclub_tag);
		row_iclub_thumbnail = (ImageView) v.findViewById(R.id.row_iclub_thumbnail);
		row_iclub_title = (IMobileTextView) v.findViewById(R.id.row_iclub_title);
		row_iclub_desc = (IMobileTextView) v.findViewById(R.id.row_iclub_desc);
		row_iclub_discount = (IMobileTextView) v.findViewById(R.id.row_iclub_discount);
		
		row_iclub_tag.setVisibility(View.GONE);
		row_iclub_discount.setVisibility(View.GONE);
		
		row_iclub_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// String.valueOf turns a missing "cover" key into the text "null" rather than a null tag.
		row_iclub_thumbnail.setTag(String.valueOf(data.get("cover")));
		// The placeholder shown first is the same resource that is passed as the last argument to
		// DisplayImage.
		row_iclub_thumbnail.setImageResource(R.drawable.ic_imobile_shop);
		// load image
		imgLoader.DisplayImage(String.valueOf(data.get("cover")), (Activity)context, row_iclub_thumbnail, width_template, height_template, R.drawable.ic_imobile_shop);
		
		Spannable wordtoSpan = new SpannableString(context.getString(R.string.service_shop_03) + " " + data.get("title"));
		// The grey span runs from the end of the prefix to the end of the text, covering the space
		// and the title: a 6-character prefix and the title "Abc" give a 10-character text and a
		// span of [6, 10).
		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF4C4C4C), // color
				context.getString(R.string.service_shop_03).length(), wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		row_iclub_title.setText(wordtoSpan);
		
		Spannable wordtoSpan1 = new SpannableString(context.getString(R.string.service_shop_04) + " " + data.get("cat_name"));
		// Here it is the other way round: the black span covers only the prefix [0, prefix
		// length), and the category name keeps the view's default color.
		wordtoSpan1.setSpan(new ForegroundColorSpan(Color.BLACK), // color
				0, 
				context.getString(R.string.service_shop_04).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		row_iclub_desc.setText(wordtoSpan1);
		
		v.setBackgroundResource(R.drawable.row_iclub_bg);
		// The background and click listener go on the inflated child v, not on this RelativeLayout
		// itself.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Missing keys reach the activity as the string "null".
				Global.openServiceShopDetailActivity(context, String.valueOf(data.get("entry_id")), String.valueOf(data.get("title")), String.valueOf(data.get("cat_name")));
			}
		});
	}
}
