/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

/** Stand-in: the site section id, sent as csid. */
public class SiteSectionConfiguration {
    final String id;

    public SiteSectionConfiguration(String id, IConstants.IdType idType) {
        this.id = id;
    }
}
