/*
 * Builds the ExoPlayer DownloadManager and the DownloadsTracker once per process and keeps both in
 * static fields, so every later session reuses them. Before the manager is built, older action
 * files in the download directory are moved into the download index. The parallel-download limit
 * is applied only when the manager is first built. For example, a session that sets 5 after
 * another session has built the manager leaves the first limit unchanged.
 */
package com.akamai.amp.downloader;

import android.content.Context;

import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Log;
import com.akamai.amp.media.exowrapper2.DataSourceBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * Holds the shared download manager and the downloads tracker
 */
public class DownloadSession {
    public LocalPathProvider localPathProvider;
    /**
     * Static and shared by every session, as is the tracker below, which the session that creates
     * this manager sets.
     */
    public static DownloadManager downloadManager;
    public static DownloadsTracker downloadsTracker;
    public DataSource.Factory dataSource;
    private int maxParallelDownloads = 3;

    public void initDownloadManager(Context context, LocalPathProvider pathProvider) {

        // Set on every call, even when the shared manager already exists, so each session can
        // reach its own path provider.
        this.localPathProvider = pathProvider;

        // The manager is static, so sessions on different threads check and create it under the
        // class lock.
        synchronized (DownloadSession.class) {
            if (downloadManager == null) {
                DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(localPathProvider.getDatabaseProvider());
                // Pending entries from the "actions" file are added as not completed, while
                // entries from "tracked_actions" below are added as completed.
                upgradeActionFile( "actions", downloadIndex, /* addNewDownloadsAsCompleted= */ false);
                upgradeActionFile( "tracked_actions", downloadIndex, /* addNewDownloadsAsCompleted= */ true);

                // Downloads run on a fixed pool of six threads; the tracker below gets its own
                // HTTP data source factory, separate from the manager's.
                downloadManager = new DownloadManager(
                        context,
                        localPathProvider.getDatabaseProvider(),
                        localPathProvider.getDownloadCache(),
                        DataSourceBuilder.buildHttpDataSourceFactory(),
                        Executors.newFixedThreadPool(/* nThreads= */ 6));

                downloadManager.setMaxParallelDownloads(maxParallelDownloads);

                downloadsTracker = new DownloadsTracker(
                        context,
                        DataSourceBuilder.buildHttpDataSourceFactory(),
                        downloadManager);
            }
        }
    }

    /**
     * Takes effect only if called before initDownloadManager creates the shared manager.
     */
    public void setMaxParallelDownloads(int maxParallelDownloads) {
        this.maxParallelDownloads = maxParallelDownloads;
    }

    private void upgradeActionFile(String fileName, DefaultDownloadIndex downloadIndex,
                                   boolean addNewDownloadsAsCompleted)
    {

        try {
            // deleteOnFailure removes the action file if it cannot be upgraded, so a bad file is
            // not read again.
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(localPathProvider.getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    /* deleteOnFailure= */ true,
                    addNewDownloadsAsCompleted);

        } catch (IOException e) {

            // The failure is only logged, so the download manager is still created.
            Log.e(DownloadSession.class.getSimpleName(), "Failed to upgrade action file: " + fileName, e);
        }

    }
}
