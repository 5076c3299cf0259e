/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library.
 *
 * Request: submitRequestWithConfiguration sends an HTTP GET to the ad server URL of the
 * configuration, with the request appended as query parameters (AdRequestConfiguration.buildUrl):
 *   nw=<network id>&prof=<profile>&csid=<site section>&caid=<video asset>&vdur=<seconds>
 *   &ssz=<W>x<H>&<key>=<value> (one per key-value, bidder key-values included)
 *   &slot=<customId>,<adUnit>,<timePosition> (one per slot the app asked for)
 * Response (HTTP 2xx, JSON; slots in any order, "ads" played in the order given):
 *   {"slots": [
 *     {"customId": "pre1", "adUnit": "preroll", "timePosition": 0,
 *      "ads": [{"adId": 101, "creativeId": 9101, "url": "ad1.mp4", "duration": 5,
 *               "width": 640, "height": 360}]},
 *     {"customId": "mid1", "adUnit": "midroll", "timePosition": 30, "ads": [...]},
 *     {"customId": "post1", "adUnit": "postroll", "timePosition": 60, "ads": [...]}]}
 *   adUnit is preroll, midroll or postroll; timePosition in seconds (default 0); creativeId
 *   defaults to adId, width/height to 0; url is resolved against the request URL; duration in
 *   seconds. A failed request, a non-2xx answer or a document that does not parse completes the
 *   request with success "false" and the reason as message.
 * Playing a slot: slotStarted, then per ad: adBufferingStart, a GET of the creative URL,
 * adBufferingEnd, then adImpression and, after the ad's duration on the main looper's clock,
 * adImpressionEnd; a creative that cannot be fetched fires error (slotCustomId, adId, message)
 * and the next ad plays. slotEnded after the last ad. pause/resume hold and restart the ad's clock
 * (resume fires adResume). All events are fired on the main looper and logged (tag FreeWheel).
 */
package tv.freewheel.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.extension.ExtensionManager;
import tv.freewheel.extension.IExtension;
import tv.freewheel.utils.Logger;

/** Stand-in: one ad request, its slots and its events (formats above). */
public class AdContext implements IAdContext {
    final Constants constants = new Constants();
    final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int networkId;
    private final Map<String, List<IEventListener>> listeners = new HashMap<>();
    private final List<Slot> slots = new ArrayList<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final List<IExtension> extensions = new ArrayList<>();
    private Activity activity;
    ViewGroup displayBase;
    volatile boolean disposed;
    private int timeoutMillis = 10000;

    AdContext(Context context, int networkId) {
        this.context = context;
        this.networkId = networkId;
    }

    @Override
    public IConstants getConstants() {
        return constants;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void registerVideoDisplayBase(ViewGroup base) {
        displayBase = base;
    }

    @Override
    public void setParameter(String name, String value, IConstants.ParameterLevel level) {
        parameters.put(name, value);
        Logger.log(1, "setParameter " + name + "=" + value + " (" + level + ")");
    }

    /** Click detection is on unless the parameter was set to "false". */
    boolean isClickDetectionOn() {
        return !"false".equals(parameters.get(constants.PARAMETER_CLICK_DETECTION()));
    }

    @Override
    public synchronized void addEventListener(String eventName, IEventListener listener) {
        List<IEventListener> list = listeners.get(eventName);
        if (list == null) listeners.put(eventName, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    void fire(String type, HashMap<String, Object> data) {
        if (disposed) return;
        List<IEventListener> targets;
        synchronized (this) {
            List<IEventListener> list = listeners.get(type);
            targets = list == null ? new ArrayList<IEventListener>() : new ArrayList<>(list);
        }
        Event event = new Event(type, data);
        Logger.log(1, "event " + event);
        for (IEventListener l : targets) l.run(event);
    }

    @Override
    public void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds) {
        final String url = configuration.buildUrl(networkId);
        timeoutMillis = timeoutSeconds > 0 ? (int) (timeoutSeconds * 1000) : timeoutMillis;
        Logger.log(1, "submitRequest " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Slot> parsed = null;
                String error = null;
                try {
                    parsed = parse(get(url), url);
                } catch (IOException | JSONException | RuntimeException e) {
                    error = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                final List<Slot> result = parsed;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            slots.clear();
                            slots.addAll(result);
                            Logger.log(1, "request complete: " + result.size() + " slots " + result);
                        } else {
                            Logger.log(2, "request failed: " + message);
                        }
                        HashMap<String, Object> data = new HashMap<>();
                        data.put(constants.INFO_KEY_SUCCESS(), String.valueOf(result != null));
                        data.put(constants.INFO_KEY_MESSAGE(), message == null ? "" : message);
                        fire(constants.EVENT_REQUEST_COMPLETE(), data);
                    }
                });
            }
        }, "FreeWheel-request").start();
    }

    private List<Slot> parse(String body, String requestUrl) throws JSONException, IOException {
        JSONArray array = new JSONObject(body).getJSONArray("slots");
        List<Slot> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            String adUnit = s.getString("adUnit");
            IConstants.TimePositionClass tpc;
            if (adUnit.equals(constants.ADUNIT_PREROLL())) tpc = IConstants.TimePositionClass.PREROLL;
            else if (adUnit.equals(constants.ADUNIT_MIDROLL())) tpc = IConstants.TimePositionClass.MIDROLL;
            else if (adUnit.equals(constants.ADUNIT_POSTROLL())) tpc = IConstants.TimePositionClass.POSTROLL;
            else throw new JSONException("unknown adUnit " + adUnit);
            Slot slot = new Slot(this, s.getString("customId"), tpc, s.optDouble("timePosition", 0));
            JSONArray ads = s.optJSONArray("ads");
            for (int j = 0; ads != null && j < ads.length(); j++) {
                JSONObject a = ads.getJSONObject(j);
                int adId = a.getInt("adId");
                String creativeUrl = new URL(new URL(requestUrl), a.getString("url")).toString();
                CreativeRendition rendition = new CreativeRendition(a.optInt("creativeId", adId),
                        a.optInt("width", 0), a.optInt("height", 0), creativeUrl);
                slot.ads.add(new AdInstance(slot, adId, a.getDouble("duration"), rendition));
            }
            result.add(slot);
        }
        return result;
    }

    /** GET of the URL; the body as UTF-8 text, or IOException on a non-2xx answer. */
    String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
        List<ISlot> result = new ArrayList<>();
        for (Slot s : slots) if (s.getSlotTimePositionClass() == timePositionClass) result.add(s);
        Collections.sort(result, new Comparator<ISlot>() {
            @Override
            public int compare(ISlot a, ISlot b) {
                return Double.compare(a.getTimePosition(), b.getTimePosition());
            }
        });
        return result;
    }

    @Override
    public ISlot getSlotByCustomId(String customId) {
        for (Slot s : slots) if (s.getCustomId().equals(customId)) return s;
        return null;
    }

    @Override
    public void setVideoState(IConstants.VideoState state) {
        Logger.log(1, "setVideoState " + state);
    }

    @Override
    public void setActivityState(IConstants.ActivityState state) {
        Logger.log(1, "setActivityState " + state);
        HashMap<String, Object> data = new HashMap<>();
        data.put("activityState", state.name());
        fire(constants.EVENT_ACTIVITY_STATE_CHANGED(), data);
    }

    @Override
    public void loadExtension(String extensionName) {
        Class<? extends IExtension> extensionClass = ExtensionManager.getExtensionClass(extensionName);
        if (extensionClass == null) {
            Logger.log(2, "loadExtension: no extension registered as " + extensionName);
            return;
        }
        try {
            extensions.add(extensionClass.getDeclaredConstructor().newInstance());
            Logger.log(1, "loadExtension " + extensionName + " " + extensionClass.getName());
        } catch (ReflectiveOperationException e) {
            Logger.log(2, "loadExtension " + extensionName + " failed: " + e);
        }
    }

    /** Stops every slot and drops the listeners; may be called from any thread. */
    @Override
    public void dispose() {
        disposed = true;
        synchronized (this) {
            listeners.clear();
        }
        Logger.log(1, "dispose");
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Slot s : slots) s.stop();
            }
        });
    }
}
