package com.akamai.amp.poster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.utils.LogManager;

/**
 * An image shown over the player, such as the media's poster while the stream starts. The image is
 * downloaded on a background thread and shown on the main thread.
 */
public class Poster extends ImageView {

    private static final String TAG = "Poster";

    private String url;

    public Poster(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Downloads the image at the URL and shows it. A later call replaces an image still loading.
     */
    public void loadPoster(final String posterUrl) {
        this.url = posterUrl;
        if (posterUrl == null || posterUrl.isEmpty()) return;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = HttpDownloader.download(posterUrl);
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPoster(posterUrl, bitmap);
                    }
                });
            }
        }, TAG).start();
    }

    private void showPoster(String posterUrl, Bitmap bitmap) {
        if (!posterUrl.equals(url)) return;
        if (bitmap == null) {
            LogManager.error(TAG, "The poster could not be loaded: " + posterUrl);
            return;
        }
        setImageBitmap(bitmap);
        LogManager.log(TAG, "Poster shown: " + posterUrl + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * @return the URL of the image last asked for
     */
    public String getUrl() {
        return url;
    }
}
