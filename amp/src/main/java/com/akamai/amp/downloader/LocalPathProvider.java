package com.akamai.amp.downloader;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Where downloads are kept: the download index database, the download folder in the app's
 * storage and the cache that holds the downloaded media. A cache folder can be opened by one
 * cache at a time, so the database and the cache are shared by every provider in the process;
 * offline playback reads the downloaded media from the same cache.
 */
public class LocalPathProvider {

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private static DatabaseProvider databaseProvider;
    private static File downloadDirectory;
    private static Cache downloadCache;

    public LocalPathProvider(Context context) {
        synchronized (LocalPathProvider.class) {
            if (databaseProvider == null) {
                databaseProvider = new ExoDatabaseProvider(context.getApplicationContext());
            }
            if (downloadDirectory == null) {
                downloadDirectory = context.getExternalFilesDir(null);
                if (downloadDirectory == null) {
                    downloadDirectory = context.getFilesDir();
                }
            }
        }
    }

    public DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    public File getDownloadDirectory() {
        return downloadDirectory;
    }

    public Cache getDownloadCache() {
        synchronized (LocalPathProvider.class) {
            if (downloadCache == null) {
                downloadCache = new SimpleCache(new File(downloadDirectory, DOWNLOAD_CONTENT_DIRECTORY), new NoOpCacheEvictor(), databaseProvider);
            }
            return downloadCache;
        }
    }

    /**
     * @return the cache that holds the downloaded media, or null when no download was set up in
     * this process
     */
    public static Cache getSharedDownloadCache() {
        synchronized (LocalPathProvider.class) {
            return downloadCache;
        }
    }

    /**
     * Releases the cache; the next {@link #getDownloadCache()} opens it again.
     */
    public void releaseCache() {
        synchronized (LocalPathProvider.class) {
            if (downloadCache != null) {
                downloadCache.release();
                downloadCache = null;
            }
        }
    }
}
