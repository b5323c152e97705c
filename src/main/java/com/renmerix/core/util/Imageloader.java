package com.renmerix.core.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the UI thread, scaled down to about the size asked for, and puts
 * them into ImageViews whose tag is still that URL (list rows get recycled).
 */
public class Imageloader {

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /** Images are kept in memory only, shared by all loaders, so context and cacheName are not needed. */
    public Imageloader(Context context, String cacheName) {
    }

    /**
     * @param width  target width in pixels
     * @param height target height in pixels, 0 to scale by width only
     * @param placeholder drawable shown until the image is loaded, and kept when it cannot be
     */
    public void DisplayImage(final String url, final Activity activity, final ImageView view,
                             final int width, final int height, final int placeholder) {
        final String cacheKey = url + "#" + width + "x" + height;
        Bitmap cached = memoryCache.get(cacheKey);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholder);
        if (url == null || url.length() == 0 || url.equals("null")) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url, width, height);
                if (bitmap != null) memoryCache.put(cacheKey, bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(view.getTag())) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
                in.close();
            } finally {
                connection.disconnect();
            }
            byte[] data = bytes.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (width > 0 && options.outWidth / (sample * 2) >= width
                    && (height <= 0 || options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
