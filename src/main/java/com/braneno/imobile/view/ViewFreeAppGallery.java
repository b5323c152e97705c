/*
 * Builds one gallery tile that shows a placeholder image, has the image loader fetch the thumbnail
 * URL into it, and shows a play button only for video tiles. The constructor stores every
 * argument, reads the placeholder's pixel size, inflates the layout and only then calls init,
 * which depends on those fields being set. A click on the frame reaches the listener either as the
 * video URL or as the thumbnail URL with its position, chosen by the same type test that sets the
 * button's visibility.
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

public class ViewFreeAppGallery extends RelativeLayout {
	public static String VIEW_TYPE_VDO = "vdo";
	public static String VIEW_TYPE_IMG = "img";
	
	private View v = null;
	private LayoutInflater inflater = null;
	private OnViewFreeAppGalleryListener listener;

	private RelativeLayout view_freeappdetail_gallery_frame;
	private ImageView view_freeappdetail_gallery_thumbnail;
	private Imageloader imgLoader;
	private Bitmap thumb_bmp = null;
	private int width_template = 0;
	private int height_template = 0;

	private ImageView view_freeappdetail_gallery_btn_play;
	private Context context;
	private int bg_resource;
	private String thumbnail_url;
	private String type;
	private String vdo_url;
	private int img_position;
	

	public ViewFreeAppGallery(Context context,String thumbnail_url, int bg_resource, String type, String vdo_url, int img_position, OnViewFreeAppGalleryListener listener){
		super(context);
		this.context = context;
		this.bg_resource = bg_resource;
		this.thumbnail_url = thumbnail_url;
		this.type = type;
		this.vdo_url = vdo_url;
		this.img_position = img_position;
		this.listener = listener;
		// The placeholder is decoded only to learn its pixel size, and its width later becomes the
		// loader's target width. decodeResource returns null for a resource it cannot decode, so
		// bg_resource must name a bitmap image.
		this.thumb_bmp = BitmapFactory.decodeResource(this.context.getResources(), bg_resource);
		this.width_template = thumb_bmp.getWidth();
		this.height_template = thumb_bmp.getHeight();

		this.imgLoader = new Imageloader(this.context, this.context.getString(R.string.cache_name));
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.view_freeapps_detail_gallery, null);
        addView(v);
        
        init();
	}

	private void init(){
		view_freeappdetail_gallery_frame = (RelativeLayout)v.findViewById(R.id.view_freeappdetail_gallery_frame);
		view_freeappdetail_gallery_frame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		view_freeappdetail_gallery_thumbnail = (ImageView)v.findViewById(R.id.view_freeappdetail_gallery_thumbnail);
		view_freeappdetail_gallery_thumbnail.setImageResource(bg_resource);
		// The tag holds exactly the string handed to the loader on the next line. String.valueOf
		// turns a null URL into the text "null".
		view_freeappdetail_gallery_thumbnail.setTag(String.valueOf(thumbnail_url));
		// The width is the placeholder's width and the height is passed as 0. The cast requires
		// the view to be built with an Activity context.
		imgLoader.DisplayImage(String.valueOf(thumbnail_url), (Activity)context, view_freeappdetail_gallery_thumbnail , width_template, 0, bg_resource);
		
       	view_freeappdetail_gallery_btn_play = (ImageView)v.findViewById(R.id.view_freeappdetail_gallery_btn_play);
       	// The comparison ignores case, so "VDO" also counts as video. Any other value, "img" or ""
       	// included, hides the button with GONE so it takes no space. A null type throws here.
       	if(type.equalsIgnoreCase(VIEW_TYPE_VDO)){
       		view_freeappdetail_gallery_btn_play.setVisibility(View.VISIBLE);
       	}else{
       		view_freeappdetail_gallery_btn_play.setVisibility(View.GONE);
       	}
       	
       	view_freeappdetail_gallery_frame.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener, clicks are ignored.
				if(listener != null){
					// This repeats the test from init, so a tile that shows the play button always
					// reports a video click.
					if(type.equalsIgnoreCase(VIEW_TYPE_VDO)){
						listener.onVDOClick(vdo_url);
					}else{
						listener.onImageClick(thumbnail_url, img_position);
					}
				}
			}
		});
	}
	
	/**
	 * Implemented by the screen that builds the tiles; each tile calls exactly one of these
	 * methods per click.
	 */
	public static interface OnViewFreeAppGalleryListener{
		public void onVDOClick(String vdo_url);
		public void onImageClick(String thumbnail_url, int img_position);
	}
}
