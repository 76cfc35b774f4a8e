/*
 * Puts a bitmap into an ImageView. A cached bitmap for the url is used at once; otherwise the
 * default resource is shown while a new thread downloads and decodes the url, caches the result
 * and posts it to the main looper to be set. The cache belongs to the loader instance and is
 * shared by all its threads.
 */
package com.elraro.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the default image at once, then the image fetched from its url off the main thread.
 */
public class AsynImageLoader {

    /**
     * A concurrent map, because worker threads write while the main thread reads; entries are
     * never removed.
     */
    private final Map<String, Bitmap> mCache = new ConcurrentHashMap<String, Bitmap>();
    private final Handler mHandler;

    public AsynImageLoader(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void showImageAsyn(final ImageView imageView, final String url,
            int defaultRes, boolean skipCache) {
        // skipCache forces a new download, and its result still replaces the cached entry.
        Bitmap cached = skipCache ? null : mCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(defaultRes);
        new Thread() {

            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // A body that does not decode gives null, which leaves the default image and
                    // caches nothing.
                    if (bitmap != null) {
                        mCache.put(url, bitmap);
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
