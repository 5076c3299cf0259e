package com.akamai.amp.uimobile.generic.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preview shown above the seek bar while the user scrubs: the thumbnail image of the target
 * position and its time. Images are fetched off the main thread and kept in a memory cache. A URL
 * may name a region of a sprite sheet with a media fragment, as WebVTT thumbnail tracks do:
 * "sprite.jpg#xywh=160,0,160,90".
 */
public class ThumbnailContainer extends FrameLayout {

    private static final String TAG = "ThumbnailContainer";
    private static final int CACHE_SIZE = 32;

    private final LruCache<String, Bitmap> cache = new LruCache<>(CACHE_SIZE);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService loader;
    private ImageView thumbnailImage;
    private TextView targetTime;
    private String requestedUrl;

    public ThumbnailContainer(Context context) {
        super(context);
    }

    public ThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the image and time label. Called once the overlay binds this container.
     */
    public void inflateThumbnailContainer() {
        removeAllViews();
        thumbnailImage = new ImageView(getContext());
        thumbnailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbnailImage.setAdjustViewBounds(true);
        addView(thumbnailImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        targetTime = new TextView(getContext());
        targetTime.setTextColor(Color.WHITE);
        targetTime.setBackgroundColor(0x99000000);
        addView(targetTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows the time of the position being scrubbed to, for example "1:15".
     */
    public void updateTargetTime(String time) {
        if (targetTime != null) {
            targetTime.setText(time);
        }
    }

    public CharSequence getTargetTime() {
        return targetTime == null ? null : targetTime.getText();
    }

    /**
     * Shows the image at the URL: at once from the cache, else after it has been fetched. Only the
     * latest request is shown when several are in flight.
     */
    public void updateThumbnailImage(final String url) {
        if (url == null || thumbnailImage == null) {
            return;
        }
        requestedUrl = url;
        Bitmap cached = cache.get(url);
        if (cached != null) {
            thumbnailImage.setImageBitmap(cached);
            return;
        }
        if (loader == null) {
            loader = Executors.newSingleThreadExecutor();
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            return;
                        }
                        cache.put(url, bitmap);
                        if (url.equals(requestedUrl) && thumbnailImage != null) {
                            thumbnailImage.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearThumbnailImage() {
        requestedUrl = null;
        if (thumbnailImage != null) {
            thumbnailImage.setImageDrawable(null);
        }
    }

    /**
     * Empties the image cache, for example when a new stream starts.
     */
    public void clearMemory() {
        cache.evictAll();
        clearThumbnailImage();
    }

    public String getRequestedUrl() {
        return requestedUrl;
    }

    public ImageView getThumbnailImage() {
        return thumbnailImage;
    }

    private static Bitmap fetch(String url) {
        String address = url;
        int[] region = null;
        int fragment = url.indexOf("#xywh=");
        if (fragment >= 0) {
            address = url.substring(0, fragment);
            region = parseRegion(url.substring(fragment + "#xywh=".length()));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null || region == null) {
                return bitmap;
            }
            int x = Math.min(region[0], bitmap.getWidth() - 1);
            int y = Math.min(region[1], bitmap.getHeight() - 1);
            int w = Math.min(region[2], bitmap.getWidth() - x);
            int h = Math.min(region[3], bitmap.getHeight() - y);
            return Bitmap.createBitmap(bitmap, x, y, w, h);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Thumbnail not loaded from " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int[] parseRegion(String value) {
        String[] parts = value.split(",");
        if (parts.length != 4) {
            return null;
        }
        int[] region = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                region[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return region[2] > 0 && region[3] > 0 ? region : null;
    }
}
