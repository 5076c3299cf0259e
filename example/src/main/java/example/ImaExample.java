package example;

import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.ima.AmpDAIManager;
import com.akamai.amp.ads.ima.AmpIMAManager;
import com.akamai.amp.ads.ima.IMA;
import com.akamai.amp.ads.ima.ImaSDK.CompanionAd;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.util.ArrayList;

/**
 * The IMA flows of {@link AdsExample}:
 * <ul>
 * <li>ima:TAG: client-side ads; TAG is a VAST or VMAP document (pre-rolls, mid-rolls, post-rolls)
 * requested when the content starts; the played URL is the content;</li>
 * <li>ima-companion:TAG: the same, with a 300x250 companion slot under the player; a companion
 * shown in it is printed and recorded as "companion URL";</li>
 * <li>ima-off:TAG: the same with the ads disabled (no ad request);</li>
 * <li>dai:CMS/VID: a DAI VOD stream requested from the local server's /dai stream server; the
 * played URL is the fallback stream played when the request fails; with start=SECONDS the stream
 * starts at that content time (bookmark).</li>
 * </ul>
 */
final class ImaExample {

    private ImaExample() {
    }

    /** Sets the IMA plugin on the player and prepares the playback with it. */
    static boolean start(ExampleActivity activity, AmpPlayer ampPlayer, String plugin, String document,
                         IAdsComponentListener listener) {
        String url = activity.getIntent().getStringExtra(ExampleActivity.EXTRA_URL);
        if (plugin.equals("dai")) {
            Uri played = Uri.parse(url);
            ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
            settings.setStreamServerUrl(played.getScheme() + "://" + played.getEncodedAuthority() + "/dai");
            AmpDAIManager dai = IMA.createDAI(activity, url, false, settings);
            String start = option(activity, "start");
            if (start != null) {
                dai.setBookMarkTime(Double.parseDouble(start));
            }
            ampPlayer.setAdsPlugin(dai, listener);
            String[] ids = document.split("/");
            ampPlayer.prepare().withDAIVOD(ids[0], ids[1]).init();
            return true;
        }
        AmpIMAManager ima = IMA.create(activity);
        if (plugin.equals("ima-companion")) {
            ArrayList<CompanionAd> companions = new ArrayList<>();
            companions.add(new CompanionAd(companionSlot(activity, ampPlayer), 300, 250));
            ima.setCompanionAds(companions);
        }
        if (plugin.equals("ima-off")) {
            ima.setAdsEnabled(false);
        }
        ampPlayer.setAdsPlugin(ima, listener);
        ampPlayer.prepare().withClientSideIMA(document).withStream(url).init();
        return true;
    }

    /** A 300x250 place under the player that prints what the ads put in it. */
    private static ViewGroup companionSlot(final ExampleActivity activity, AmpPlayer ampPlayer) {
        FrameLayout slot = new FrameLayout(activity);
        slot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                activity.getEvents().add("companion " + child.getTag());
                ExampleActivity.print("companion " + child.getTag() + " " + activity.describePlayer());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ((ViewGroup) ampPlayer.getParent()).addView(slot, new FrameLayout.LayoutParams(300, 250, Gravity.BOTTOM));
        return slot;
    }

    /** The value of an option word given to the Activity, or null. */
    private static String option(ExampleActivity activity, String key) {
        String options = activity.getIntent().getStringExtra(ExampleActivity.EXTRA_OPTIONS);
        for (String word : options == null ? new String[0] : options.trim().split("\\s+")) {
            if (word.startsWith(key + "=")) {
                return word.substring(key.length() + 1);
            }
        }
        return null;
    }
}
