/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.extension;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: registry of extension classes by name. */
public class ExtensionManager {
    private static final Map<String, Class<? extends IExtension>> registered = new HashMap<>();

    public static synchronized void registerExtension(String name, Class<? extends IExtension> extensionClass) {
        registered.put(name, extensionClass);
    }

    /** The class registered under the name, or null. */
    public static synchronized Class<? extends IExtension> getExtensionClass(String name) {
        return registered.get(name);
    }
}
