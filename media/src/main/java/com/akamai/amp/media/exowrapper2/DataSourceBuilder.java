package com.akamai.amp.media.exowrapper2;

import android.content.Context;

import com.akamai.exoplayer2.util.AMPPreSettings;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;

/**
 * Builds the data sources and renderers of the player from the request settings in
 * {@link AMPPreSettings} (user agent and HTTP headers).
 */
public final class DataSourceBuilder {

    private DataSourceBuilder() {
    }

    /**
     * @return an HTTP data source factory that sends the set user agent and headers and follows
     * redirects between http and https
     */
    public static HttpDataSource.Factory buildHttpDataSourceFactory() {
        return buildHttpDataSourceFactory(null);
    }

    /**
     * @param transferListener told about each transfer (for example a bandwidth meter), or null
     */
    public static HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener transferListener) {
        AMPPreSettings settings = AMPPreSettings.getPreSettingsInstance();
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setTransferListener(transferListener);
        if (settings.getUserAgent() != null) {
            factory.setUserAgent(settings.getUserAgent());
        }
        setProperties(settings.getHttpHeaders(), factory);
        return factory;
    }

    /**
     * @return a factory for http(s), file, asset and content URIs, whose HTTP requests carry the
     * set user agent and headers
     */
    public static DataSource.Factory buildDataSourceFactory(Context context, TransferListener transferListener) {
        return new DefaultDataSourceFactory(context, transferListener, buildHttpDataSourceFactory(transferListener));
    }

    /**
     * Sends the headers with every request of the factory.
     */
    public static void setProperties(HashMap<String, String> headers, HttpDataSource.Factory factory) {
        if (headers == null || factory == null) return;
        factory.setDefaultRequestProperties(headers);
    }

    /**
     * @param preferExtensionDecoders true to prefer extension decoders over the platform ones
     */
    public static RenderersFactory buildRendererFactory(Context context, boolean preferExtensionDecoders) {
        return new DefaultRenderersFactory(context).setExtensionRendererMode(preferExtensionDecoders
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }
}
