package com.braneno.imobile.imageloader;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads pictures into ImageViews through Picasso. The view keeps the placeholder the caller set
 * until the picture arrives, and its tag is left alone.
 */
public class MyImageloader {

    private static MyImageloader instance;

    private Context context;

    private MyImageloader() {
    }

    public static synchronized MyImageloader getInstance() {
        if (instance == null) {
            instance = new MyImageloader();
        }
        return instance;
    }

    public void init(Activity activity) {
        if (context == null) {
            context = activity.getApplicationContext();
        }
    }

    /**
     * Loads url scaled to width x height; a 0 dimension keeps the aspect ratio.
     */
    public void start(String url, ImageView view, int width, int height) {
        if (url == null || url.trim().isEmpty() || url.equalsIgnoreCase("null")) {
            return;
        }
        RequestCreator request = Picasso.with(context != null ? context : view.getContext()).load(url).noPlaceholder();
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        } else if (width > 0 || height > 0) {
            request.resize(Math.max(width, 0), Math.max(height, 0));
        }
        request.into(view);
    }
}
