// Stand-in for ImageLoader of libs-for-android (an image loading library), which no package
// registry serves: a small loader that fetches an image URL on a background thread, decodes it
// with BitmapFactory and sets it on the ImageView on the main thread.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each uncached bind starts its own thread, with no limit on how many run at once, where the
 * library queues requests behind a task limit. bind has no ERROR result here, unlike the library's
 * BindResult, so a failure is reported only through the callback.
 */
public final class ImageLoader {

    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    /**
     * OK: the image was cached and is already set; LOADING: it is being fetched.
     */
    public enum BindResult {
        OK, LOADING
    }

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

    /**
     * The URL last bound to each view: a list row reused for another item must not receive the
     * image of the item it showed before.
     */
    private final Map<ImageView, String> _bound = new WeakHashMap<ImageView, String>();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader() {
    }

    public BindResult bind(final ImageView view, final String url, final Callback callback) {
        _bound.put(view, url);

        Bitmap cached = cache.get(url);
        if (cached != null) {
            // Set now and again, with the callback, after bind returns, as a fetched image is:
            // callers put their placeholder and spinner up after binding.
            view.setImageBitmap(cached);
            deliver(view, url, cached, callback);
            return BindResult.OK;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = fetch(url);
                    cache.put(url, bitmap);
                    deliver(view, url, bitmap, callback);
                } catch (final Exception e) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!url.equals(_bound.get(view))) return;
                            if (callback != null) callback.onImageError(view, url, e);
                        }
                    });
                }
            }
        }).start();

        return BindResult.LOADING;
    }

    private void deliver(final ImageView view, final String url, final Bitmap bitmap, final Callback callback) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!url.equals(_bound.get(view))) return;
                view.setImageBitmap(bitmap);
                if (callback != null) callback.onImageLoaded(view, url);
            }
        });
    }

    private static Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
