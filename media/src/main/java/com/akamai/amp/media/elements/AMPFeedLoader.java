package com.akamai.amp.media.elements;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.utils.LogManager;

/**
 * Downloads a JSON media feed on a background thread, reads it with {@link FeedParser} and hands
 * the resulting {@link MediaResource} to its listener on the main thread.
 */
public class AMPFeedLoader {

    private static final String TAG = "AMPFeedLoader";

    /** Told when the feed is loaded */
    public interface AMPFeedLoaderListener {

        /**
         * @param resource the media of the feed, or null when the feed could not be downloaded or
         *                 read; its URL is null when the feed has no playable source
         */
        void feedLoaded(MediaResource resource);
    }

    private final AMPFeedLoaderListener listener;

    public AMPFeedLoader(AMPFeedLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading the feed.
     * @param feedURL URL of the feed
     */
    public void execute(final String feedURL) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaResource resource = load(feedURL);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.feedLoaded(resource);
                    }
                });
            }
        }, TAG).start();
    }

    private MediaResource load(String feedURL) {
        LogManager.log(TAG, "Loading feed " + feedURL);
        String rawFeed = feedURL == null ? null : HttpDownloader.downloadString(feedURL);
        if (rawFeed == null) {
            LogManager.error(TAG, "The feed could not be downloaded: " + feedURL);
            return null;
        }
        MediaResource resource = new MediaResource();
        new FeedParser().loadFeedFromString(rawFeed, resource);
        return resource;
    }
}
