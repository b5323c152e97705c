package com.renmerix.core.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images from URLs through Picasso, scaled down to fit the size asked for, into ImageViews
 * (Picasso drops the earlier request of a recycled list row's view).
 */
public class Imageloader {

    /** Picasso keeps the images, so context and cacheName are not needed. */
    public Imageloader(Context context, String cacheName) {
    }

    /**
     * @param width  target width in pixels
     * @param height target height in pixels
     * @param placeholder drawable shown until the image is loaded, and kept when it cannot be
     */
    public void DisplayImage(String url, Activity activity, ImageView view, int width, int height, int placeholder) {
        boolean none = url == null || url.length() == 0 || url.equals("null");
        Picasso.with(activity).load(none ? null : url).placeholder(placeholder).resize(width, height).centerInside()
                .onlyScaleDown().into(view);
    }
}
