package example;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.akamai.amp.downloader.AmpDownloadService;
import com.akamai.amp.downloader.DownloadSession;
import com.akamai.amp.downloader.LocalPathProvider;
import com.google.android.exoplayer2.offline.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The host's part of downloads: Robolectric records the Intents that start a service but runs no
 * service, so each Intent sent to {@link AmpDownloadService} is handed here to a running instance
 * of it (created on the first one, destroyed once it stopped itself), as Android would. The
 * device's network is connected and validated, which the downloader requires before it
 * downloads.
 */
public final class DownloadHost {

    private static Application application;
    private static int handled;
    private static ServiceController<AmpDownloadService> service;
    private static int startId;

    private DownloadHost() {
    }

    /** Makes the active network connected and validated. */
    public static void prepare() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Hands the Intents started since the last call to the download service. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            handled = 0;
            service = null;
        }
        List<Intent> started = Shadows.shadowOf(app).getAllStartedServices();
        while (handled < started.size()) {
            Intent intent = started.get(handled++);
            if (intent.getComponent() == null
                    || !AmpDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(AmpDownloadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Ends the download state that a process keeps (the shared download manager, the download
     * cache and the service's hold on the manager), as the end of the app's process would: each
     * test is a new app.
     */
    public static void reset() throws Exception {
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (DownloadSession.downloadManager != null) {
            DownloadSession.downloadManager.release();
            DownloadSession.downloadManager = null;
        }
        if (LocalPathProvider.getSharedDownloadCache() != null) {
            new LocalPathProvider(RuntimeEnvironment.getApplication()).releaseCache();
        }
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        for (String name : new String[] {"databaseProvider", "downloadDirectory"}) {
            Field field = LocalPathProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
