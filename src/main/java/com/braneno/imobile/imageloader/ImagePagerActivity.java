/*
 * Reads the URL array and the start index from the intent and feeds them to an AdapterViewFlipper
 * through the inner adapter. Touches on the flipper go to a GestureDetector, and each fling moves
 * one picture. Every page is a new ImageView showing a placeholder, filled by MyImageloader at
 * screen width.
 */
package com.braneno.imobile.imageloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.braneno.imobile.R;

/**
 * Shows the full pictures of a gallery, one at a time; a swipe goes to the next or the previous one.
 * The caller puts the picture URLs and the index to start at into the intent.
 */
public class ImagePagerActivity extends Activity {

    /**
     * The intent extra keys; callers must put their data under these exact strings.
     */
    public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
    public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

    AdapterViewFlipper image_pager;
    String[] imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        imageUrls = getIntent().getStringArrayExtra(IMAGES);
        // A missing extra becomes an empty array, so the adapter reports 0 pictures instead of
        // failing on null.
        if (imageUrls == null) {
            imageUrls = new String[0];
        }
        // Gives the loader the application context; it keeps the first one it receives.
        MyImageloader.getInstance().init(this);

        image_pager = (AdapterViewFlipper) findViewById(R.id.image_pager);
        image_pager.setAdapter(new ImagePagerAdapter());
        // Starts at the index the caller gave, or at 0 when there is none.
        image_pager.setDisplayedChild(getIntent().getIntExtra(IMAGE_POSITION, 0));

        final GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector follow the rest of the gesture;
                // with false, onFling would never be reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A negative velocityX is a leftward fling, which shows the next picture. With
                // three URLs at position 2, a leftward fling does nothing.
                int position = image_pager.getDisplayedChild();
                // The pager stops at both ends instead of wrapping around.
                if (velocityX < 0 && position < imageUrls.length - 1) {
                    image_pager.showNext();
                } else if (velocityX > 0 && position > 0) {
                    image_pager.showPrevious();
                }
                return true;
            }
        });
        image_pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is the touch result, so a down event is consumed and the
                // later moves of the gesture reach the detector.
                return swipe.onTouchEvent(event);
            }
        });
    }

    private class ImagePagerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return imageUrls[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built for every call and convertView is ignored, so a page never shows
            // a stale picture.
            ImageView img = new ImageView(ImagePagerActivity.this);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The placeholder stays when the entry is "null" or the picture can't be loaded.
            img.setImageResource(R.drawable.bg_imobile_phone);
            // Width is the screen width in pixels and height is 0, so the loader keeps the
            // picture's aspect ratio.
            MyImageloader.getInstance().start(imageUrls[position], img,
                    getResources().getDisplayMetrics().widthPixels, 0);
            return img;
        }
    }
}
