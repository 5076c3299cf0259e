/*
 * Runs downloads as an Android foreground service, using the one static DownloadManager that
 * DownloadSession creates, so a DownloadSession must have run initDownloadManager before the
 * service asks for its manager. While downloads run, the service shows a progress notification
 * built by a lazily created helper. A listener added to that manager posts a separate notification
 * each time a download completes or fails. Job scheduling uses the platform scheduler on API 21
 * and above.
 */
package com.akamai.amp.downloader;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.akamai.amp.R;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class AmpDownloadService extends DownloadService {

    /**
     * Job id for PlatformScheduler; the foreground progress notification uses id 1, and terminal
     * notifications start from id 2.
     */
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    private DownloadNotificationHelper downloadNotificationHelper;

    /**
     * The channel id matches the one given to the notification helper below; the final 0 means the
     * channel gets no description resource.
     */
    public AmpDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.exo_download_notification_channel_name,
                0);
    }

    /**
     * Created on first use and then reused, so the progress and terminal notifications share one
     * helper and channel.
     */
    public DownloadNotificationHelper getDownloadNotificationHelper(){

        if(downloadNotificationHelper==null)
            downloadNotificationHelper = new DownloadNotificationHelper(this,"download_channel");

        return downloadNotificationHelper;
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        // Reads the static manager from DownloadSession and adds a terminal-state listener to it
        // before handing it to the service.
        DownloadManager downloadManager = DownloadSession.downloadManager;
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        this, getDownloadNotificationHelper(), FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Below API 21 this returns null, so no scheduler is used.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @NonNull
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads) {
        return getDownloadNotificationHelper().buildProgressNotification(
                this,
                R.drawable.ic_download,
                /* contentIntent= */ null,
                /* message= */ null,
                downloads);
    }

    /**
     * Displays notifications for download completion / failure.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {

            // The application context is kept so the listener does not hold the service context.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, @Nullable Exception finalException) {

            Notification notification;

            // Only the completed and failed states post a notification; every other state returns
            // early.
            if (download.state == Download.STATE_COMPLETED) {

                notification = notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.drawable.ic_download_done,
                                null,
                                Util.fromUtf8Bytes(download.request.data));

            } else if (download.state == Download.STATE_FAILED) {

                notification = notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.drawable.ic_download_done,
                                null,
                                Util.fromUtf8Bytes(download.request.data));

            } else {
                return;
            }

            // The id grows by one after each post, so each completion or failure gets its own
            // notification rather than replacing the last one or the progress notification.
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }
    }

}
